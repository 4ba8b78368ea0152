/*
 * Declares a three-dimensional disk index built from a string configuration map, with members for
 * its name and dimension and for turning PointZ values or points with timestamp strings into Long
 * keys.
 */
package io.cyteno.geohiker.index.disk.hilbert

import io.cyteno.geohiker.core.geometry.{Point, PointZ}
import io.cyteno.geohiker.index.disk.DiskIndex3D
import io.cyteno.geohiker.index.format.Box
import org.locationtech.jts.geom.Envelope

class Hilbert3D(indexConf : Map[String, String]) extends DiskIndex3D {
    override def encode(pointZ: PointZ): Long = ???

    override def dimension: Int = ???

    override def encode(point: Point, timeStamp: String): Long = ???

    override def indexName: String = ???

    /**
     * Range encodings take a Box, an envelope with a time pair, or point lists, and return
     * List[Any].
     */
    override def encodeRange(box: Box): List[Any] = ???

    override def encodeRange(envelope: Envelope, timeInfo: (String, String)): List[Any] = ???

    override def encodeRange(listPointZ: List[PointZ]): List[Any] = ???

    override def encodeRange(listPointT: List[Point], timeStamps: List[String]): List[Any] = ???
}
