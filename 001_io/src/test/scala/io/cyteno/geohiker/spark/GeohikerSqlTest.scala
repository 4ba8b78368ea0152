/*
 * Checks, through the shared local session, that the SQL extension is installed. It also checks
 * that the project's construction, analysis, spatial-relation and utility functions give the
 * expected values, both when called from SQL text and when called as Column functions on
 * DataFrames.
 */
package io.cyteno.geohiker.spark

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.core.repr.WktReader
import io.cyteno.geohiker.spark.SparkTestSession.{ rows, spark }
import io.cyteno.geohiker.spark.sql.extensions.QueryPreProcessor
import org.apache.spark.sql.{ SQLGeometryAnalysisFunctions => A, SQLGeometryConstructFunctions => C }
import org.apache.spark.sql.functions.{ array, col, lit }
import org.apache.spark.sql.udf.{ GeoHikerUDFRegistrator, TypeUDF }
import org.junit.Assert._
import org.junit.Test

class GeohikerSqlTest {

  @Test def sessionStartsWithTheExtension(): Unit = {
    // The session's parser is the extension's QueryPreProcessor, which shows the extension was
    // injected at session start.
    assertTrue(spark.sessionState.sqlParser.isInstanceOf[QueryPreProcessor])
    // Project columns are WKB, so Sedona's functions read them too.
    assertEquals(16.0, rows("SELECT ST_Area(st_polyFromText('POLYGON((0 0,4 0,4 4,0 4,0 0))'))").head.getDouble(0), 1e-9)
    // The names mix upper and lower case because Spark looks up functions without regard to case.
    List("st_geometryFromText", "st_isEmpty", "st_relate", "ST_DISKINDEX", "TimeIndex", "ST_ARRAYINT", "ST_GeomFromWKT")
      .foreach(f => assertTrue(f, spark.catalog.functionExists(f)))
  }

  @Test def constructFunctions(): Unit = {
    // The query yields ten columns; the first nine are compared as text, and the tenth is checked
    // for null below.
    val row = rows("""SELECT st_geometryFromText('POINT(1 2)'), st_lineFromText('LINESTRING(0 0,1 1)'),
      st_polyFromText('POLYGON((0 0,1 0,1 1,0 0))'), st_mPointFromText('MULTIPOINT(1 1,2 2)'),
      st_mLineFromText('MULTILINESTRING((0 0,1 1),(2 2,3 3))'), st_mPolyFromText('MULTIPOLYGON(((0 0,1 0,1 1,0 0)))'),
      st_makePoint(3, 4), st_makeLine(array(st_makePoint(0, 0), st_makePoint(5, 5))),
      st_makePolygon(st_lineFromText('LINESTRING(0 0,2 0,2 2,0 0)')), st_polygon(st_lineFromText('LINESTRING(0 0,2 0,2 2)'))""").head
    // The project's geometries print their coordinates as doubles, such as 1.0, unlike the JTS
    // form checked further down.
    assertEquals(List("POINT (1.0 2.0)", "LINESTRING (0.0 0.0,1.0 1.0)", "POLYGON ((0.0 0.0,1.0 0.0,1.0 1.0,0.0 0.0))",
      "MULTIPOINT (1.0 1.0,2.0 2.0)", "MULTILINESTRING ((0.0 0.0,1.0 1.0),(2.0 2.0,3.0 3.0))",
      "MULTIPOLYGON (((0.0 0.0,1.0 0.0,1.0 1.0,0.0 0.0)))", "POINT (3.0 4.0)", "LINESTRING (0.0 0.0,5.0 5.0)",
      "POLYGON ((0.0 0.0,2.0 0.0,2.0 2.0,0.0 0.0))"), row.toSeq.init.map(_.toString).toList)
    // an open line string is no polygon shell
    assertTrue(row.isNullAt(9))

    import spark.implicits._
    // The same construction functions, called as Column functions on a one-row DataFrame.
    val df = Seq(("POINT(1 2)", 3.0, 4.0)).toDF("wkt", "x", "y")
      .select(C.udfST_PointFromText(col("wkt")), C.udfST_GeomFromText(col("wkt")), C.udfST_MakePoint(col("x"), col("y")),
        C.udfST_Point(col("x"), col("y")), C.udfST_Polygon(C.udfST_LineFromText(lit("LINESTRING(0 0,1 0,1 1,0 0)"))))
    assertEquals(List("POINT (1.0 2.0)", "POINT (1.0 2.0)", "POINT (3.0 4.0)", "POINT (3.0 4.0)", "POLYGON ((0.0 0.0,1.0 0.0,1.0 1.0,0.0 0.0))"),
      df.collect().head.toSeq.map(_.toString).toList)
  }

