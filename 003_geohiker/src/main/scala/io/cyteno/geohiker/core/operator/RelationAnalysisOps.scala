package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry._
import org.locationtech.jts.geom.{Envelope, Geometry => JTSGeometry}
import java.awt.geom.{Line2D, Path2D, Point2D}

private[geohiker] class RelationAnalysisOps(geom: Geometry) {
  import Relation._

  /**
   * Maps a Relation code to a predicate on the matrix. RELATE and unknown codes give false. Both
   * geometries must also be JTS geometries at runtime for the dimension cases, or asInstanceOf
   * throws ClassCastException.
   */
  def relate(other: Geometry, relation: Int): Boolean = relation match {
    // In JTS, `getDimension` method returns Inside(interior) dimension
    case INTERSECTS => relate(other).isIntersects
    case CONTAINS   => relate(other).isContains
    case WITHIN     => relate(other).isWithin
    case CROSSES =>
      relate(other).isCrosses(
        geom.asInstanceOf[JTSGeometry].getDimension,
        other.asInstanceOf[JTSGeometry].getDimension
      )
    case EQUALS =>
      relate(other).isEquals(
        geom.asInstanceOf[JTSGeometry].getDimension,
        other.asInstanceOf[JTSGeometry].getDimension
      )
    case OVERLAPS =>
      relate(other).isOverlaps(
        geom.asInstanceOf[JTSGeometry].getDimension,
        other.asInstanceOf[JTSGeometry].getDimension
      )
    case TOUCHES =>
      relate(other).isTouches(
        geom.asInstanceOf[JTSGeometry].getDimension,
        other.asInstanceOf[JTSGeometry].getDimension
      )
    case DISJOINT => relate(other).isDisjoint
    case _        => false // Unsupported relation type
  }

  /**
   * The first geometry of each pair is this one. Reversed pairs are computed by transposing the
   * matrix of the swapped pair.
   */
  def relate(other: Geometry): IntersectionMatrix = {
    (geom, other) match {
      // Handling Point - Other (Point, LineString, Polygon, etc.)
      case (pointA: Point, pointB: Point) =>
        ComputeIntersectionMatrix.pointRelatePoint(pointA, pointB)

      case (point: Point, lineString: LineString) =>
        ComputeIntersectionMatrix.pointRelateLinestring(point, lineString)

      case (point: Point, polygon: Polygon) =>
        ComputeIntersectionMatrix.pointRelatePolygon(point, polygon)

      case (point: Point, multiPoint: MultiPoint) =>
        ComputeIntersectionMatrix.pointRelateMultipoint(point, multiPoint)

      case (point: Point, multiLineString: MultiLineString) =>
        ComputeIntersectionMatrix.pointRelateMultilinestring(point, multiLineString)

      case (point: Point, multiPolygon: MultiPolygon) =>
        ComputeIntersectionMatrix.pointRelateMultipolygon(point, multiPolygon)

      // Handling LineString - Other (Point, LineString, Polygon, etc.)
      case (linestring: LineString, point: Point) =>
        ComputeIntersectionMatrix.linestringRelatePoint(linestring, point)

      case (lineString: LineString, otherLineString: LineString) =>
        ComputeIntersectionMatrix.linestringRelateLinestring(lineString, otherLineString)

      case (lineString: LineString, polygon: Polygon) =>
        ComputeIntersectionMatrix.linestringRelatePolygon(lineString, polygon)

      case (lineString: LineString, multiPoint: MultiPoint) =>
        ComputeIntersectionMatrix.linestringRelateMultipoint(lineString, multiPoint)

      case (lineString: LineString, multiLineString: MultiLineString) =>
        ComputeIntersectionMatrix.linestringRelateMultilinestring(lineString, multiLineString)

      case (lineString: LineString, multiPolygon: MultiPolygon) =>
        ComputeIntersectionMatrix.linestringRelateMultipolygon(lineString, multiPolygon)

      // Handling Polygon - Other (Point, LineString, Polygon, etc.)
      case (polygon: Polygon, point: Point) =>
        ComputeIntersectionMatrix.polygonRelatePoint(polygon, point)

      case (polygon: Polygon, lineString: LineString) =>
        ComputeIntersectionMatrix.polygonRelateLinestring(polygon, lineString)

      case (polygon: Polygon, multiPoint: MultiPoint) =>
        ComputeIntersectionMatrix.polygonRelateMultipoint(polygon, multiPoint)

      case (polygon: Polygon, multiLineString: MultiLineString) =>
        ComputeIntersectionMatrix.polygonRelateMultilinestring(polygon, multiLineString)

      // Handling MultiPoint - Other (Point, LineString, Polygon, etc.)
      case (multipoint: MultiPoint, point: Point) =>
        ComputeIntersectionMatrix.multipointRelatePoint(multipoint, point)

      case (multipoint: MultiPoint, lineString: LineString) =>
        ComputeIntersectionMatrix.multipointRelateLinestring(multipoint, lineString)

      case (multipoint: MultiPoint, polygon: Polygon) =>
        ComputeIntersectionMatrix.multipointRelatePolygon(multipoint, polygon)

      case (multipoint: MultiPoint, otherMultiPoint: MultiPoint) =>
        ComputeIntersectionMatrix.multipointRelateMultipoint(multipoint, otherMultiPoint)

      case (multipoint: MultiPoint, multilinestring: MultiLineString) =>
        ComputeIntersectionMatrix.multipointRelateMultilinestring(multipoint, multilinestring)

      case (multipoint: MultiPoint, multipolygon: MultiPolygon) =>
        ComputeIntersectionMatrix.multipointRelateMultipolygon(multipoint, multipolygon)

      // Handling MultiLineString - Other (Point, LineString, Polygon, etc.)
      case (multilinestring: MultiLineString, point: Point) =>
        ComputeIntersectionMatrix.multilinestringRelatePoint(multilinestring, point)

      case (multilinestring: MultiLineString, linestring: LineString) =>
        ComputeIntersectionMatrix.multilinestringRelateLinestring(multilinestring, linestring)

      case (multilinestring: MultiLineString, polygon: Polygon) =>
        ComputeIntersectionMatrix.multilinestringRelatePolygon(multilinestring, polygon)

      case (multilinestring: MultiLineString, multiPoint: MultiPoint) =>
        ComputeIntersectionMatrix.multilinestringRelateMultipoint(multilinestring, multiPoint)

      case (multilinestring: MultiLineString, multiLineString: MultiLineString) =>
        ComputeIntersectionMatrix.multilinestringRelateMultilinestring(multilinestring, multiLineString)

      case (multilinestring: MultiLineString, multiPolygon: MultiPolygon) =>
        ComputeIntersectionMatrix.multilinestringRelateMultipolygon(multilinestring, multiPolygon)

      // Handling MultiPolygon - Other (Point, LineString, Polygon, etc.)
      case (multiPolygon: MultiPolygon, point: Point) =>
        ComputeIntersectionMatrix.multipolygonRelatePoint(multiPolygon, point)

      case (multiPolygon: MultiPolygon, lineString: LineString) =>
        ComputeIntersectionMatrix.multipolygonRelateLinestring(multiPolygon, lineString)

      case (multiPolygon: MultiPolygon, multiPoint: MultiPoint) =>
        ComputeIntersectionMatrix.multipolygonRelateMultipoint(multiPolygon, multiPoint)

      case (multiPolygon: MultiPolygon, multiLineString: MultiLineString) =>
        ComputeIntersectionMatrix.multipolygonRelateMultilinestring(multiPolygon, multiLineString)

      case _ =>
        // Remaining pairs such as Polygon-Polygon and MultiPolygon-MultiPolygon are not handled yet
        IntersectionMatrix()
    }
  }
}

