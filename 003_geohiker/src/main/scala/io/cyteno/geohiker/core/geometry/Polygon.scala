/*
 * Wraps a JTS polygon in the library's own 2D Polygon type, keeping the exterior ring and optional
 * holes as LineString fields. The constructor turns each of them into a LinearRing through the
 * same GeometryFactory and passes those to the JTS superclass, so JTS operations and these fields
 * describe the same shape. Area and centroid are computed by PolygonUtility, the boundary by
 * GeometryPropertyOps, and the text form by WktWriter, which toString reuses. The companion builds
 * polygons from rings, from any JTS geometry, or from an Envelope.
 */
package io.cyteno.geohiker
package core.geometry

import core.operator.{GeometryPropertyOps, PolygonUtility}

import io.cyteno.geohiker.core.repr.WktWriter
import org.locationtech.jts.geom.{Envelope, GeometryFactory}

// 2D Polygon type
class Polygon(val exteriorRing: LineString,
              val interiorRings: Option[List[LineString]],
              val srid: Int = 0,
              val f: GeometryFactory = new GeometryFactory())
  extends org.locationtech.jts.geom.Polygon(
    LineString.toLinearRing(exteriorRing, f),
    interiorRings.getOrElse(List.empty).toArray.map(LineString.toLinearRing(_, f)),
    f
  ) with Geometry {

  // associations
  def propOps: GeometryPropertyOps = GeometryPropertyOps(this)

  // override default methods
  def geometryType: GeometryType = ST_POLYGON

  def asText: String = WktWriter.writeGeometry(this)

  /**
   * Only the first exterior point is checked, so the result assumes every point shares its
   * dimensionality.
   */
  override def is3D: Boolean = exteriorRing.pts.head.is3D // minimal constraints

  override def isMeasured: Boolean = {
    // The emptiness check runs first so startPoint is never read from an empty ring.
    if (!this.isEmpty) exteriorRing.startPoint.m.isDefined // minimal constraints
    else false
  }

  def dimension: Int = 2

  def area: Double = PolygonUtility().area(this)

  def centroid: Point = PolygonUtility().centroid(this)

  def boundary: MultiLineString = this.propOps.boundary

  /**
   * A None for interiorRings counts as zero holes.
   */
  def numInteriorRings: Int = interiorRings.getOrElse(Nil).length

  /**
   * n is zero-based, and an index past the last hole makes List.apply throw
   * IndexOutOfBoundsException.
   */
  def interiorRingN(n: Int): LineString = interiorRings.getOrElse(Nil)(n)

  // others

  override def toString(): String = this.asText
}

object Polygon extends Serializable {
  def apply(exteriorRing: LineString, interiorRings: Option[List[LineString]] = None, srid: Int = 0): Polygon =
    new Polygon(exteriorRing, interiorRings, srid)

  def apply(geom: org.locationtech.jts.geom.Geometry): Polygon = {
    // The cast throws ClassCastException for anything that is not a JTS Polygon.
    val g = geom.asInstanceOf[org.locationtech.jts.geom.Polygon]
    val shell = LineString(g.getExteriorRing)
    // Holes are always wrapped in Some, even when the list is empty.
    val holes = Some(
      (0 until g.getNumInteriorRing).map { i => LineString(g.getInteriorRingN(i)) }.toList
    )
    // The source geometry's SRID and factory are carried over.
    new Polygon(shell, holes, geom.getSRID, geom.getFactory)
  }

  def apply(envelope: Envelope): Polygon = {
    // Walks the corners and repeats the first one to close the ring; e.g. (0,0)-(2,1) gives
    // (0,0),(0,1),(2,1),(2,0),(0,0).
    val pts = List(
      Point(envelope.getMinX, envelope.getMinY),
      Point(envelope.getMinX, envelope.getMaxY),
      Point(envelope.getMaxX, envelope.getMaxY),
      Point(envelope.getMaxX, envelope.getMinY),
      Point(envelope.getMinX, envelope.getMinY)
    )
    val shell = LineString(pts)
    Polygon(shell, None)
  }
}
