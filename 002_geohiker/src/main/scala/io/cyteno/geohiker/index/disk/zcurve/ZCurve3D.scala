/*
 * Declares a three-dimensional disk index that reports the name "Z-Curve 3D" and dimension 3. Its
 * settings come from a string map, and its encoding overrides take a PointZ, a Point with a
 * timestamp, a Box, an Envelope with a time range, or lists of points.
 */
package io.cyteno.geohiker.index.disk.zcurve

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.index.disk.DiskIndex3D
import io.cyteno.geohiker.index.format.Box
import org.locationtech.jts.geom.Envelope

import scala.util.Try

class ZCurve3D(indexConf: Map[String, String]) extends DiskIndex3D {
  /**
   * Kept as a string. A missing key makes the map lookup throw, and Try turns that into the
   * default "21", so an empty map gives "21".
   */
  private val maxBit = Try(indexConf("maxBit")).getOrElse("21")

  override def indexName: String = "Z-Curve 3D"

  override def dimension : Int = 3

  override def encode(pointZ: PointZ): Long = ???

  override def encode(point: Point, timeStamp: String): Long = ???

  override def encodeRange(box: Box): List[Any] = ???

  override def encodeRange(envelope: Envelope, timeInfo: (String, String)): List[Any] = ???

  override def encodeRange(listPointZ: List[PointZ]): List[Any] = ???

  override def encodeRange(listPointT: List[Point], timeStamps: List[String]): List[Any] = ???
}
