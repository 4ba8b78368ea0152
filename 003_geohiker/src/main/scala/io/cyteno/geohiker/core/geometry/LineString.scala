/*
 * Wraps a Scala list of Points as a JTS LineString. The companion turns the points into a
 * coordinate sequence through the factory before the JTS constructor runs. Counts, endpoints and
 * point access read the Scala list, while simplicity and length go through GeometryPropertyOps.
 */
package io.cyteno.geohiker.core.geometry

import io.cyteno.geohiker.core.operator.GeometryPropertyOps
import io.cyteno.geohiker.core.repr.WktWriter
import org.locationtech.jts.{ geom => jts }
import org.locationtech.jts.geom.{ CoordinateSequence, GeometryFactory }

class LineString (
  val pts: List[Point],
  val srid: Int = 0,
  val f: GeometryFactory
) extends jts.LineString(LineString.getCoordinateSequence(pts, f), f) with Geometry {

  def propOps: GeometryPropertyOps = GeometryPropertyOps(this)
  def dimension: Int = 1
  def geometryType: GeometryType = ST_LINESTRING
  def asText: String = WktWriter.writeGeometry(this)
  override def isSimple(): Boolean = propOps.isSimple
  def numPoints: Int = pts.size
  def pointN(n: Int): Point = pts(n)
  def length: Double = propOps.length
  def startPoint: Point = pts.head
  def endPoint: Point = pts.last
  override def toString(): String = asText
  def is3D: Boolean      = pts.head.is3D
  /**
   * Checks emptiness first because startPoint takes pts.head, which throws on an empty list.
   */
  def isMeasured: Boolean =
    if (!isEmpty) startPoint.m.isDefined
    else false

}

object LineString extends Serializable {
  def apply(points: List[Point], srid: Int = 0, factory: GeometryFactory = new GeometryFactory()): LineString =
    new LineString(points, srid, factory)

  /**
   * Casts to a JTS LineString, so other geometry types throw ClassCastException, and builds each
   * Point from only its coordinate's X and Y, keeping the source SRID and factory.
   */
  def apply(geom: jts.Geometry): LineString = {
    val pts = geom.asInstanceOf[jts.LineString].getCoordinates
      .map(c => Point(c.getX, c.getY, None, geom.getSRID)(geom.getFactory))
    new LineString(pts.toList, geom.getSRID, geom.getFactory)
  }

  // Only non-empty lines match
  def unapply(line: LineString): Option[(List[Point], Int)] =
    if (line.pts != Nil) Some((line.pts, line.srid)) else None

  def getCoordinateSequence(points: List[Point], f: GeometryFactory): CoordinateSequence =
    f.getCoordinateSequenceFactory.create(points.map(_.getCoordinate).toArray)

  /**
   * JTS LinearRing rejects a sequence whose first and last coordinates differ, so the line must
   * already be closed.
   */
  def toLinearRing(lineString: LineString, f: GeometryFactory): jts.LinearRing =
    new jts.LinearRing(LineString.getCoordinateSequence(lineString.pts, f), f)
}
