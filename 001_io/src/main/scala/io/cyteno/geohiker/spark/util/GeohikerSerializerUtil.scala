/*
 * Converts a JTS geometry into the matching Geohiker geometry by matching its upper-cased type
 * name, casting multi-part shapes to GeometryCollection first.
 */
package io.cyteno.geohiker.spark.util

import io.cyteno.geohiker.core.geometry._
import org.locationtech.jts.geom.GeometryCollection

object GeohikerSerializerUtil extends Serializable {

  def convertJTSGeometry(geom: org.locationtech.jts.geom.Geometry): Geometry = {
    // Upper-casing makes the match case-insensitive: "Point" becomes "POINT" and yields a Point.
    geom.getGeometryType.toUpperCase() match {
      case "LINESTRING" => LineString(geom)
      case "LINESTRINGZ" => LineStringZ(geom)
      case "MULTILINESTRING" => MultiLineString(geom.asInstanceOf[GeometryCollection])
      case "POINT" => Point(geom)
      case "POINTZ" => PointZ(geom)
      case "MULTIPOINT" => MultiPoint(geom.asInstanceOf[GeometryCollection])
      case "POLYGON" => Polygon(geom)
      case "POLYGONZ" => PolygonZ(geom)
      case "MULTIPOLYGON" => MultiPolygon(geom.asInstanceOf[GeometryCollection])
      // Any other type, such as GeometryCollection or LinearRing, throws.
      case _ => throw new Exception(s"Geometry  type ${geom.getGeometryType} is not supported by Geohiker")
    }
  }
}
