/*
 * Specialises Polygon to 3D by narrowing both rings to LineStringZ; the parent constructor still
 * builds the JTS rings from them. The subclass reports its own geometry type and a dimension of 3.
 * It takes emptiness from the exterior ring and checks for a measure on that ring's first point.
 * The companion builds instances from LineStringZ rings or from a JTS geometry.
 */
package io.cyteno.geohiker
package core.geometry

import core.operator.GeometryPropertyOps

import org.locationtech.jts.geom.GeometryFactory

// 3D Polygon type
class PolygonZ(override val exteriorRing: LineStringZ,
              override val interiorRings: Option[List[LineStringZ]],
              override val srid: Int = 0,
              f: GeometryFactory = new GeometryFactory())
  extends Polygon(exteriorRing, interiorRings, srid, f) {

  // associations
  override def propOps: GeometryPropertyOps = GeometryPropertyOps(this)

  // override default methods
  override def geometryType: GeometryType = ST_POLYGONZ

  override def asText: String = ???

  /**
   * Emptiness is taken from the exterior ring alone, not from the JTS superclass.
   */
  override def isEmpty(): Boolean = exteriorRing.isEmpty

  override def is3D: Boolean = ???

  override def isMeasured: Boolean = {
    if (!isEmpty()) exteriorRing.startPoint.m.isDefined // minimal constraints
    else false
  }

  override def dimension: Int = 3

  override def area: Double = ???

  override def centroid: Point = ???

  override def boundary = ???

  override def numInteriorRings: Int = interiorRings.getOrElse(Nil).length

  override def interiorRingN(n: Int): LineStringZ = ???

  // others

  override def toString(): String = this.asText
}

object PolygonZ extends Serializable {
  /**
   * interiorRings has no default here, so callers must pass None explicitly.
   */
  def apply(exteriorRing: LineStringZ, interiorRings: Option[List[LineStringZ]], srid: Int = 0): PolygonZ =
    new PolygonZ(exteriorRing, interiorRings, srid)

  /**
   * The declared return type is Polygon even though a PolygonZ is built, so callers must match or
   * cast to reach PolygonZ members.
   */
  def apply(geom: org.locationtech.jts.geom.Geometry): Polygon = {
    val g = geom.asInstanceOf[org.locationtech.jts.geom.Polygon]
    // Rings are rebuilt as LineStringZ, so the shell and holes take the 3D ring type.
    val shell = LineStringZ(g.getExteriorRing)
    val holes = Some(
      (0 until g.getNumInteriorRing).map { i => LineStringZ(g.getInteriorRingN(i)) }.toList
    )
    new PolygonZ(shell, holes, geom.getSRID, geom.getFactory)
  }
}
