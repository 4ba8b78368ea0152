package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry.{
  Geometry,
  LineString,
  MultiPolygon,
  Point,
  Polygon,
  ST_LINESTRING,
  ST_MULTIPOLYGON,
  ST_POLYGON
}
import io.cyteno.geohiker.exception.InvalidGeometryException

class PolygonUtility {

  /**
   * A LineString is accepted only when it is a simple, closed ring.
   */
  def area(geom: Geometry): Double = {
    val geomType = geom.geometryType
    geomType match {
      case ST_LINESTRING   => calcLinearRingArea(geom.asInstanceOf[LineString])
      case ST_POLYGON      => calcPolygonArea(geom.asInstanceOf[Polygon])
      case ST_MULTIPOLYGON => calcMultiPolygonArea(geom.asInstanceOf[MultiPolygon])
      case _ =>
        throw new InvalidGeometryException(
          s"${geomType} cannot be applicable to the area calculation"
        )
    }
  }

  def centroid(geom: Geometry): Point = {
    val geomType = geom.geometryType
    geomType match {
      case ST_LINESTRING   => calcLinearRingCentroid(geom.asInstanceOf[LineString])
      case ST_POLYGON      => calcPolygonCentroid(geom.asInstanceOf[Polygon])
      case ST_MULTIPOLYGON => calcMultiPolygonCentroid(geom.asInstanceOf[MultiPolygon])
      case _ =>
        throw new InvalidGeometryException(
          s"${geomType} cannot be applicable to the centroid calculation"
        )
    }
  }

  private def calcMultiPolygonArea(mpoly: MultiPolygon): Double = {
    val polys = mpoly.polygons
    // An empty MultiPolygon sums to 0.0, while calcNumerator throws on it because reduce fails on
    // an empty list.
    polys.map(p => calcPolygonArea(p)).sum
  }

  private def calcPolygonArea(poly: Polygon): Double = {
    /*
        Get all the LineStrings that consist of the Polygon.
        Only the exterior ring is used if the polygon
        has no interior ring
     */
    val lrs = if (poly.interiorRings.isEmpty) poly.exteriorRing :: Nil
    else (poly.exteriorRing :: Nil) ++ poly.interiorRings.get

    // Ring areas are signed by winding, so their sizes are taken: the shell less the holes.
    val areas = lrs.map(lr => math.abs(calcLinearRingArea(lr)))

    /* Calculate the area of a polygon including interior rings */
    areas.head - areas.tail.sum
  }

  private def calcLinearRingArea(lr: LineString): Double = {
    if (!lr.isSimple)
      throw new InvalidGeometryException("input linear-ring(LineString type) is not simple")
    if (!lr.isClosed)
      throw new InvalidGeometryException("input linear-ring(LineString type) is not closed")

    // The ring must be closed so that sliding(2) also yields the last-to-first edge. Unit square
    // (0,0),(1,0),(1,1),(0,1),(0,0) gives terms 0,1,1,0, so 2 / 2 = 1.
    val lineSegments = lr.pts.sliding(2).toList
    val determinants =
      lineSegments.map(p => p(0).x * p(1).y - p(1).x * p(0).y) // ad - bc
    // The result is signed: positive for counterclockwise rings, negative for clockwise ones.
    determinants.reduce(_ + _) / 2
  }

  private def calcMultiPolygonCentroid(mpoly: MultiPolygon): Point = {
    val areas     = mpoly.polygons.map(poly => poly.area)
    val centroids = mpoly.polygons.map(poly => poly.centroid)

    val numer     = calcNumerator(centroids zip areas)
    val denom     = mpoly.area
    val xCentroid = numer._1 / denom
    val yCentroid = numer._2 / denom

    Point(xCentroid, yCentroid, srid = mpoly.srid)
  }

  private def calcPolygonCentroid(poly: Polygon): Point = {
    /*
      Get all the LineStrings that consist of the Polygon.
      Only the exterior ring is used if the polygon
      has no interior ring
     */
    val lrs = if (poly.interiorRings.isEmpty) poly.exteriorRing :: Nil
    else (poly.exteriorRing :: Nil) ++ poly.interiorRings.get

    // Each ring's centroid takes its signed area; as weights the shell counts its size and each
    // hole the negative of its size.
    val areas     = lrs.map(lr => calcLinearRingArea(lr))
    val centroids = calcEachCentroid(lrs, areas)
    val weights   = math.abs(areas.head) :: areas.tail.map(area => -math.abs(area))

    val numer     = calcNumerator(centroids zip weights)
    val denom     = poly.area
    val xCentroid = numer._1 / denom
    val yCentroid = numer._2 / denom

    Point(xCentroid, yCentroid, srid = poly.srid)
  }

  private def calcLinearRingCentroid(lr: LineString): Point = {
    if (!lr.isSimple)
      throw new InvalidGeometryException("input linear-ring(LineString type) is not simple")
    if (!lr.isClosed)
      throw new InvalidGeometryException("input linear-ring(LineString type) is not closed")

    // The ring checks run first, so a bad ring fails before it is wrapped as a polygon.
    calcPolygonCentroid(Polygon(lr, srid = lr.srid))
  }

  private def calcEachCentroid(lrs: List[LineString], areas: List[Double]): List[Point] = {
    val determinants = lrs.map(lr => calcDeterminant(lr))
    val centroids = (determinants zip areas).map { each =>
      val area  = each._2
      // A zero-area ring divides by zero here and gives Infinity or NaN rather than an exception.
      val area6 = 6 * area
      (each._1._1 / area6, each._1._2 / area6)
    }
    // These points carry no srid from the ring, and only their x and y feed calcNumerator.
    centroids.map(c => Point(c._1, c._2))
  }

  private def calcDeterminant(lr: LineString): (Double, Double) = {
    val lineSegments = lr.pts.sliding(2).toList
    val determX =
      lineSegments.map(c => (c(0).x + c(1).x) * (c(0).x * c(1).y - c(1).x * c(0).y)) // (a + c) * (ad - cb)
    val determY =
      lineSegments.map(c => (c(0).y + c(1).y) * (c(0).x * c(1).y - c(1).x * c(0).y)) // (b + d) * (ad - cb)

    (determX.reduce(_ + _), determY.reduce(_ + _))
  }

  /*
      - Calculate the numerator of centroid formula simultaneously.
      - Parameter's format is like below:
          List( (centroid_1, area_1), (centroid_2, area_2) ... )
      - Calculation of above looks like below:
          { centroid_1.x * area_1 + centroid_2.x * area_2 + ... ,
            centroid_1.y * area_1 + centroid_2.y * area_2 + ... }
   */
  private def calcNumerator(objs: List[(Point, Double)]): (Double, Double) = {
    val multiply = objs.map(obj => (obj._1.x * obj._2, obj._1.y * obj._2))
    multiply.reduce((acc, data) => (acc._1 + data._1, acc._2 + data._2))
  }
}

object PolygonUtility {
  def apply(): PolygonUtility =
    new PolygonUtility()
}
