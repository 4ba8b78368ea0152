/*
 * Specialises LineString for lists of PointZ, which go to the parent constructor that builds the
 * JTS coordinate sequence; it reports dimension 3 and its own geometry type. The companion builds
 * one from PointZ values with a fresh GeometryFactory, or by casting a JTS geometry to a line and
 * copying X, Y and Z from each coordinate. The extractor matches only lines that have points.
 */
package io.cyteno.geohiker.core.geometry

import org.locationtech.jts.geom.{ Geometry, GeometryFactory }

class LineStringZ(
  val pointzs: List[PointZ],
  override val srid: Int = 0,
  override val f: GeometryFactory = new GeometryFactory()
)
extends LineString(pointzs, srid, f) {

  override def dimension: Int = 3
  override def geometryType: GeometryType = ST_LINESTRINGZ
  override def asText: String = ???
  override def isEmpty(): Boolean = ???
  override def isSimple(): Boolean = ???
  override def numPoints: Int = ???
  override def pointN(n: Int): Point = ???
  override def length: Double = ???
  override def startPoint: Point = ???
  override def endPoint: Point = ???
  override def isClosed(): Boolean = ???
  override def isRing(): Boolean = isClosed && isSimple
  override def toString(): String = asText

}

object LineStringZ extends Serializable {
  def apply(pointzs: List[PointZ], srid: Int = 0): LineStringZ =
    new LineStringZ(pointzs, srid)

  /**
   * A geometry that is not a JTS LineString throws ClassCastException at the cast; the SRID and
   * factory come from the source geometry.
   */
  def apply(geom: org.locationtech.jts.geom.Geometry): LineStringZ = {
    val pts = geom.asInstanceOf[org.locationtech.jts.geom.LineString].getCoordinates
      .map(c => PointZ(c.getX, c.getY, c.getZ, None, geom.getSRID)(geom.getFactory))
    new LineStringZ(pts.toList, geom.getSRID, geom.getFactory)
  }

  // Only non-empty lines match
  def unapply(a: LineStringZ): Option[(List[PointZ], Int)] =
    if (a.pointzs != Nil) Some((a.pointzs, a.srid)) else None
}
