package io.cyteno.geohiker.core.geometry

import io.cyteno.geohiker.core.repr.WktWriter
import org.locationtech.jts.{ geom => jts }
import org.locationtech.jts.geom.{ Coordinate, GeometryFactory }

/**
 * An empty point is (NaN, NaN), as WktReader makes for POINT EMPTY; JTS then holds no coordinate.
 */
class Point (
  val x: Double,
  val y: Double,
  val m: Option[Double] = None,
  val srid: Int = 0,
  val f: GeometryFactory = new GeometryFactory()
) extends jts.Point(Point.getCoordinateSequence(x, y, f), f) with Geometry {

  def dimension: Int = 0
  def geometryType: GeometryType = ST_POINT
  def asText: String = WktWriter.writeGeometry(this)
  def is3D: Boolean = false
  def isMeasured: Boolean = m.isDefined
  // Compares x and y alone
  def equal(other: Point): Boolean = x == other.x && y == other.y
  def equals2D(other: Point): Boolean = equal(other)
  override def toString(): String = asText
}

object Point extends Serializable {
  def apply(x: Double, y: Double, m: Option[Double] = None, srid: Int = 0)(implicit f: GeometryFactory = new GeometryFactory()): Point =
    new Point(x, y, m, srid, f)

  def apply(geom: jts.Geometry): Point = {
    val p = geom.asInstanceOf[jts.Point]
    if (p.isEmpty) Point(Double.NaN, Double.NaN, None, geom.getSRID)(geom.getFactory)
    else Point(p.getX, p.getY, None, geom.getSRID)(geom.getFactory)
  }

  def getCoordinateSequence(x: Double, y: Double, f: GeometryFactory): jts.CoordinateSequence =
    if (x.isNaN && y.isNaN) f.getCoordinateSequenceFactory.create(Array.empty[Coordinate])
    else f.getCoordinateSequenceFactory.create(Array(new Coordinate(x, y)))
}
