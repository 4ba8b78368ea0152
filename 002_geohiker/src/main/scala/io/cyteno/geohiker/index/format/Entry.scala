/*
 * Plain case classes that carry indexed geometries, index metadata and 3D boxes.
 */
package io.cyteno.geohiker.index.format

import io.cyteno.geohiker.core.geometry.{Geometry, PointZ}

/**
 * timestamp defaults to an empty list, so untimed entries can omit it.
 */
case class Entry[A](geom: Geometry, values:A, timestamp:List[String]=List.empty)
case class IndexMetaInfo(metaInfo:Map[String, String])
case class Box(min:PointZ, max:PointZ)
