/*
 * Exposes geometry helpers as Spark SQL functions: register binds each method under a SQL name on
 * the given session. The indexing functions parse WKT, cast the result to a point and encode it
 * with a ZCurve2D built from an option map. The range check splits such codes into their
 * interleaved x and y bits and compares each axis separately.
 */
package org.apache.spark.sql.udf

import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.Locale

import io.cyteno.geohiker.core.geometry.{Point => DiskPoint}
import io.cyteno.geohiker.core.repr.WktReader
import io.cyteno.geohiker.index.disk.zcurve.ZCurve2D
import org.apache.spark.sql.SparkSession
import org.locationtech.jts.geom.{Geometry, Point}
import org.wololo.geojson.Feature
import org.wololo.jts2geojson.GeoJSONWriter

object GeometryUDF {
  def register(spark: SparkSession): Unit = {
    // These SQL names resolve only in queries on this session, and only after register has run.
    spark.udf.register("ST_DISKINDEX", globalDiskIndex _)
    spark.udf.register("ST_LOCALDISKINDEX", localDiskIndex _)
    spark.udf.register("ST_AsGeoJson", asGeoJson _)
    spark.udf.register("ST_ROTATECOORDINATE", rotateCoordinate _)
    spark.udf.register("ST_X",  getX _)
    spark.udf.register("ST_Y",  getY _)
    spark.udf.register("ST_ZINDEX", localDiskIndexWithoutBoundary _)
    spark.udf.register("geometry_inside_range", checkIfGeometryIsInsideRange _)
  }

  def getX(geom: Point): Double = {
    // A null point yields 0.0 instead of failing.
    if (geom != null) {
      geom.getX
    } else {
      0.0
    }
  }

  def getY(geom: Geometry): Double = {
    // Null and non-point geometries both fail isInstanceOf, so each yields 0.0.
    if (geom.isInstanceOf[Point]) {
      geom.asInstanceOf[Point].getY
    } else {
      0.0
    }
  }

  def asGeoJson(geom: Geometry): String = {
    val writer = new GeoJSONWriter()
    val jsonGeom = writer.write(geom.copy())
    val jsonFeature = new Feature(jsonGeom, null)
    jsonFeature.toString
  }

  def globalDiskIndex(wkt: String): Long = {
    val geom = WktReader.readText(wkt)
    val zCurve = new ZCurve2D(Map[String, String]())
    // Throws ClassCastException when the WKT is not a point. The empty map gives the curve no
    // boundary or maxBit option.
    zCurve.encode(geom.asInstanceOf[DiskPoint])
  }

  def localDiskIndex(wkt: String, boundary: String, maxBit: Int): Long = {
    val geom = WktReader.readText(wkt)
    val zCurve =
      new ZCurve2D(Map[String, String]("boundary" -> boundary, "maxBit" -> maxBit.toString))
    zCurve.encode(geom.asInstanceOf[DiskPoint])
  }

  def localDiskIndexWithoutBoundary(wkt: String, maxBit: Int): Long = {
    val geom = WktReader.readText(wkt)
    val zCurve =
      new ZCurve2D(Map[String, String]("maxBit" -> maxBit.toString))
    zCurve.encode(geom.asInstanceOf[DiskPoint])
  }

  def rotateCoordinate(vehicleGeom: Geometry, objectX: Double, objectY: Double,
      head_veh: Int): String = {

    // The vector (objectX, objectY) is rotated by the scaled heading and divided by 100. For
    // example, with head_veh 0 the angle is 0, so objectX 250 and objectY 0 give an offset of
    // (2.5, 0).
    val radian = head_veh.toDouble * 0.0008 * (Math.PI / 180.0)
    val movedX = (objectX * Math.cos(radian) - objectY * Math.sin(radian))/100
    val movedY = (objectX * Math.sin(radian) + objectY * Math.cos(radian))/100

    val objectMovedX = vehicleGeom.getCoordinate.x + movedX
    val objectMovedY = vehicleGeom.getCoordinate.y + movedY

    // Writes at most 8 fraction digits, with no trailing zeros, and a point whatever the locale.
    val format = new DecimalFormat("###.########", DecimalFormatSymbols.getInstance(Locale.ROOT))
    val movedXStr = format.format(objectMovedX)
    val movedYStr = format.format(objectMovedY)

    "POINT (" + movedXStr + " " + movedYStr + ")"
  }

  // Masks of the interleaved x bits (even positions) and y bits (odd positions)
  def getInterleavedCoord(zindex: Long): (Long, Long) = {
    var xlong: Long = 0
    var ylong: Long = 0

    for (bits <- 1 to 32) {
      // Each pass shifts left by two and sets one bit. After 32 passes, xlong has bits 0, 2, …, 62
      // set and ylong has bits 1, 3, …, 63 set.
      xlong = xlong << 2 | 1
      ylong = ylong << 2 | 2
    }

    (zindex & xlong, zindex & ylong)
  }

  def checkIfGeometryIsInsideRange(
      zIndexCol: Long,
      minZIndex: Long,
      maxZIndex: Long): Boolean = {

    val interleaved_min = getInterleavedCoord(minZIndex)
    val interleaved_max = getInterleavedCoord(maxZIndex)
    val interleaved_test = getInterleavedCoord(zIndexCol)

    // The masked values keep their bit positions, so the test is a box per axis, not a Z-order
    // interval. For example, min 0 and max 3 split into x 0..1 and y 0..2. Test value 2 has x 0
    // and y 2, so it is inside.
    interleaved_min._1 <= interleaved_test._1 && interleaved_test._1 <= interleaved_max._1 &&
      interleaved_min._2 <= interleaved_test._2 && interleaved_test._2 <= interleaved_max._2
  }
}
