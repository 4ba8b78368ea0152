package io.cyteno.geohiker.core.repr

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.exception.{ IllegalWKTFormatException, WKTParseException }
import org.junit.Assert._
import org.junit.Test

class WktTest {

  private def roundTrip(wkt: String): String = WktReader().readText(wkt).asText

  @Test def readsAndWritesEachType(): Unit = {
    val texts = List(
      "POINT (1.0 2.0)",
      "LINESTRING (0.0 0.0,1.5 2.0,3.0 -1.0)",
      "POLYGON ((0.0 0.0,4.0 0.0,4.0 4.0,0.0 4.0,0.0 0.0),(1.0 1.0,1.0 2.0,2.0 2.0,1.0 1.0))",
      "MULTIPOINT (1.0 2.0,3.0 4.0)",
      "MULTILINESTRING ((0.0 0.0,1.0 1.0),(2.0 2.0,3.0 3.0))",
      "MULTIPOLYGON (((0.0 0.0,1.0 0.0,1.0 1.0,0.0 0.0)),((5.0 5.0,6.0 5.0,6.0 6.0,5.0 5.0)))"
    )
    texts.foreach(t => assertEquals(t, roundTrip(t)))
    assertEquals("MULTIPOINT (1.0 2.0,3.0 4.0)", roundTrip("multipoint ((1 2), (3 4))"))
    assertTrue(WktReader().readText("POLYGON((0 0,1 0,1 1,0 0))").isInstanceOf[Polygon])
  }

  @Test def readsEmptyAndMeasuredForms(): Unit = {
    List("POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING", "MULTIPOLYGON")
      .foreach(tag => assertEquals(s"$tag EMPTY", roundTrip(s"$tag EMPTY")))
    assertEquals("POINT M (1.0 2.0 3.0)", roundTrip("POINT M (1 2 3)"))
    assertEquals("LINESTRING M (0.0 0.0 5.0,1.0 1.0 6.0)", roundTrip("LINESTRINGM(0 0 5, 1 1 6)"))
    val p = WktReader().readText("POINT M (1 2 3)", 4326).asInstanceOf[Point]
    assertEquals(Some(3.0), p.m)
    assertEquals(4326, p.srid)
  }

  @Test def unknownTagGivesNullGeometry(): Unit = {
    val g = WktReader().readText("CIRCLE (1 2)")
    assertTrue(g.isInstanceOf[NullGeometry])
    assertEquals(NullGeometry.toString, WktWriter.writeGeometry(g))
  }

  @Test def malformedTextRaisesWktExceptions(): Unit = {
    def fails[E <: Throwable](wkt: String, cls: Class[E]): Unit =
      try { WktReader().readText(wkt); fail(wkt) } catch { case e: Throwable => assertTrue(wkt + ": " + e, cls.isInstance(e)) }
    fails("POINT (1 2", classOf[WKTParseException])
    fails("POINT (1 2) extra", classOf[IllegalWKTFormatException])
    fails("LINESTRING (0 0, x)", classOf[NumberFormatException])
    fails("POLYGON ((0 0,1 0,1 1,0 0)", classOf[WKTParseException])
    fails("", classOf[WKTParseException])
  }
}
