/*
 * Exercises the distributed geometry wrappers. RDDs of each geometry kind are related pairwise
 * into DE-9IM matrices, whose predicate helpers are then checked. The file also checks the
 * conversion from JTS geometries to the project's classes, and the JSON form of GeoProperty.
 */
package io.cyteno.geohiker.spark

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.core.repr.WktReader
import io.cyteno.geohiker.spark.SparkTestSession.spark
import io.cyteno.geohiker.spark.geometry._
import io.cyteno.geohiker.spark.operator.RelationAnalysisRDDOps._
import io.cyteno.geohiker.spark.util.GeohikerSerializerUtil
import org.apache.spark.sql.util.GeoProperty
import org.junit.Assert._
import org.junit.Test
import org.locationtech.jts.io.WKTReader
import org.wololo.jts2geojson.GeoJSONWriter

class GeometryRDDTest {

  /**
   * The cast targets an erased type, so a wrong G fails only where the value is first used.
   */
  private def read[G](wkt: String): G = WktReader.readText(wkt).asInstanceOf[G]
  private val sc = spark.sparkContext

  @Test def relateAcrossWrappers(): Unit = {
    val square = PolygonRDD(sc, read[Polygon]("POLYGON((0 0,4 0,4 4,0 4,0 0))"))
    // The three points are spread over 2 partitions; relating them to the one-polygon RDD gives
    // one matrix per point, in point order.
    val points = PointRDD(sc, List(Point(2, 2), Point(4, 2), Point(9, 9)), 2)
    val matrices = points.relate(square)
    // The point (2,2) is in the interior, so it gives 0FFFFF212. The point (4,2) lies on the
    // boundary, so it gives F0FFFF212. The point (9,9) is outside, so it gives FF0FFF212.
    assertEquals(List("0FFFFF212", "F0FFFF212", "FF0FFF212"), matrices.map(_.toString).collect().toList)
    assertEquals(List(true, true, false), matrices.isIntersects.collect().toList)
    assertEquals(List(false, false, true), matrices.isDisjoint.collect().toList)
    // The call passes 0 and 2, the dimensions of a point and a polygon, just as the line checks
    // below pass 1 and 1.
    assertEquals(List(false, true, false), matrices.isTouches(0, 2).collect().toList)
    // With the sides reversed, the square contains only the interior point; the boundary point
    // (4,2) is not contained.
    assertEquals(List(true, false, false), square.relate(points).isContains.collect().toList)

    val line = LineStringRDD(sc, read[LineString]("LINESTRING(0 0,4 4)"))
    val cross = MultiLineStringRDD(sc, read[MultiLineString]("MULTILINESTRING((0 4,4 0))"))
    assertEquals(List(true), line.relate(cross).isCrosses(1, 1).collect().toList)
    assertEquals(List(true), line.relate(line).isEquals(1, 1).collect().toList)
    // A line equals itself but does not overlap itself, because overlap needs each side to have a
    // part outside the other.
    assertEquals(List(false), line.relate(line).isOverlaps(1, 1).collect().toList)

    val multiPoint = MultiPointRDD(sc, read[MultiPoint]("MULTIPOINT((1 1),(9 9))"))
    val multiPolygon = MultiPolygonRDD(sc, read[MultiPolygon]("MULTIPOLYGON(((0 0,4 0,4 4,0 4,0 0)))"))
    assertEquals(List(true), multiPoint.relate(multiPolygon).isIntersects.collect().toList)
    val collection: GeometryCollectionRDD = GeometryCollectionRDD(sc, List[Geometry](Point(1, 1), read[LineString]("LINESTRING(8 8,9 9)")), 1)
    // The collection's point (1,1) lies inside the polygon, while its line from (8,8) to (9,9)
    // lies wholly outside it.
    assertEquals(List(true, false), collection.relate(multiPolygon).isIntersects.collect().toList)
  }

  @Test def convertsJtsGeometries(): Unit = {
    List("POINT (1 2)", "LINESTRING (0 0, 1 1)", "POLYGON ((0 0, 1 0, 1 1, 0 0))", "MULTIPOINT ((1 1), (2 2))",
      "MULTILINESTRING ((0 0, 1 1))", "MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)))").foreach { wkt =>
      val converted = GeohikerSerializerUtil.convertJTSGeometry(new WKTReader().read(wkt))
      assertEquals(WktReader.readText(wkt).asText, converted.asText)
    }
    // A GEOMETRYCOLLECTION has no matching project class, so the conversion throws with "not
    // supported" in its message.
    try { GeohikerSerializerUtil.convertJTSGeometry(new WKTReader().read("GEOMETRYCOLLECTION (POINT (1 2))")); fail() }
    catch { case e: Exception => assertTrue(e.getMessage.contains("not supported")) }
  }

  @Test def geoPropertyAsJson(): Unit = {
    val geometry = new GeoJSONWriter().write(new WKTReader().read("POINT (1 2)"))
    val json = new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(GeoProperty(geometry))
    assertTrue(json, json.startsWith("{\"type\":\"GeoProperty\",\"value\":{\"type\":\"Point\",\"coordinates\":[1.0,2.0]}"))
    // The GeoProperty built without an id leaves "id" out of its JSON, while the one with an id
    // shows it in toString.
    assertFalse(json, json.contains("\"id\""))
    assertTrue(new GeoProperty("p1", geometry).toString.contains("\"id\":\"p1\""))
  }
}