  @Test def analysisFunctions(): Unit = {
    // The polygon's ring lists four coordinates, the closing one included, so st_numPoints gives
    // 4. st_pointN counts from 0, so index 1 is (1 1), and index 5 lies past the line's three
    // points and gives null.
    val row = rows("""SELECT st_isEmpty(st_geometryFromText('POINT EMPTY')), st_numPoints(st_polyFromText('POLYGON((0 0,4 0,4 4,0 0))')),
      st_pointN(st_lineFromText('LINESTRING(0 0,1 1,2 0)'), 1), st_pointN(st_lineFromText('LINESTRING(0 0,1 1,2 0)'), 5)""").head
    assertEquals(true, row.getBoolean(0))
    assertEquals(4, row.getInt(1))
    assertEquals("POINT (1.0 1.0)", row.get(2).toString)
    assertTrue(row.isNullAt(3))

    import spark.implicits._
    val poly = C.udfST_PolyFromText(col("p"))
    val line = C.udfST_LineFromText(col("l"))
    // The polygon has one hole, and InteriorRingN with 1 returns it, while PointN with 0 returns
    // the line's first point.
    val df = Seq(("POLYGON((0 0,4 0,4 4,0 4,0 0),(1 1,1 2,2 2,1 1))", "LINESTRING(0 0,1 0,1 1,0 0)", "MULTIPOINT((5 5),(7 9))")).toDF("p", "l", "m")
      .select(A.udfST_Envelope(C.udfST_MPointFromText(col("m"))), A.udfST_ExteriorRing(poly), A.udfST_InteriorRingN(poly, lit(1)),
        A.udfST_IsClosed(line), A.udfST_IsRing(line), A.udfST_IsSimple(line), A.udfST_IsValid(poly),
        A.udfST_NumGeometries(C.udfST_MPointFromText(col("m"))), A.udfST_X(C.udfST_MakePoint(lit(1.5), lit(2.5))),
        A.udfST_Y(C.udfST_MakePoint(lit(1.5), lit(2.5))), A.ST_ASJTSWKT(line), A.udfST_IsEmpty(line), A.udfST_NumPoints(line),
        A.udfST_PointN(line, lit(0)))
    // The envelope of (5 5) and (7 9) is the box from 5 to 7 in x and from 5 to 9 in y.
    // ST_ASJTSWKT prints in the JTS style, with whole numbers and ", " between points.
    assertEquals(List("POLYGON ((5.0 5.0,5.0 9.0,7.0 9.0,7.0 5.0,5.0 5.0))", "LINESTRING (0.0 0.0,4.0 0.0,4.0 4.0,0.0 4.0,0.0 0.0)",
      "LINESTRING (1.0 1.0,1.0 2.0,2.0 2.0,1.0 1.0)", "true", "true", "true", "false", "2", "1.5", "2.5",
      "LINESTRING (0 0, 1 0, 1 1, 0 0)", "false", "4", "POINT (0.0 0.0)"), df.collect().head.toSeq.map(_.toString).toList)
  }

  @Test def spatialFunctions(): Unit = {
    val square = "st_polyFromText('POLYGON((0 0,4 0,4 4,0 4,0 0))')"
    // The square spans 0 to 4. The point (4, 2) lies on its edge, so it intersects; the corner (0,
    // 0) touches it; the interior point (2, 2) gives the matrix 0FFFFF212. The two diagonal lines
    // share the segment from (1, 1) to (2, 2), so they overlap.
    val row = rows(s"""SELECT st_intersect($square, st_makePoint(4, 2)), st_contains($square, st_makePoint(2, 2)),
      st_within(st_makePoint(2, 2), $square), st_crosses(st_lineFromText('LINESTRING(-1 1,5 1)'), $square),
      st_equals(st_makePoint(1, 1), st_makePoint(1, 1)), st_overlaps(st_lineFromText('LINESTRING(0 0,2 2)'), st_lineFromText('LINESTRING(1 1,3 3)')),
      st_touches(st_makePoint(0, 0), $square), st_disjoint(st_makePoint(9, 9), $square),
      st_relate(st_makePoint(2, 2), $square), st_distance(st_makePoint(7, 8), $square)""").head
    assertEquals(List(true, true, true, true, true, true, true, true, "0FFFFF212", 5.0), row.toSeq.toList)
  }

