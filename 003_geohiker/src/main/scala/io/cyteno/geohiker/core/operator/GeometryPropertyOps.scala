/*
 * Derives properties of the project's own Geometry types by matching on geometryType and casting
 * to the concrete class. Each property handles only the kinds listed in its match, and any other
 * kind throws a MatchError. Envelopes are merged through EnvelopeOps.expandToInclude, simplicity
 * is delegated to SimpleOps, and line length comes from DistanceOps over the line's points.
 */
package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry._

private[geohiker] class GeometryPropertyOps(geom: Geometry) {

  /**
   * Unions the members' envelopes seeded with the head (a null envelope for multi-lines), so an
   * empty multipoint or multipolygon throws; unmatched types throw MatchError.
   */
  def envelope: org.locationtech.jts.geom.Envelope = {
    geom.geometryType match {
      case `ST_MULTILINESTRING` => {
        val mline = geom.asInstanceOf[MultiLineString].lines
        // The fold starts from a null envelope, so an empty multi-line yields a null envelope. The
        // first line's envelope replaces the null one through expandToInclude's null check.
        mline
          .map(_.getEnvelopeInternal)
          .fold(new org.locationtech.jts.geom.Envelope())((acc, data) => EnvelopeOps(acc).expandToInclude(data))
      }
      case `ST_MULTIPOINT` => {
        val mpoint = geom.asInstanceOf[MultiPoint].points
        mpoint.tail
          .map(_.getEnvelopeInternal)
          .fold(mpoint.head.getEnvelopeInternal)((acc, data) => EnvelopeOps(acc).expandToInclude(data))
      }
      case `ST_MULTIPOLYGON` => {
        val mpoly = geom.asInstanceOf[MultiPolygon].polygons
        mpoly.tail
          .map(_.getEnvelopeInternal)
          .fold(mpoly.head.getEnvelopeInternal)((acc, data) => EnvelopeOps(acc).expandToInclude(data))
      }
    }
  }

  /**
   * A single point is simple without any check; every other listed kind is passed to a SimpleOps
   * overload.
   */
  def isSimple: Boolean = geom.geometryType match {
    case `ST_POINT`           => true
    case `ST_MULTIPOINT`      => SimpleOps(geom.asInstanceOf[MultiPoint])
    case `ST_LINESTRING`      => SimpleOps(geom.asInstanceOf[LineString])
    case `ST_MULTILINESTRING` => SimpleOps(geom.asInstanceOf[MultiLineString])
  }

  def length: Double = geom.geometryType match {
    case `ST_LINESTRING` => DistanceOps.distance(geom.asInstanceOf[LineString].pts)
    // Sums each member line's length, so lines of length 3 and 4 give 7, and an empty multi-line
    // gives 0.
    case `ST_MULTILINESTRING` =>
      geom
        .asInstanceOf[MultiLineString]
        .lines
        .map(x => x.length)
        .sum
  }

  def boundary: MultiLineString = geom.geometryType match {
    case `ST_POLYGON`      => getPolygonBoundary
    case `ST_MULTIPOLYGON` => ???
  }

  private def getPolygonBoundary: MultiLineString = {
    val poly = geom.asInstanceOf[Polygon]
    // The exterior ring always comes first. isEmpty tests only whether the Option is None, so a
    // Some holding an empty list takes the second branch and adds no rings.
    poly.interiorRings.isEmpty match {
      case true => MultiLineString(poly.exteriorRing :: Nil)
      case _    => MultiLineString((poly.exteriorRing :: Nil) ++ poly.interiorRings.get)
    }
  }
}

object GeometryPropertyOps {
  def apply(geom: Geometry): GeometryPropertyOps = new GeometryPropertyOps(geom)
}
