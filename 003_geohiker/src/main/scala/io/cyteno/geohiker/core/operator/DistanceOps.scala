/*
 * Computes planar Euclidean distances between points, along point sequences and between whole
 * geometries. The geometry-to-geometry distance first asks the relation analysis whether the two
 * shapes intersect and returns zero if they do. Otherwise it breaks each geometry into two-point
 * segments and a list of vertices, then takes the smallest distance over segment pairs,
 * segment-to-vertex pairs or vertex pairs. The segment and point-to-segment distances use
 * parametric projections and fall back to endpoint distances.
 */
package io.cyteno.geohiker.core.operator

import java.awt.geom.Point2D

import io.cyteno.geohiker.core.geometry._

private[geohiker] object DistanceOps {

  /**
   * The two endpoints of one straight segment taken from consecutive vertices.
   */
  case class LineInfo(p1: Point, p2: Point)

  /**
   * Straight-line distance through Point2D, so (0,0) to (3,4) gives 5.
   */
  def distance(p1: Point, p2: Point): Double = {
    val a = new Point2D.Double(p1.x, p1.y)
    val b = new Point2D.Double(p2.x, p2.y)
    a.distance(b)
  }

  /**
   * Path length: the sum of the gaps between consecutive points, so (0,0),(3,4),(3,0) gives 5 + 4
   * = 9.
   */
  def distance(points: List[Point]): Double = {
    points
      .sliding(2)
      .map { w =>
        val List(p1, p2) = w
        distance(p1, p2)
      }
      .sum
  }

  def distance(geom1: Geometry, geom2: Geometry): Double = {
    // When the intersection matrix reports any shared point, whether touching or overlapping, the
    // distance is zero and no segments are built.
    val intersectionMatrix = RelationAnalysisOps(geom1).relate(geom2)
    if (intersectionMatrix.isIntersects) {
      0.0d
    } else {
      val lineList1  = extractLineSegment(geom1)
      val lineList2  = extractLineSegment(geom2)
      val pointList1 = extractPointList(geom1)
      val pointList2 = extractPointList(geom2)

      // If both sides have segments, only segment pairs are compared, since every vertex is a
      // segment end. If only one side has segments, the other side's vertices are measured to
      // them. Two point sets fall back to vertex pairs.
      val distanceList =
        if (lineList1.nonEmpty && lineList2.nonEmpty) {
          for {
            line1 <- lineList1
            line2 <- lineList2
          } yield {
            distanceLineToLine(line1.p1, line1.p2, line2.p1, line2.p2)
          }
        } else if (lineList1.nonEmpty) {
          for {
            line  <- lineList1
            point <- pointList2
          } yield {
            distancePointToLine(point, line.p1, line.p2)
          }
        } else if (lineList2.nonEmpty) {
          for {
            line  <- lineList2
            point <- pointList1
          } yield {
            distancePointToLine(point, line.p1, line.p2)
          }
        } else {
          for {
            point1 <- pointList1
            point2 <- pointList2
          } yield {
            distance(point1, point2)
          }
        }
      distanceList.min
    }
  }

  /**
   * Points give no segments. A line of n vertices gives n-1 segments, and for polygons the
   * exterior ring's segments come before those of any interior rings.
   */
  private def extractLineSegment(geom: Geometry): List[LineInfo] =
    geom match {
      case point: Point           => List.empty[LineInfo]
      case multiPoint: MultiPoint => List.empty[LineInfo]
      case lineString: LineString =>
        lineString.pts
          .sliding(2)
          .map(w => {
            val List(p1, p2) = w
            LineInfo(p1, p2)
          })
          .toList
      case multiLineString: MultiLineString =>
        multiLineString.lines
          .flatMap(ls =>
            ls.pts
              .sliding(2)
              .map(w => {
                val List(p1, p2) = w
                LineInfo(p1, p2)
            }))
      case polygon: Polygon =>
        val rings = polygon.exteriorRing :: polygon.interiorRings.getOrElse(Nil)
        rings.flatMap(ring =>
          ring.pts.sliding(2).map { w =>
            val List(p1, p2) = w
            LineInfo(p1, p2)
        })
      case multiPolygon: MultiPolygon =>
        multiPolygon.polygons.flatMap { polygon =>
          val rings = polygon.exteriorRing :: polygon.interiorRings.getOrElse(Nil)
          rings.flatMap(ring =>
            ring.pts.sliding(2).map { w =>
              val List(p1, p2) = w
              LineInfo(p1, p2)
          })
        }
    }

  /**
   * Vertices in the same ring and line order as the segment extraction.
   */
  private def extractPointList(geom: Geometry): List[Point] =
    geom match {
      case point: Point           => List(point)
      case multiPoint: MultiPoint => multiPoint.points
      case lineString: LineString => lineString.pts
      case multiLineString: MultiLineString =>
        multiLineString.lines.flatMap(lineString => lineString.pts)
      case polygon: Polygon =>
        val rings = polygon.exteriorRing :: polygon.interiorRings.getOrElse(Nil)
        rings.flatMap(_.pts)
      case multiPolygon: MultiPolygon =>
        val rings = multiPolygon.polygons.flatMap { polygon =>
          polygon.exteriorRing :: polygon.interiorRings.getOrElse(Nil)
        }
        rings.flatMap(_.pts)
    }

  // Minimum distance between segments coord1-coord2 and coord3-coord4; zero when they touch or cross
  private def distanceLineToLine(coord1: Point,
                                 coord2: Point,
                                 coord3: Point,
                                 coord4: Point): Double = {
    // A shared endpoint means the segments touch.
    if (coord1.equal(coord3)
        || coord1.equal(coord4)
        || coord2.equal(coord3)
        || coord2.equal(coord4)) {
      return 0.0
    }
    // A zero-length segment is measured as a single point.
    if (coord1.equals2D(coord2)) {
      return distancePointToLine(coord1, coord3, coord4)
    }
    if (coord3.equals2D(coord4)) {
      return distancePointToLine(coord3, coord1, coord2)
    }
    // The denominator is the cross product of the two directions, and zero means the segments are
    // parallel or collinear.
    val denom = (coord2.x - coord1.x) * (coord4.y - coord3.y) - (coord2.y - coord1.y) * (coord4.x - coord3.x)
    var noIntersection = false
    if (denom == 0) noIntersection = true
    else {
      // r and s locate the crossing along each segment. For (0,0)-(2,2) and (0,2)-(2,0): denom =
      // -8, rNum = sNum = -4, so r = s = 0.5, both inside [0,1], and the result is 0.
      val rNum = (coord1.y - coord3.y) * (coord4.x - coord3.x) - (coord1.x - coord3.x) * (coord4.y - coord3.y)
      val sNum = (coord1.y - coord3.y) * (coord2.x - coord1.x) - (coord1.x - coord3.x) * (coord2.y - coord1.y)
      val s = sNum / denom
      val r = rNum / denom
      if (r < 0 || r > 1 || s < 0 || s > 1) noIntersection = true
    }
    // Non-crossing segments are closest at an endpoint of one, so the four endpoint-to-segment
    // distances cover the minimum.
    if (noIntersection) {
      return List(
        distancePointToLine(coord1, coord3, coord4),
        distancePointToLine(coord2, coord3, coord4),
        distancePointToLine(coord3, coord1, coord2),
        distancePointToLine(coord4, coord1, coord2)
      ).min
    }
    0.0
  }

  /**
   * Within the segment this is the cross product divided by the segment length. For point (0,1)
   * and segment (0,0)-(2,0): len2 = 4 and s = -0.5, so |s| * 2 = 1. A point whose projection
   * falls before or past the segment is measured to the nearer end.
   */
  private def distancePointToLine(coord1: Point, coord2: Point, coord3: Point): Double = {
    val len2 = (coord3.x - coord2.x) * (coord3.x - coord2.x) + (coord3.y - coord2.y) * (coord3.y - coord2.y)
    // r is the projection of coord1 onto the segment, scaled so that 0 is coord2 and 1 is coord3.
    val r = ((coord1.x - coord2.x) * (coord3.x - coord2.x) + (coord1.y - coord2.y) * (coord3.y - coord2.y)) / len2
    if (r <= 0) return distance(coord1, coord2)
    if (r >= 1) return distance(coord1, coord3)
    val s = ((coord2.y - coord1.y) * (coord3.x - coord2.x) - (coord2.x - coord1.x) * (coord3.y - coord2.y)) / len2
    Math.abs(s) * Math.sqrt(len2)
  }
}