private[geohiker] object RelationAnalysisOps {
  def apply(geom: Geometry): RelationAnalysisOps = new RelationAnalysisOps(geom)
}

/**
 * Matrices are nine-character DE-9IM strings in row order II IB IE BI BB BE EI EB EE; transpose
 * swaps the roles of the two geometries.
 */
private[geohiker] object ComputeIntersectionMatrix {
  import io.cyteno.geohiker.core.operator.EnvelopeOps._
  import io.cyteno.geohiker.core.operator.GeomJavaConversions._

  // Envelope - Envelope
  def envelopeRelateEnvelope(envelopeA: Envelope, envelopeB: Envelope): IntersectionMatrix =
    // Treats both envelopes as areas. When they do not intersect, each interior lies in the
    // other's exterior.
    if (envelopeA.intersects(envelopeB)) {
      val contains = envelopeA.contains(envelopeB)
      val touches  = envelopeA.touches(envelopeB)

      if (contains && touches) {
        IntersectionMatrix("212F11FF2")
      } else if (!contains && touches) {
        if (envelopeA.containsCorner(envelopeB))
          IntersectionMatrix("212111212")
        else
          IntersectionMatrix("FF2F11212")
      } else if (contains && !touches) {
        IntersectionMatrix("212FF1FF2")
      } else {
        IntersectionMatrix("212101212")
      }
    } else {
      IntersectionMatrix("FF2FF1212")
    }

  // Point - Other
  def pointRelatePoint[T](pointA: T, pointB: T): IntersectionMatrix = {
    (pointA, pointB) match {
      // Only Point pairs are matched; other types throw MatchError. Point2D.equals compares
      // coordinates exactly. Distinct points each lie in the other's exterior, giving "FF0FFF0F2".
      case (pointA: Point, pointB: Point) =>
        val point2DA = toPoint2d(pointA)
        val point2DB = toPoint2d(pointB)

        if (point2DA.equals(point2DB)) {
          IntersectionMatrix("0FFFFFFF2")
        } else {
          IntersectionMatrix("FF0FFF0F2")
        }
    }
  }

  // LINESTRING THAT IS NOT RING // Curve
  // Linestring - Linestring
  def linestringRelateLinestring(lineA: LineString, lineB: LineString): IntersectionMatrix =
    if (
      makeEnvelope(lineA.pts)
        .intersects(makeEnvelope(lineB.pts))
    ) {
      val segmentsA = toLine2dList(lineA)
      val segmentsB = toLine2dList(lineB)

      // Keeps segment pairs that intersect or where the target segment lies on the base segment;
      // this compares every segment of A with every segment of B.
      val intersectPairList = segmentsA
        .map((_, segmentsB))
        .flatMap { case (baseLine, targetLines) =>
          targetLines.flatMap { targetLine =>
            val lineOnTheLine =
              isPointLieOnLine(baseLine, targetLine.getP1) &&
                isPointLieOnLine(baseLine, targetLine.getP2)
            if (baseLine.intersectsLine(targetLine) || lineOnTheLine) {
              Some((baseLine, targetLine))
            } else {
              None
            }
          }
        }

      // Interior - Interior
      if (intersectPairList.nonEmpty) {

        // The exterior of two lines in the plane always meets in an area.
        val EE = '2'
        val IE =
          if (
            isPointOutside((lineB, lineA))
          ) { '1' }
          else { 'F' }

        val EI =
          if (
            isPointOutside((lineA, lineB))
          ) { '1' }
          else { 'F' }

        // The boundary of an open line is its first and last point; a closed line has none.
        val lineABoundaryB =
          if (lineB.isClosed) Nil else List((lineA, lineB.pts.head), (lineA, lineB.pts.last))
        val lineBBoundaryA =
          if (lineA.isClosed) Nil else List((lineB, lineA.pts.head), (lineB, lineA.pts.last))

        val bbResult =
          lineABoundaryB.exists(isPointOnBoundary) &&
            lineBBoundaryA.exists(isPointOnBoundary)
        val BB = if (bbResult) {
          '0'
        } else {
          'F'
        }

        // Check if B(boundary) of line B intersects I(interior) of line A
        val ibResult = lineABoundaryB.exists(isPointIn)
        val IB       = if (ibResult) { '0' }
        else { 'F' }

        // Check if B(boundary) of line A intersects I(interior) of line B
        val biResult = lineBBoundaryA.exists(isPointIn)
        val BI       = if (biResult) { '0' }
        else { 'F' }

        // Check if B(boundary) of line A intersects E(exterior) of line B
        val beResult = lineBBoundaryA.exists(isPointOutside)
        val BE       = if (beResult) { '0' }
        else { 'F' }

        // Check if B(boundary) of line B intersects E(exterior) of line A
        val ebResult = lineABoundaryB.exists(isPointOutside)
        val EB       = if (ebResult) { '0' }
        else { 'F' }

        // The end points of the open lines, the points of the boundary pairs above
        val lineEnds = (lineABoundaryB ++ lineBBoundaryA).map(pair => toPoint2d(pair._2))

        // Determine the intersection matrix based on the intersect pair list
        val interiorInteriorRelateResult: List[IntersectionMatrix] = intersectPairList.map {
          case (baseLine, targetLine) =>
            val ldP1 = baseLine.ptLineDist(targetLine.getP1)
            val ldP2 = baseLine.ptLineDist(targetLine.getP2)

            // Collinear case: each end point of targetLine is exactly one of on a base end, inside
            // or outside baseLine, so every combination reaches one of the two cases. When one
            // target end sits on a base end and the other lies outside, the segments share just
            // that point ('F') unless the target runs over the whole base.
            val II = if (ldP1 == 0 && ldP2 == 0) { // WHEN LINE IS COLLINEAR TO EACH OTHER.

              val b1  = isPointOnBoundary((baseLine, targetLine.getP1))
              val b2  = isPointOnBoundary((baseLine, targetLine.getP2))
              val in1 = isPointIn((baseLine, targetLine.getP1))
              val in2 = isPointIn((baseLine, targetLine.getP2))
              val out1 = isPointOutside(
                (baseLine, targetLine.getP1)
              )
              val out2 = isPointOutside(
                (baseLine, targetLine.getP2)
              )

              (b1, b2, in1, in2, out1, out2) match {
                case (true, true, _, _, _, _) | (_, _, true, _, _, true) | (_, _, _, true, true, _) |
                    (_, _, true, true, _, _) | (true, _, _, true, _, _) | (_, true, true, _, _, _) |
                    (_, _, _, _, true, true) => // I/I 1

                  '1'
                case (true, _, _, _, _, true) | (_, true, _, _, true, _) => // I/B 1
                  if (targetLine.ptSegDist(baseLine.getP1) == 0 && targetLine.ptSegDist(baseLine.getP2) == 0) '1'
                  else 'F'
              }

            } else {
              // The segments meet in one point: boundary ('F') when it is an end point of either
              // open line, otherwise interior.
              val meetPoints = List(targetLine.getP1, targetLine.getP2).filter(baseLine.ptSegDist(_) == 0) ++
                List(baseLine.getP1, baseLine.getP2).filter(targetLine.ptSegDist(_) == 0)
              if (meetPoints.exists(lineEnds.contains)) 'F' else '0'
            }

            // Each pair fills only the II cell; the other eight cells are 'F', and the base matrix
            // below starts with 'F' for II.
            IntersectionMatrix(II + "FFFFFFFF")
        }

        (IntersectionMatrix("F" + IB + IE + BI + BB + BE + EI + EB + EE) :: interiorInteriorRelateResult)
          .reduce(_.merge(_))
      } else { // Interior - Interior is F.
        IntersectionMatrix("FF1FF0102")
      }
    } else {
      // Disjoint
      IntersectionMatrix("FF1FF0102")
    }

  // MultiPoint - Other (Point, LineString, Polygon, etc.)
  // MultiPoint - MultiPoint
  def multipointRelateMultipoint(
      mpointA: MultiPoint,
      mpointB: MultiPoint
  ): IntersectionMatrix = {
    val mpointAEnv = makeEnvelope(mpointA.points)
    val mpointBEnv = makeEnvelope(mpointB.points)

    if (mpointAEnv.intersects(mpointBEnv)) {
      // reduce throws on an empty collection; merge combines the per-point matrices into one.
      mpointA.points
        .map(pointRelateMultipoint(_, mpointB))
        .reduce(_.merge(_))
    } else {
      IntersectionMatrix("FF0FFF0F2")
    }
  }

  // MultiLineString - MultiLineString
  def multilinestringRelateMultilinestring(
      mlineA: MultiLineString,
      mlineB: MultiLineString
  ): IntersectionMatrix = {
    // Starts from a JTS null Envelope; expandToInclude mutates the accumulator, which is why it is
    // returned. An empty collection stays a null envelope, which intersects and contains nothing,
    // so such input takes the disjoint branch.
    val multiLinestringAEnv = mlineA.lines
      .map(line => makeEnvelope(line.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    val multiLinestringBEnv = mlineB.lines
      .map(line => makeEnvelope(line.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    if (multiLinestringAEnv.intersects(multiLinestringBEnv)) {
      mlineA.lines
        .map(linestringRelateMultilinestring(_, mlineB))
        .reduce(_.merge(_))
    } else {
      // Disjoint
      IntersectionMatrix("FF1FF0102")
    }
  }

  // POINT THAT IS NOT RING / Curve
  // POINT - Linestring
  def pointRelateLinestring(point: Point, line: LineString): IntersectionMatrix = {
    // ptSegDist is compared with 0 exactly, with no tolerance. Example: point (1,0) on line
    // (0,0)-(2,0) gives "0FFFFF102", and point (0,0) gives "F0FFFF102". A line with fewer than two
    // points yields no segments, and min on an empty list throws.
    val distance = toLine2dList(line).map(_.ptSegDist(point.x, point.y)).min
    if (distance != 0) {
      IntersectionMatrix("FF0FFF102")
    } else {
      val head = line.pts.head
      val last = line.pts.last
      if (head.equals2D(point) || last.equals2D(point)) {
        IntersectionMatrix("F0FFFF102")
      } else {
        IntersectionMatrix("0FFFFF102")
      }
    }
  }

  // LineString - Point
  def linestringRelatePoint(linestring: LineString, point: Point): IntersectionMatrix =
    // Swapping operands is the transpose of the matrix for the swapped pair; the same holds for
    // every method that calls transpose.
    pointRelateLinestring(point, linestring).transpose

  // POINT THAT IS NOT RING / Curve
  // Point - Polygon
  def pointRelatePolygon(point: Point, poly: Polygon): IntersectionMatrix = {
    // Envelope of the shell only; holes lie within it, so a point outside it is outside the
    // polygon.
    val exteriorEnv = makeEnvelope(poly.exteriorRing.pts)
    if (exteriorEnv.intersects(point)) {

      val isPointInExteriorRing =
        isPointIn((poly.exteriorRing, point))
      val isPointOnExteriorRingBoundary =
        isPointOnBoundary((poly.exteriorRing, point))

      // Holes are examined only when the point lies strictly inside the shell. interiorRings is an
      // Option, so Some of an empty list also gets here and finds nothing.
      val isPointInInteriorRing =
        if (
          isPointInExteriorRing &&
          !isPointOnExteriorRingBoundary &&
          poly.interiorRings.nonEmpty
        )
          poly.interiorRings
            .getOrElse(List.empty[LineString])
            .map((_, point))
            .exists(isPointIn)
        else false

      // Path2D leaves a hole's right and top edges out, so hole boundaries are checked for every
      // point strictly inside the shell.
      val isPointOnInteriorRingBoundary =
        if (isPointInExteriorRing && !isPointOnExteriorRingBoundary && poly.interiorRings.nonEmpty)
          poly.interiorRings
            .getOrElse(List.empty[LineString])
            .map((_, point))
            .exists(isPointOnBoundary)
        else false

      // Boundary tests are checked first because Path2D.contains does not reliably count points
      // lying exactly on an edge as inside.
      if (isPointOnExteriorRingBoundary || isPointOnInteriorRingBoundary) {
        IntersectionMatrix("F0FFFF212")
      } else if (!isPointInExteriorRing) { // Point - Polygon's Exterior
        IntersectionMatrix("FF0FFF212")
      } else if (!isPointOnInteriorRingBoundary && isPointInInteriorRing) { // Point inside a hole
        IntersectionMatrix("FF0FFF212")
      } else {
        IntersectionMatrix("0FFFFF212")
      }
    } else { // Point - Polygon's Exterior
      IntersectionMatrix("FF0FFF212") // Not intersected
    }
  }

  // Polygon - Point
  def polygonRelatePoint(poly: Polygon, point: Point): IntersectionMatrix =
    pointRelatePolygon(point, poly).transpose

  // POINT THAT IS NOT RING / Curve
  // Point - MultiPoint
  def pointRelateMultipoint(point: Point, mpoint: MultiPoint): IntersectionMatrix = {
    // Points outside the combined envelope cannot equal any member point, so they are disjoint
    // from all of them.
    val multipointEnv = makeEnvelope(mpoint.points)

    // This line may also use `disjoint` method, but it is same with the following code.
    if (multipointEnv.intersects(point)) {
      mpoint.points
        .map(pointRelatePoint(point, _))
        .reduce(_.merge(_))
    } else { // Disjoint
      IntersectionMatrix("FF0FFF0F2")
    }
  }

  // MultiPoint - Point
  def multipointRelatePoint(mpoint: MultiPoint, point: Point): IntersectionMatrix =
    pointRelateMultipoint(point, mpoint).transpose

  // POINT THAT IS NOT RING / Curve
  // Point - MultiLineString
  def pointRelateMultilinestring(point: Point, mline: MultiLineString): IntersectionMatrix = {
    val multilinestringEnv = mline.lines
      .map(linestring => makeEnvelope(linestring.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    // This line may also use `disjoint` method, but it is same with the following code.
    if (multilinestringEnv.intersects(point)) {
      mline.lines
        .map(pointRelateLinestring(point, _))
        .reduce(_.merge(_))
    } else { // Disjoint
      IntersectionMatrix("FF0FFF102")
    }
  }

  // MultiLineString - Point
  def multilinestringRelatePoint(mline: MultiLineString, point: Point): IntersectionMatrix =
    pointRelateMultilinestring(point, mline).transpose

  // Point - MultiPolygon
  def pointRelateMultipolygon(point: Point, mpoly: MultiPolygon): IntersectionMatrix = {
    // Only shell envelopes are combined, since holes lie inside their shells.
    val multipolygonEnv = mpoly.polygons
      .map(polygon => makeEnvelope(polygon.exteriorRing.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    // This line may also use `disjoint` method, but it is same with the following code.
    if (multipolygonEnv.intersects(point)) {
      mpoly.polygons
        .map(pointRelatePolygon(point, _))
        .reduce(_.merge(_))
    } else { // Disjoint
      IntersectionMatrix("FF0FFF212") // Point - Polygon Exterior
    }
  }

  // MultiPolygon - Point
  def multipolygonRelatePoint(mpoly: MultiPolygon, point: Point): IntersectionMatrix =
    pointRelateMultipolygon(point, mpoly).transpose

  // Linestring THAT IS NOT RING / Curve
  // Linestring - Polygon
  def linestringRelatePolygon(line: LineString, poly: Polygon): IntersectionMatrix =
    // Pairs every line segment with every shell and hole segment and keeps the crossing pairs. If
    // none cross, the line lies wholly in one region, which is resolved from its vertices below.
    if (
      makeEnvelope(line.pts)
        .intersects(makeEnvelope(poly.exteriorRing.pts))
    ) {
      val exteriorRingPath     = toClosedPath2d(poly.exteriorRing)
      val interiorRingPathList = poly.interiorRings.getOrElse(List.empty[LineString]).map(toClosedPath2d)

      val lineSegmentList = toLine2dList(line)
      val polygonRingsSegmentList =
        (poly.exteriorRing :: poly.interiorRings.getOrElse(List.empty[LineString]))
          .map(toLine2dList)

      val segmentPairList = polygonRingsSegmentList
        .map(
          _.flatMap(ringSegment => {
            lineSegmentList.map(lineSegment => (lineSegment, ringSegment))
          })
        )

      val intersectPairList =
        segmentPairList.flatMap(_.filter { case (base, target) =>
          base.intersectsLine(target)
        })

      if (intersectPairList.nonEmpty) {
        val lineStringStartPoint = toPoint2d(line.pts.head)
        val lineStringEndPoint   = toPoint2d(line.pts.last)

        // An end point touches the polygon when it lies on a ring segment that crosses the line.
        // Only end points that do not touch are then classed as inside or outside.
        val startPointTouchPolygon = intersectPairList.exists { case (_, polygonSegment) =>
          polygonSegment.ptSegDist(lineStringStartPoint) == 0
        }

        val endPointTouchPolygon = intersectPairList.exists { case (_, polygonSegment) =>
          polygonSegment.ptSegDist(lineStringEndPoint) == 0
        }

        val startPointInPolygon =
          if (!startPointTouchPolygon) {
            // Inside the shell and in no hole; the shell and hole paths are closed, so their last
            // edge returns to the first point.
            exteriorRingPath.contains(lineStringStartPoint) &&
              !interiorRingPathList.exists(_.contains(lineStringStartPoint))
          } else { false }

        val endPointInPolygon =
          if (!endPointTouchPolygon) {
            exteriorRingPath.contains(lineStringEndPoint) &&
              !interiorRingPathList.exists(_.contains(lineStringEndPoint))
          } else { false }

        val startPointOutPolygon = if (!startPointTouchPolygon) !startPointInPolygon else false
        val endPointOutPolygon   = if (!endPointTouchPolygon) !endPointInPolygon else false

        // I/I: a ring segment that runs along the line segment does not cross it
        val isCrosses = intersectPairList.exists { case (seg1, seg2) =>
          (seg1.ptSegDist(seg2.getP1) != 0) && (seg1.ptSegDist(seg2.getP2) != 0) &&
            !((seg1.ptLineDist(seg2.getP1) == 0) && (seg1.ptLineDist(seg2.getP2) == 0))
        }

        // I/B
        val isSameSlope = intersectPairList.exists { case (seg1, seg2) =>
          ((seg1.ptLineDist(seg2.getP1) == 0) && (seg1.ptLineDist(seg2.getP2) == 0))
        }

        val II = if (isCrosses) { '1' }
        else { 'F' }

        val IB =
          if (isSameSlope) { '1' }
          else if (isCrosses) { '0' }
          else { 'F' }

        val IE = if (isCrosses) { '1' }
        else { 'F' }

        val BI = if (startPointInPolygon || endPointInPolygon) { '0' }
        else { 'F' }

        val BB = if (startPointTouchPolygon || endPointTouchPolygon) { '0' }
        else { 'F' }

        val BE = if (startPointOutPolygon || endPointOutPolygon) { '0' }
        else { 'F' }

        IntersectionMatrix(
          II.toString + IB.toString + IE.toString + BI.toString + BB.toString + BE.toString + "212"
        )
      } else { // Linestring - Polygon Disjoint
        // Reached only when no line segment crosses a ring segment.
        val lineStringPointList = line.pts.map(toPoint2d)

        // With no crossing segments, all vertices in one hole means the line is outside the
        // polygon, and all vertices in the shell means it lies in the interior.
        val allPointInInteriorRing = lineStringPointList.forall { point =>
          interiorRingPathList.exists(_.contains(point))
        }

        if (allPointInInteriorRing) {
          // The case when the linestring lies inside an interior ring.
          IntersectionMatrix("FF1FF0212") // Disjoint
        } else if (lineStringPointList.forall(exteriorRingPath.contains(_))) { // Linestring in Polygon
          IntersectionMatrix("1FF0FF212")
        } else { // Disjoint
          IntersectionMatrix("FF1FF0212")
        }
      }
    } else { // Linestring - Polygon Disjoint
      IntersectionMatrix("FF1FF0212")
    }

  // Polygon - LineString
  def polygonRelateLinestring(poly: Polygon, line: LineString): IntersectionMatrix =
    linestringRelatePolygon(line, poly).transpose

  // Linestring THAT IS NOT RING / Curve
  // LineString - MultiPoint
  def linestringRelateMultipoint(line: LineString, mpoint: MultiPoint): IntersectionMatrix =
    if (
      makeEnvelope(mpoint.points)
        .intersects(makeEnvelope(line.pts))
    ) {
      mpoint.points
        .map(linestringRelatePoint(line, _))
        .reduce(_.merge(_))
    } else {
      IntersectionMatrix("FF1FF00F2") // Disjoint
    }

  // MultiPoint - LineString
  def multipointRelateLinestring(mpoint: MultiPoint, line: LineString): IntersectionMatrix =
    linestringRelateMultipoint(line, mpoint).transpose

  // Linestring - MultiLinestring
  def linestringRelateMultilinestring(
      line: LineString,
      mline: MultiLineString
  ): IntersectionMatrix = {
    val multiLineStringEnv = mline.lines
      .map(linestring => makeEnvelope(linestring.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    if (makeEnvelope(line.pts).intersects(multiLineStringEnv)) {
      mline.lines
        .map(linestringRelateLinestring(line, _))
        .reduce(_.merge(_))
    } else {
      IntersectionMatrix("FF1FF0102") // Disjoint
    }
  }

  def multilinestringRelateLinestring(
      mline: MultiLineString,
      line: LineString
  ): IntersectionMatrix =
    linestringRelateMultilinestring(line, mline).transpose

  // Linestring - MultiPolygon
  def linestringRelateMultipolygon(line: LineString, mpoly: MultiPolygon): IntersectionMatrix = {
    val multipolygonEnv = mpoly.polygons
      .map(polygon => makeEnvelope(polygon.exteriorRing.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    if (makeEnvelope(line.pts).intersects(multipolygonEnv)) {
      mpoly.polygons
        .map(linestringRelatePolygon(line, _))
        .reduce(_.merge(_))
    } else {
      IntersectionMatrix("FF1FF0212") // Disjoint
    }
  }

  def multipolygonRelateLinestring(
      mpoly: MultiPolygon,
      line: LineString
  ): IntersectionMatrix =
    linestringRelateMultipolygon(line, mpoly).transpose

  // Polygon - MultiPoint
  def polygonRelateMultipoint(poly: Polygon, mpoint: MultiPoint): IntersectionMatrix =
    if (
      makeEnvelope(poly.exteriorRing.pts)
        .intersects(makeEnvelope(mpoint.points))
    ) {
      mpoint.points
        .map(polygonRelatePoint(poly, _)) // Need not consider multipoint - polygon(exterior) case
        .reduce(_.merge(_))
    } else {
      IntersectionMatrix("FF2FF10F2") // Disjoint
    }

  // MultiPoint - Polygon
  def multipointRelatePolygon(mpoint: MultiPoint, poly: Polygon): IntersectionMatrix =
    polygonRelateMultipoint(poly, mpoint).transpose

  // Polygon - MultiLineString
  def polygonRelateMultilinestring(
      poly: Polygon,
      mline: MultiLineString
  ): IntersectionMatrix = {
    val multilinestringEnv = mline.lines
      .map(linestring => makeEnvelope(linestring.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    if (makeEnvelope(poly.exteriorRing.pts).intersects(multilinestringEnv)) {
      mline.lines
        .map(linestring => polygonRelateLinestring(poly, linestring))
        .reduce(_.merge(_))
    } else
      // The transpose of the line-polygon disjoint matrix "FF1FF0212".
      IntersectionMatrix("FF2FF1102") // Disjoint
  }

  def multilinestringRelatePolygon(
      mline: MultiLineString,
      poly: Polygon
  ): IntersectionMatrix =
    polygonRelateMultilinestring(poly, mline).transpose

  // MultiPoint - MultiLineString
  def multipointRelateMultilinestring(
      mpoint: MultiPoint,
      mline: MultiLineString
  ): IntersectionMatrix = {
    val multiPointEnv = makeEnvelope(mpoint.points)
    val multiLinestringEnv = mline.lines
      .map(linestring => makeEnvelope(linestring.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    if (multiPointEnv.intersects(multiLinestringEnv)) {
      mpoint.points
        .map(pointRelateMultilinestring(_, mline))
        .reduce(_.merge(_))
    } else {
      IntersectionMatrix("FF0FFF102") // Disjoint
    }
  }

  // MultiLineString - MultiPoint
  def multilinestringRelateMultipoint(
      mline: MultiLineString,
      mpoint: MultiPoint
  ): IntersectionMatrix =
    multipointRelateMultilinestring(mpoint, mline).transpose

  // MultiPoint - MultiPolygon
  def multipointRelateMultipolygon(
      mpoint: MultiPoint,
      mpoly: MultiPolygon
  ): IntersectionMatrix = {
    val multipointEnv = makeEnvelope(mpoint.points)
    val multipolygonEnv = mpoly.polygons
      .map(polygon => makeEnvelope(polygon.exteriorRing.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    if (multipointEnv.intersects(multipolygonEnv)) {
      mpoint.points
        .map(point => pointRelateMultipolygon(point, mpoly))
        .reduce(_.merge(_))
    } else {
      IntersectionMatrix("FF0FFF212") // Disjoint
    }
  }

  // MultiPolygon - MultiPoint
  def multipolygonRelateMultipoint(
      multiPolygon: MultiPolygon,
      multiPoint: MultiPoint
  ): IntersectionMatrix =
    multipointRelateMultipolygon(multiPoint, multiPolygon).transpose

  // MultiLineString - MultiPolygon
  def multilinestringRelateMultipolygon(
      mline: MultiLineString,
      mpoly: MultiPolygon
  ): IntersectionMatrix = {
    val multiLinestringEnv = mline.lines
      .map(linestring => makeEnvelope(linestring.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }
    val multiPolygonEnv = mpoly.polygons
      .map(polygon => makeEnvelope(polygon.exteriorRing.pts))
      .foldLeft(new Envelope()) { (acc, dat) =>
        acc.expandToInclude(dat)
        acc
      }

    if (multiLinestringEnv.intersects(multiPolygonEnv)) {
      mline.lines
        .map(linestringRelateMultipolygon(_, mpoly))
        .reduce(_.merge(_))
    } else {
      IntersectionMatrix("FF1FF0212") // Disjoint
    }
  }

  // MultiPolygon - MultiLineString
  def multipolygonRelateMultilinestring(
      mpoly: MultiPolygon,
      mline: MultiLineString
  ): IntersectionMatrix =
    multilinestringRelateMultipolygon(mline, mpoly).transpose

  /**
   * Builds a triple from a pair. Because +: ends in a colon it is right-associative, so y +: pair
   * calls it on the pair.
   */
  final implicit class TupOps2[A, B](val x: (A, B)) extends AnyVal {
    def :+[C](y: C): (A, B, C) = (x._1, x._2, y)
    def +:[C](y: C): (C, A, B) = (y, x._1, x._2)
  }

  /**
   * Uses the slope form y = slope * x + constant with exact equality. Example: segment (0,0)-(2,2)
   * gives slope 1 and constant 0, so point (1,1) lies on it. JTS's Envelope constructor orders the
   * coordinates, so segment direction does not matter.
   */
  private def isPointLieOnLine(line: Line2D, point: Point2D): Boolean = {
    val slope    = (line.getY2 - line.getY1) / (line.getX2 - line.getX1)
    val constant = line.getY2 - (slope * line.getX2)
    new Envelope(line.getX1, line.getX2, line.getY1, line.getY2).intersects(Point(point.getX, point.getY)) &&
    ((slope * point.getX) + constant) - point.getY == 0
  }

  // Polygon or Line contains Point
  private def isPointIn[T](param: T): Boolean =
    // Interior test. A ring uses Path2D containment; an open line or a Line2D counts only points
    // on a segment that are not its end points, which fall through to false. Any other pair throws
    // MatchError.
    param match {
      case (ring: LineString, point: Point) if ring.isRing =>
        toClosedPath2d(ring).contains(point.x, point.y)
      case (ring: LineString, point: Point) if !ring.isRing
          && (toPoint2d(ring.pts.head).distance(point.x, point.y) != 0.0
            && toPoint2d(ring.pts.last).distance(point.x, point.y) != 0.0) =>
        toLine2dList(ring).exists {
          _.ptSegDist(point.x, point.y) == 0.0
        }
      case (line: Line2D, point: Point2D)
          if line.getP1.distance(point) != 0.0 && line.getP2.distance(point) != 0.0 =>
        line.ptSegDist(point) == 0.0
      // A point on an end point of a non-ring line or a segment is not in its interior.
      case (_: LineString, _: Point) | (_: Line2D, _: Point2D) => false
    }

  // Checks if a point is on the boundary of a polygon (or line)
  private def isPointOnBoundary[T](param: T): Boolean =
    param match {
      // Check if the point is on the ring of the polygon
      case (ring: LineString, point: Point) if ring.isRing =>
        toLine2dList(ring).exists {
          _.ptSegDist(point.x, point.y) == 0.0
        }

      // Check if the point is on the start or end point of a non-ring line
      case (ring: LineString, point: Point) if !ring.isRing =>
        toPoint2d(ring.pts.head).distance(point.x, point.y) == 0.0 ||
          toPoint2d(ring.pts.last).distance(point.x, point.y) == 0.0

      // Check if the point is on the end points of the line
      case (line: Line2D, point: Point2D) =>
        line.getP1.distance(point) == 0.0 || line.getP2.distance(point) == 0.0
    }

  // Checks if a point is outside a polygon (or line)
  private def isPointOutside[T](param: T): Boolean =
    param match {
      // Check if a point is outside a line segment
      case (lineSp: Point, lineEp: Point, targetP: Point) =>
        toLine2d((lineSp, lineEp)).ptSegDist(targetP.x, targetP.y) > 0.0

      case (segments: Array[(Point, Point)], targetP: Point) =>
        // Each (start, end) segment becomes a (start, end, target) triple, which the first case of
        // this match handles; the point is outside the polyline when it is off every segment.
        segments.map(_ :+ targetP).forall(isPointOutside)

      case (points: Array[Point], targetP: Point) =>
        isPointOutside((points.dropRight(1).zip(points.tail), targetP))

      // Check if a point is outside a line; a closed line, like an open one, leaves out only the
      // points on its segments
      case (ring: LineString, targetP: Point) =>
        isPointOutside((ring.pts.toArray, targetP))

      // Check if any point of lineB is outside lineA
      case (lineA: LineString, linestringB: LineString) =>
        linestringB.pts
          .map((lineA.pts.toArray, _))
          .exists(isPointOutside)

      // Check if a point is outside a line
      case (baseLine: Line2D, point: Point2D) =>
        baseLine.ptSegDist(point) > 0.0
    }
}

/**
 * Codes matched by relate(other, relation); RELATE has no case there and so yields false.
 */
private[geohiker] object Relation {
  final val INTERSECTS = 1
  final val CONTAINS   = 2
  final val WITHIN     = 3
  final val CROSSES    = 4
  final val EQUALS     = 5
  final val OVERLAPS   = 6
  final val TOUCHES    = 7
  final val DISJOINT   = 8
  final val RELATE     = 9
}

/**
 * Each conversion handles only the listed types; any other input throws MatchError.
 */
private[geohiker] object GeomJavaConversions {

  def toPoint2d[T](x: T): Point2D =
    x match {
      case p: Point =>
        new Point2D.Double(p.x, p.y)
    }

  def toPoint2dList[T](x: T): List[Point2D] =
    x match {
      case ps: Array[Point] =>
        ps.map(toPoint2d).toList
      case mp: MultiPoint =>
        toPoint2dList(mp.points.toArray)
    }

  def toLine2d[T](x: T): Line2D =
    x match {
      case (start: Point, end: Point) =>
        new Line2D.Double(start.x, start.y, end.x, end.y)
    }

  /**
   * n points give n - 1 segments, for example [a, b, c] gives (a, b) and (b, c); fewer than two
   * points give an empty list.
   */
  def toLine2dList[T](x: T): List[Line2D] =
    x match {
      case ps: Array[Point] =>
        ps.dropRight(1)
          .zip(ps.tail)
          .map(toLine2d)
          .toList
      case l: LineString =>
        toLine2dList(l.pts.toArray)
    }

  // Linestring -> Path2d
  def toPath2d[T](x: T): Path2D =
    x match {
      case ps: Array[Point] =>
        val (h: Point, t: Array[Point]) = (ps.head, ps.tail)
        val p2d: Path2D                 = new Path2D.Double()
        p2d.moveTo(h.x, h.y)
        for (point <- t)
          p2d.lineTo(point.x, point.y)
        p2d
      case ls: LineString =>
        toPath2d(ls.pts.toArray)
    }

  /**
   * closePath adds an edge back to the first point. A ring whose last point repeats the first gets
   * a zero-length closing edge.
   */
  def toClosedPath2d[T](x: T): Path2D = {
    val p2d = toPath2d(x)
    p2d.closePath()
    p2d
  }

  def toPath2dList[T](x: T): List[Path2D] =
    x match {
      case ls: Array[LineString] =>
        ls.map(toPath2d).toList
      case mls: MultiLineString =>
        toPath2dList(mls.lines.toArray)
      case p: Polygon =>
        // The shell comes first, then any holes.
        toPath2dList((p.exteriorRing :: p.interiorRings.getOrElse(List.empty)).toArray)
    }

  def toClosedPath2dList[T](x: T): List[Path2D] =
    x match {
      case ls: Array[LineString] =>
        ls.map(toClosedPath2d).toList
      case mls: MultiLineString =>
        toClosedPath2dList(mls.lines.toArray)
      case p: Polygon =>
        toClosedPath2dList((p.exteriorRing :: p.interiorRings.getOrElse(List.empty)).toArray)
    }
}
