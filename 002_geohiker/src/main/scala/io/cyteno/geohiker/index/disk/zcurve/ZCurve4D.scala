/*
 * Declares a four-dimensional disk index that reports "Z-Curve 4D" and dimension 4. Its encoding
 * overrides pair a PointZ or Box with one timestamp, a time range or a timestamp list.
 */
package io.cyteno.geohiker.index.disk.zcurve

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.index.disk.DiskIndex4D
import io.cyteno.geohiker.index.format.Box

class ZCurve4D(indexConf: Map[String, String]) extends DiskIndex4D{
  override def indexName: String = "Z-Curve 4D"

  override def dimension : Int = 4

  override def encode(pointZ: PointZ, timeStamp: String): Long = ???

  override def encodeRange(box: Box, timeStamp: (String, String)): List[Any] = ???

  override def encodeRange(listPointZ: List[PointZ], timeStamp: List[String]): List[Any] = ???
}
