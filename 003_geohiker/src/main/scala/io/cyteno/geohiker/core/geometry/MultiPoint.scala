/*
 * Holds a list of Points and hands them to the JTS MultiPoint constructor as its parts. Counts,
 * part access and the 3D and measure flags read the Scala list. The companion converts a JTS
 * collection by casting and converting each part with Point.
 */
package io.cyteno.geohiker.core.geometry

import io.cyteno.geohiker.core.repr.WktWriter
import org.locationtech.jts.geom.{ GeometryCollection, GeometryFactory, MultiPoint => JTSMultiPoint }

class MultiPoint (
  val points: List[Point],
  val srid: Int = 0,
  val f: GeometryFactory = new GeometryFactory()
)
extends JTSMultiPoint(
  points.toArray[org.locationtech.jts.geom.Point],
  f
) with Geometry {

  def dimension: Int = 0
  def geometryType: GeometryType = ST_MULTIPOINT
  def asText: String = WktWriter.writeGeometry(this)
  /**
   * Reads the first point, so an empty list throws.
   */
  def is3D: Boolean      = points.head.is3D
  def isMeasured: Boolean =
    if (!isEmpty) geometryN(0).isMeasured
    else false
  def numGeometries: Int = points.size
  def geometryN(n: Int): Geometry = points(n)
  override def toString(): String = asText
}

object MultiPoint extends Serializable {
  def apply(points: List[Point], srid: Int = 0): MultiPoint =
    new MultiPoint(points, srid)
  def apply(geom: GeometryCollection): MultiPoint = {
    // Other collection types throw ClassCastException here; the source SRID and factory are kept.
    val gc = geom.asInstanceOf[org.locationtech.jts.geom.MultiPoint]
    val pts =
      for (i <- 0 until geom.getNumGeometries)
        yield Point(gc.getGeometryN(i))
    new MultiPoint(pts.toList, geom.getSRID, geom.getFactory)
  }
}
