package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.core.operator.GeneralOps.RedundantPoints

private[geohiker] class ValidOps {

  def isPointValid(point: Point): Boolean = {
    // The match applies to the whole disjunction, so a coordinate is valid only when it is neither
    // NaN nor infinite.
    val validCoordX = point.x.isNaN || point.x.isInfinity match {
      case true  => false
      case false => true
    }
    val validCoordY = point.y.isNaN || point.y.isInfinity match {
      case true  => false
      case false => true
    }
    validCoordX && validCoordY
  }

  def isPointsValid(points: List[Point]): Boolean = {
    points.forall(pt => isPointValid(pt))
  }

  def isMultiPointValid(mpoint: MultiPoint): Boolean = isPointsValid(mpoint.points)

  def isLineStringValid(line: LineString): Boolean = {
    isPointsValid(line.pts) && line.pts.length > 1 && hasDistinctPoints(line)
  }

  /**
   * Four points including the closing one, such as A,B,C,A, is the smallest accepted ring.
   */
  def isLinearRingValid(ring: LineString): Boolean = {
    (isPointsValid(ring.pts)
      && ring.pts.length > 3
      && ring.isClosed
      && hasDistinctPoints(ring))
  }

  def isPolygonValid(poly: Polygon): Boolean = {
    val rings = poly.interiorRings.isEmpty match {
      case true  => List(poly.exteriorRing)
      case false => List(poly.exteriorRing) ++ poly.interiorRings.get
    }
    // The exterior ring stays at the head because ccwCheck and intRingsInExtRing read it from
    // there. Per-ring checks run first, so the relate calls are skipped for invalid rings.
    rings.forall(ring => isLinearRingValid(ring)) && distinctPointsCheck(rings) && interiorRingsCheck(rings) && ccwCheck(
      rings)

  }

  def isMultiPolygonValid(mpoly: MultiPolygon): Boolean = {
    true
  }

  def ccwCheck(rings: List[LineString]) = {
    val validExtRingOrientation = getOrientation(rings.head, 1)
    val validIntRingOrientation = rings.tail.map(lr => getOrientation(lr, -1))

    validExtRingOrientation && validIntRingOrientation.forall(_ == true)
  }

  /**
   * The ring's orientation is the sign of its signed (shoelace) area: 1 for counter-clockwise, as
   * the exterior must be, and -1 for clockwise, as interiors must be.
   */
  def getOrientation(ring: LineString, orientation: Int) = {
    val signedArea = ring.pts.sliding(2).map(c => c(0).x * c(1).y - c(1).x * c(0).y).sum
    math.signum(signedArea).toInt == orientation
  }

  def distinctPointsCheck(rings: List[LineString]) = {
    rings
      .map(ring => hasDistinctPoints(ring))
      .forall(_ == true)
  }

  def hasDistinctPoints(line: LineString): Boolean = {
    // For a closed ring the first point is dropped so the closing point, which repeats it, is not
    // counted as a duplicate.
    val points = (line.isClosed && line.pts.length > 2) match {
      case true  => line.pts.tail
      case false => line.pts
    }
    RedundantPoints(points).areDistinct
  }

  def interiorRingsCheck(rings: List[LineString]): Boolean = {
    // With no interior rings there is nothing to compare.
    if (rings.size < 2) return true
    intRingsInExtRing(rings) && intRingWithIntRing(rings.tail)
  }

  // Check interior rings are inside of the exterior ring.
  def intRingsInExtRing(rings: List[LineString]): Boolean = {
    val extRing = rings.head
    rings.tail.forall(ring => twoRingsValidCheck(List(extRing, ring), false))
  }

  def intRingWithIntRing(rings: List[LineString]): Boolean = {
    // With a single interior ring no pairs are produced, so the check passes.
    val pairRings = getPairRings(rings.head, rings.tail)
    pairRings
      .map(pair => twoRingsValidCheck(pair, true))
      .forall(_ == true)
  }

  def twoRingsValidCheck(rings: List[LineString], flag: Boolean): Boolean = {
    isRingContained(rings, flag) && segmentIntersect(rings)
  }

  // Check is one ring contains the other ring.
  // Condition:
  // Flag is true --> The interior is not containing interior of the other
  // Flag is false --> The interior is containing the other
  def isRingContained(rings: List[LineString], flag: Boolean): Boolean = {
    val A1 = Polygon(rings.head, None)
    val A2 = Polygon(rings.last, None)
    val intersectionMatrix1 = RelationAnalysisOps(A1).relate(A2)
    val intersectionMatrix2 = RelationAnalysisOps(A2).relate(A1)

    flag match {
      case true  => !intersectionMatrix1.isContains && !intersectionMatrix2.isContains
      case false => intersectionMatrix1.isContains && !intersectionMatrix2.isContains
    }
  }

  // Check if two polygon rings' segments' relationship matches the condition
  // IE: One segment touch/contains/crosses with another
  def segmentIntersect(rings: List[LineString]): Boolean = {
    // An n-point ring gives n-1 segments, and each is compared with every segment of the other
    // ring.
    val firstRingSegments = rings.head.pts
      .sliding(2)
      .toList
      .map(seg => LineString(List(seg.head, seg.last)))
    val secondRingSegments = rings.last.pts
      .sliding(2)
      .toList
      .map(seg => LineString(List(seg.head, seg.last)))

    // Make pairs of segment for comparison purpose
    val segmentGroups = firstRingSegments.map(seg => (seg, secondRingSegments))
    val intersectionMatrix = segmentGroups.map { group =>
      group._2.map(ls => RelationAnalysisOps(group._1).relate(ls))
    }

    val intersectionTimes = intersectionMatrix
      .map(
        group =>
          group
            .map(m => m.isTouches(Dimension.LINE, Dimension.LINE))
            .count(_ == true)
      )
      .sum

    val isIntersectTwice = intersectionTimes >= 2
    val isTouch = intersectionMatrix.exists(group => group.exists(m => m.isContains == true))
    val isCross = intersectionMatrix.exists(group => group.exists(m => m.isCrosses(Dimension.LINE, Dimension.LINE)))

    // Passes only when fewer than two segment pairs touch, no segment of the first ring contains
    // one of the second, and no two segments cross.
    !isIntersectTwice && !isTouch && !isCross

  }

  // Make pairs of every two rings for further comparison
  def getPairRings(ring: LineString,
                   rings: List[LineString]): List[List[LineString]] = {
    // Yields each unordered pair once: for A, B, C this is [A,B], [A,C], [B,C].
    if (rings.isEmpty) Nil
    else {
      rings.map(lr => List(ring, lr)) ++ getPairRings(rings.head, rings.tail)
    }
  }
}

private[geohiker] object ValidOps {
  val validOps = new ValidOps

  // Multi-methods design pattern
  def apply(poly: Polygon): Boolean = validOps.isPolygonValid(poly)

  def apply(point: Point): Boolean = validOps.isPointValid(point)

  def apply(mpoint: MultiPoint): Boolean = validOps.isMultiPointValid(mpoint)

  /**
   * The default checks a plain line string, and isRing switches to the linear-ring rules.
   */
  def apply(line: LineString, isRing: Boolean = false): Boolean = {
    isRing match {
      case false => validOps.isLineStringValid(line)
      case true  => validOps.isLinearRingValid(line)
    }
  }

  def apply(geometry: Geometry): Boolean = geometry match {
    case point: Point           => validOps.isPointValid(point)
    case line: LineString       => validOps.isLineStringValid(line)
    case poly: Polygon          => validOps.isPolygonValid(poly)
    case mpoint: MultiPoint     => validOps.isMultiPointValid(mpoint)
    case mline: MultiLineString => ???
    case mpoly: MultiPolygon    => validOps.isMultiPolygonValid(mpoly)
  }
}