  @Test def udfs(): Unit = {
    // geometry_inside_range holds for 7 within 0 to 15 and fails for 8 against 0 to 7.
    val row = rows("""SELECT ST_DISKINDEX('POINT(-180 -90)'), ST_LOCALDISKINDEX('POINT(3 1)', 'ENV[0:16, 0:16]', 4), ST_ZINDEX('POINT(0 0)', 1),
      geometry_inside_range(7, 0, 15), geometry_inside_range(8, 0, 7), ST_AsGeoJson(ST_GeomFromWKT('POINT(1 2)')),
      ST_ROTATECOORDINATE(ST_GeomFromWKT('POINT(1 2)'), 100.0, 0.0, 112500), ST_X(st_makePoint(3, 4)), ST_Y(ST_GeomFromWKT('POINT(3 4)')),
      TimeIndex('day', 2, '2024-01-06 10:00:00.123', '2024-01-01 00:00:00'),
      ST_ARRAYINT(array('1', '2')), ST_ARRAYDOUBLE(array('1.5')), ST_ARRAYBOOLEAN(array('true')), ST_ARRAYTIMESTAMP(array('2020-01-05 10:30:00')),
      ST_AsGeoJson(st_geometryFromText('LINESTRING(0 0,1 1)')), ST_AsGeoJson(st_mPolyFromText('MULTIPOLYGON(((0 0,1 0,1 1,0 0)))'))""").head
    assertEquals(0L, row.getLong(0))
    assertEquals(7L, row.getLong(1))
    assertEquals(3L, row.getLong(2))
    assertTrue(row.getBoolean(3))
    assertFalse(row.getBoolean(4))
    assertTrue(row.getString(5), row.getString(5).contains("\"coordinates\":[1.0,2.0]"))
    assertEquals("POINT (1 3)", row.getString(6))
    val locale = java.util.Locale.getDefault
    // Under a German default locale the result still uses a dot as decimal mark. The old locale is
    // restored in finally, so later tests are unaffected.
    java.util.Locale.setDefault(java.util.Locale.GERMANY)
    try assertEquals("POINT (1 3.5)", rows("SELECT ST_ROTATECOORDINATE(ST_GeomFromWKT('POINT(1 2)'), 150.0, 0.0, 112500)").head.getString(0))
    finally java.util.Locale.setDefault(locale)
    assertEquals(3.0, row.getDouble(7), 0)
    assertEquals(4.0, row.getDouble(8), 0)
    assertEquals(2L, row.getLong(9))
    // The ST_ARRAY functions turn string arrays into arrays of int, double, boolean and timestamp.
    assertEquals(List(List(1, 2), List(1.5), List(true), List(java.sql.Timestamp.valueOf("2020-01-05 10:30:00"))),
      (10 to 13).map(row.getSeq[Any](_).toList).toList)
    // ST_AsGeoJson wraps the geometry in a Feature whose properties are null.
    assertEquals("""{"type":"Feature","geometry":{"type":"LineString","coordinates":[[0.0,0.0],[1.0,1.0]]},"properties":null}""",
      row.getString(14))
    assertTrue(row.getString(15), row.getString(15).contains("\"type\":\"MultiPolygon\""))

    import spark.implicits._
    val df = Seq(Seq("4", "5")).toDF("s").select(TypeUDF.ST_ArrayInt(col("s")), TypeUDF.ST_ArrayDouble(col("s")))
    assertEquals(List(Seq(4, 5), Seq(4.0, 5.0)), df.collect().head.toSeq.toList)
    // A null input array gives an empty Seq rather than null.
    assertEquals(Seq(), TypeUDF.arrayInt(null))
  }

  @Test def geometryToStringUdf(): Unit = {
    import spark.implicits._
    val df = Seq("LINESTRING(0 0,1 1)").toDF("wkt").select(GeoHikerUDFRegistrator.geomToString(C.udfST_LineFromText(col("wkt"))))
    // geomToString writes the JTS style of WKT, with ", " between points.
    assertEquals("LINESTRING (0 0, 1 1)", df.collect().head.getString(0))
  }
}
