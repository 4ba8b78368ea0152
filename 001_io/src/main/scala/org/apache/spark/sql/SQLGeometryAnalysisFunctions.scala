/*
 * Geometry analysis functions for Spark SQL. Private Scala functions pattern-match on the geometry
 * subtype to compute envelopes, rings, point and part counts, and closure, ring, simplicity and
 * validity checks. Public members wrap each of them in a Spark UserDefinedFunction for use on
 * DataFrame columns. Functions returning Option yield SQL null when the input type or index does
 * not apply. Only three are registered by name for SQL query strings, through registerFunction.
 */
package org.apache.spark.sql

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.core.operator.{ EnvelopeOps, SpatialOps }
import org.apache.spark.sql.expressions.UserDefinedFunction

object SQLGeometryAnalysisFunctions extends Serializable {

  /**
   * Points come back unchanged. Every other supported subtype gathers its vertices and passes them
   * to EnvelopeOps.makeEnvelope, and polygons contribute only their exterior-ring vertices.
   */
  private def ST_Envelope(geom: Geometry): Geometry = {
    geom match {
      case p: Point => p
      case l: LineString => Polygon(EnvelopeOps.makeEnvelope(l.pts))
      case _ =>
        val coordinates = geom match {
          case x: Polygon => x.exteriorRing.pts
          case x: MultiPoint => x.points
          case x: MultiLineString => x.lines.flatMap(_.pts)
          case x: MultiPolygon => x.polygons.flatMap(_.exteriorRing.pts)
        }

        Polygon(EnvelopeOps.makeEnvelope(coordinates))
    }
  }

  private def ST_ExteriorRing(geom: Geometry): Option[Geometry] = {
    geom match {
      case polygon: Polygon => Some(polygon.exteriorRing)
      case _ => None
    }
  }

  private def ST_InteriorRingN: (Geometry, Int) => Option[Geometry] = { (geom: Geometry, n: Int) =>
    (geom, n) match {
      // n is 1-based, so n = 1 returns the first interior ring. A zero or negative n, an n beyond
      // the ring count, or a polygon whose interiorRings is None all yield None.
      case (polygon: Polygon, i) if i > 0 && polygon.interiorRings.nonEmpty && polygon.interiorRings.getOrElse(Nil).length >= i =>
        Some(polygon.interiorRings.getOrElse(Nil)(i - 1))
      case _ => None
    }
  }

  private def ST_IsClosed: Geometry => Boolean = { geom: Geometry =>
    geom match {
      case string: LineString => string.isClosed
      case strings: MultiLineString => strings.lines.forall(_.isClosed)
      // Geometries other than lines report closed without any check.
      case _ => true
    }
  }

  private def ST_IsEmpty: Geometry => Boolean = { geom: Geometry => geom.isEmpty }

  private def ST_IsRing: Geometry => Boolean = { geom: Geometry =>
    geom match {
      case string: LineString => string.isRing
      case strings: MultiLineString => strings.lines.forall(_.isRing)
      // Other types fall back to the geometry's own simplicity test.
      case _ => geom.isSimple
    }
  }

  private def ST_IsSimple: Geometry => Boolean = { geom: Geometry => geom.isSimple }

  private def ST_IsValid: Geometry => Boolean = { geom: Geometry =>
    SpatialOps(geom).isValid
  }

  private def ST_NumGeometries: Geometry => Int = { geom: Geometry =>
    geom match {
      case multiPoint: MultiPoint => multiPoint.points.length
      case multiString: MultiLineString => multiString.lines.length
      case multiPolygon: MultiPolygon => multiPolygon.polygons.length
      case _ => 1 // it contains only single geometry
    }
  }

  private def ST_NumPoints: Geometry => Int = { geom: Geometry =>
    geom match {
      case _: Point => 1
      case string: LineString => string.pts.length
      case polygon: Polygon =>
        // A polygon's count is its exterior-ring vertices plus every interior ring's vertices. An
        // exterior of 5 points with one 4-point hole gives 9.
        polygon.exteriorRing.pts.length +
          polygon.interiorRings.getOrElse(Nil).foldLeft(0)(_ + _.pts.length)
      case multiPoint: MultiPoint => multiPoint.points.length
      case multiString: MultiLineString => multiString.lines.foldLeft(0)(_ + _.pts.length)
      case multiPolygon: MultiPolygon =>
        // The same exterior-plus-holes sum is taken per polygon and accumulated across all
        // polygons.
        multiPolygon.polygons.foldLeft(0) { (a1, p) =>
          a1 + p.exteriorRing.pts.length +
            p.interiorRings.getOrElse(Nil).foldLeft(0)(_ + _.pts.length)
        }
      // Any other subtype defers to its own getNumPoints.
      case other: Geometry => other.getNumPoints
    }
  }

  private def ST_PointN: (Geometry, Int) => Option[Geometry] = { (geom: Geometry, n: Int) =>
    // Non-negative n is a 0-based index from the start, and negative n counts from the end. For 4
    // points, n = -1 maps to pts(3) and n = -4 to pts(0), while n = -5 or n = 4 gives None.
    // Non-LineStrings always give None.
    geom match {
      case string: LineString =>
        val len = string.pts.length
        if (n < 0) {
          if (Math.abs(n) <= len) Some(string.pts(n + len)) else None
        } else {
          if (n <= len - 1) Some(string.pts(n)) else None
        }
      case _ => None
    }
  }

  private def ST_X: Geometry => Option[Double] = { geom: Geometry =>
    geom match {
      case point: Point => Some(point.x)
      case _ => None
    }
  }

  private def ST_Y: Geometry => Option[Double] = { geom: Geometry =>
    geom match {
      case point: Point => Some(point.y)
      case _ => None
    }
  }

  /**
   * Only these three functions get SQL names. This must run on the session before any SQL text
   * calls st_isEmpty, st_numPoints or st_pointN.
   */
  private[sql] def registerFunction(spark: SparkSession): Unit = {
    spark.udf.register("st_isEmpty", ST_IsEmpty)
    spark.udf.register("st_numPoints", ST_NumPoints)
    spark.udf.register("st_pointN", ST_PointN)
  }

  /**
   * Renders the geometry as WKT text through its own toText.
   */
  def ST_ASJTSWKT: UserDefinedFunction = org.apache.spark.sql.functions.udf { geom: Geometry =>
    geom.toText
  }

  def udfST_Envelope: UserDefinedFunction = org.apache.spark.sql.functions.udf { geom: Geometry => ST_Envelope(geom) }

  def udfST_ExteriorRing: UserDefinedFunction = org.apache.spark.sql.functions.udf { geom: Geometry => ST_ExteriorRing(geom) }

  /**
   * The function value is wrapped directly, so the Option result becomes a nullable column.
   */
  def udfST_InteriorRingN: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_InteriorRingN)

  def udfST_IsClosed: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_IsClosed)

  def udfST_IsEmpty: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_IsEmpty)

  def udfST_IsRing: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_IsRing)

  def udfST_IsSimple: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_IsSimple)

  def udfST_IsValid: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_IsValid)

  def udfST_NumGeometries: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_NumGeometries)

  def udfST_NumPoints: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_NumPoints)

  def udfST_PointN: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_PointN)

  def udfST_X: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_X)

  def udfST_Y: UserDefinedFunction = org.apache.spark.sql.functions.udf(ST_Y)
}
