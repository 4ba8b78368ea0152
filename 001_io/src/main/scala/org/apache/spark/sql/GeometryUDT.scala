/*
 * Maps the project's geometry classes to Spark SQL column types. Each subclass of GeohikerUDT
 * pairs one geometry class with a function that rebuilds it from a JTS geometry. The shared base
 * writes values as WKB bytes on serialize and reads them back with WKBReader on deserialize, then
 * applies that function.
 */
package org.apache.spark.sql

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.spark.util.GeohikerSerializerUtil
import org.apache.spark.sql.catalyst.util.{ ArrayData, GenericArrayData }
import org.apache.spark.sql.types.{ ArrayType, ByteType, DataType, UserDefinedType }
import org.locationtech.jts.geom.{ GeometryCollection, Geometry => JTSGeometry }
import org.locationtech.jts.io.{ WKBReader, WKBWriter }

/**
 * Stores a geometry as WKB in an array of bytes, the form Sedona's own geometry type uses, so
 * Sedona's functions read these columns too.
 */
abstract class GeohikerUDT[T >: Null <: Geometry](cls: Class[T], fromJTS: JTSGeometry => T) extends UserDefinedType[T] {
  /**
   * Each value is a single WKB byte array, and its bytes are never null, so containsNull is false.
   */
  override def sqlType: DataType = ArrayType(ByteType, containsNull = false)

  /**
   * WKBWriter takes a JTS geometry, so obj is passed straight to it; the writer's default output
   * has two dimensions.
   */
  override def serialize(obj: T): GenericArrayData = new GenericArrayData(new WKBWriter().write(obj))

  override def deserialize(datum: Any): T = datum match {
    case values: ArrayData => fromJTS(new WKBReader().read(values.toByteArray()))
  }

  override def userClass: Class[T] = cls
}

/**
 * The general column type uses convertJTSGeometry to pick the subclass from the JTS type; the
 * tests show it rejects a GEOMETRYCOLLECTION.
 */
class GeometryUDT extends GeohikerUDT[Geometry](classOf[Geometry], GeohikerSerializerUtil.convertJTSGeometry)

class PointUDT extends GeohikerUDT[Point](classOf[Point], g => Point(g))

class LineStringUDT extends GeohikerUDT[LineString](classOf[LineString], g => LineString(g))

class PolygonUDT extends GeohikerUDT[Polygon](classOf[Polygon], g => Polygon(g))

/**
 * The multi types cast the read geometry to GeometryCollection, so their columns must hold WKB of
 * the matching multi geometry.
 */
class MultiPointUDT extends GeohikerUDT[MultiPoint](classOf[MultiPoint], g => MultiPoint(g.asInstanceOf[GeometryCollection]))

class MultiLineStringUDT extends GeohikerUDT[MultiLineString](classOf[MultiLineString], g => MultiLineString(g.asInstanceOf[GeometryCollection]))

class MultiPolygonUDT extends GeohikerUDT[MultiPolygon](classOf[MultiPolygon], g => MultiPolygon(g.asInstanceOf[GeometryCollection]))
