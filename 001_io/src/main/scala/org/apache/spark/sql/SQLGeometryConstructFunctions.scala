/*
 * Builds geometries from WKT text, coordinate pairs, point sequences and closed line strings, and
 * exposes them to Spark. Each private constructor gets a public UserDefinedFunction wrapper for
 * the DataFrame API, and ten of them also get SQL names through registerFunction. All text parsing
 * goes through WktReader.readText, so its parse rules and errors apply here.
 */
package org.apache.spark.sql

import org.apache.spark.sql.expressions.UserDefinedFunction
import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.core.repr.WktReader

object SQLGeometryConstructFunctions {
  private def ST_GeomFromText(text: String): Geometry = WktReader.readText(text)

  private def ST_GeometryFromText(text: String): Geometry = WktReader.readText(text)

  /**
   * The parsed geometry is cast to Point, so text describing another kind, such as a LINESTRING,
   * fails at runtime with a ClassCastException.
   */
  private def ST_PointFromText: String => Geometry = text => WktReader.readText(text).asInstanceOf[Point]

  /**
   * This and the four text parsers below return whatever geometry the text describes, whatever
   * their names suggest.
   */
  private def ST_LineFromText: String => Geometry = text => WktReader.readText(text)

  private def ST_PolyFromText: String => Geometry = text => WktReader.readText(text)

  private def ST_MPointFromText: String => Geometry = text => WktReader.readText(text)

  private def ST_MLineFromText: String => Geometry = text => WktReader.readText(text)

  private def ST_MPolyFromText: String => Geometry = text => WktReader.readText(text)

  private def ST_MakePoint: (Double, Double) => Point = (x, y) => Point(x, y)

  /**
   * Points keep their input order; the sequence Spark passes in becomes a List for LineString.
   */
  private def ST_MakeLine: Seq[Point] => LineString = pts => LineString(pts.toList)

  // Only a closed line string can serve as a polygon shell
  private def ST_MakePolygon: LineString => Option[Polygon] = shell =>
    shell match {
      // The polygon is rebuilt from the shell's points with no holes; an unclosed shell yields
      // None, which Spark returns as null.
      case ls if ls.isClosed => Some(Polygon(LineString(shell.pts), None))
      case _ => None
    }

  /**
   * Alias with the same behavior as ST_MakePoint, kept for the alternate name.
   */
  private def ST_Point: (Double, Double) => Point = ST_MakePoint

  private def ST_Polygon: LineString => Option[Polygon] = ST_MakePolygon

  def udfST_GeomFromText: UserDefinedFunction = functions.udf((text: String) => ST_GeomFromText(text))

  def udfST_GeometryFromText: UserDefinedFunction = functions.udf((text: String) => ST_GeometryFromText(text))

  def udfST_PointFromText: UserDefinedFunction = functions.udf(ST_PointFromText)

  def udfST_LineFromText: UserDefinedFunction = functions.udf(ST_LineFromText)

  def udfST_PolyFromText: UserDefinedFunction = functions.udf(ST_PolyFromText)

  def udfST_MPointFromText: UserDefinedFunction = functions.udf(ST_MPointFromText)

  def udfST_MLineFromText: UserDefinedFunction = functions.udf(ST_MLineFromText)

  def udfST_MPolyFromText: UserDefinedFunction = functions.udf(ST_MPolyFromText)

  def udfST_MakePoint: UserDefinedFunction = functions.udf(ST_MakePoint)

  def udfST_MakeLine: UserDefinedFunction = functions.udf(ST_MakeLine)

  def udfST_MakePolygon: UserDefinedFunction = functions.udf(ST_MakePolygon)

  def udfST_Point: UserDefinedFunction = functions.udf(ST_Point)

  def udfST_Polygon: UserDefinedFunction = functions.udf(ST_Polygon)

  /**
   * Only code in org.apache.spark.sql can call this, and it must run on a session before SQL uses
   * these names.
   */
  private[sql] def registerFunction(spark: SparkSession): Unit = {
    spark.udf.register("st_geometryFromText", (text: String) => ST_GeometryFromText(text))
    spark.udf.register("st_lineFromText", ST_LineFromText)
    spark.udf.register("st_polyFromText", ST_PolyFromText)
    spark.udf.register("st_mPointFromText", ST_MPointFromText)
    spark.udf.register("st_mLineFromText", ST_MLineFromText)
    spark.udf.register("st_mPolyFromText", ST_MPolyFromText)
    spark.udf.register("st_makePoint", ST_MakePoint)
    spark.udf.register("st_makeLine", ST_MakeLine)
    spark.udf.register("st_makePolygon", ST_MakePolygon)
    spark.udf.register("st_polygon", ST_Polygon)
  }
}
