/*
 * Prepares a Spark session for Geohiker geometries: it registers Sedona SQL support, binds each
 * geometry class to a Spark user-defined type, then registers SQL functions and UDFs. The type
 * instances and the class-to-type map are shared fields, and init must run before queries use
 * these types or functions.
 */
package org.apache.spark.sql

import io.cyteno.geohiker.core.geometry.{Geometry, LineString, MultiLineString, MultiPoint, MultiPolygon, Point, Polygon}
import org.apache.sedona.sql.utils.SedonaSQLRegistrator
import org.apache.spark.sql.types.{UDTRegistration, UserDefinedType}
import org.apache.spark.sql.udf.{GeometryUDF, TemporalUDF, TypeUDF}

object GeohikerSqlSupport {

  val GeometryTypeInstance = new GeometryUDT
  val PointTypeInstance = new PointUDT
  val LineStringTypeInstance = new LineStringUDT
  val PolygonTypeInstance = new PolygonUDT
  val MultiPointTypeInstance = new MultiPointUDT
  val MultiLineStringTypeInstance = new MultiLineStringUDT
  val MultiPolygonTypeInstance = new MultiPolygonUDT

  val typeMap = Map[Class[_], Class[_ <: UserDefinedType[_]]](
    classOf[Geometry] -> classOf[GeometryUDT],
    classOf[Point] -> classOf[PointUDT],
    classOf[LineString] -> classOf[LineStringUDT],
    classOf[Polygon] -> classOf[PolygonUDT],
    classOf[MultiPoint] -> classOf[MultiPointUDT],
    classOf[MultiLineString] -> classOf[MultiLineStringUDT],
    classOf[MultiPolygon] -> classOf[MultiPolygonUDT])

  def init(spark: SparkSession): Unit = {

    SedonaSQLRegistrator.registerAll(spark)
    // Registration is by canonical name, so Spark maps each key class (for example Point) to its
    // UDT (PointUDT) when it infers schemas.
    typeMap.foreach { case (l, r) => UDTRegistration.register(l.getCanonicalName, r.getCanonicalName) }

    // Register all SQL functions
    SQLGeometryConstructFunctions.registerFunction(spark)
    SQLGeometryAnalysisFunctions.registerFunction(spark)
    SQLSpatialFunctions.registerFunction(spark)

    // Register udf
    GeometryUDF.register(spark)
    TypeUDF.register(spark)
    TemporalUDF.register(spark)
  }

  def init(sql: SQLContext): Unit = {
    // Unwraps the SQLContext's session and delegates to the SparkSession overload.
    init(sql.sparkSession)
  }

}
