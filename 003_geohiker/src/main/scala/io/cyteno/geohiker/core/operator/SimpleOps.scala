package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry._

private[geohiker] class SimpleOps extends Serializable {

  /**
   * Pairs every element with every later one, each unordered pair once and never with itself: for
   * [a, b, c] this yields (a,b), (a,c), (b,c), so n lines give n(n-1)/2 pairs; an empty list gives
   * Nil.
   */
  def getPairList(line: LineString, lines: List[LineString]):
  List[(LineString, LineString)] = (line, lines) match {
    case (_, Nil) => Nil
    case _ =>
      lines.map { l => (line, l) } ++
        getPairList(lines.head, lines.tail)
  }

  /**
   * MultiLineString is simple if
   * 1. no lines cross each other
   * 2. no line's boundary point lies inside other lines
   * 3. the line is not self-intersect
   */
  def isMultiLineStringSimple(geometry: MultiLineString): Boolean = {

    // Calling head on an empty line list throws NoSuchElementException, so the collection must
    // hold at least one line.
    val pairLineStrings = getPairList(
      geometry.lines.head, geometry.lines.tail
    )

    val relateMatrix = pairLineStrings
      .map {lss =>
        RelationAnalysisOps(lss._1).relate(lss._2)
      }

    val intersections = relateMatrix.filter(_.isIntersects)

    val areTheyTouched = intersections.isEmpty match {
      case true => true
      case false => intersections.forall(x => x == "FF*FT****")
    }

    // Each line is checked for self-intersection only once the pairwise test has passed.
    areTheyTouched match {
      case true => geometry.lines.forall(_.isSimple)
      case false => false
    }
  }

  def isLineStringSimple(geom : LineString): Boolean = {
    val segmentLineString: List[LineString] = try {
      // Splits the path into consecutive two-point segments, so 4 points give 3 segments. A single
      // point yields one window of size 1, so pts(1) throws.
      geom.pts.sliding(2).toList.map(pts =>
        LineString(List(pts(0), pts(1)))
      )
    } catch {
      case e : IndexOutOfBoundsException =>
        println("TODO: One Point linearRing generate exception")
        return false
    }

    val pairLineStrings = getPairList(
      segmentLineString.head, segmentLineString.tail
    )

    // Groups the pairs by their first segment; the last segment is never a key because it only
    // appears as a partner.
    val groupedLineStrings = pairLineStrings.groupBy(_._1)
      .map { obj =>
        (obj._1, obj._2.map(_._2))
      }

    val relateMatrix = groupedLineStrings
      .map { group =>
        (group._1, group._2.map(ls => {
          RelationAnalysisOps(group._1).relate(ls)
        }))
      }

    val intersections = relateMatrix
      .map (_._2.filter (_.isIntersects)).toList

    val intersect = intersections
      .forall (x => x.forall( x => x == "FF*FT****"))

    // For each grouped segment, the number of later segments whose matrix equals the pattern.
    val touchCount = intersections.map(_.map( x=> x == "FF*FT****").count(x => x))

    // If one linestring is closed, the linestring is simple when
    // only endpoints of one linestring contact once with the others and
    // touches are done via endpoints only
    if (geom.isClosed) {
      (touchCount.count(_ > 1) == 1) &&
        (touchCount.count(_ > 2) == 0) && intersect
    } else {
      (touchCount.forall(_ == 1) && intersect)
    }
  }

  /**
   * Polygon is simple if
   * 1. it is valid
   * 2. all the rings are closed
   */
  def isPolygonSimple(geom : Polygon): Boolean = {

    // The exterior ring always comes first, followed by any interior rings.
    val linearRings = geom.interiorRings match {
      case None => geom.exteriorRing :: Nil
      case _ => (geom.exteriorRing :: Nil) ++ geom.interiorRings.get
    }

    val areRingsSimple = linearRings.forall(_.isClosed)

    ValidOps(geom) && areRingsSimple
  }

  /**
   * Checks the points of the multipoint with RedundantPoints.areDistinct.
   */
  def isMultiPointSimple(geometry: MultiPoint): Boolean = {
    val allPoints = geometry.points

    GeneralOps.RedundantPoints(allPoints).areDistinct
  }
}

private[geohiker] object SimpleOps extends Serializable {
  /**
   * A fresh SimpleOps is built per call; it holds no state, so nothing is shared between calls.
   */
  def apply(geometry: LineString): Boolean = new SimpleOps().isLineStringSimple(geometry)
  def apply(geometry: MultiLineString): Boolean = new SimpleOps().isMultiLineStringSimple(geometry)
  def apply(geometry: Polygon): Boolean = new SimpleOps().isPolygonSimple(geometry)
  def apply(geometry: MultiPoint): Boolean = new SimpleOps().isMultiPointSimple(geometry)
}
