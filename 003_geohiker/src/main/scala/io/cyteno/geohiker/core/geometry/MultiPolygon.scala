package io.cyteno.geohiker.core.geometry

import io.cyteno.geohiker.core.operator.PolygonUtility
import io.cyteno.geohiker.core.repr.WktWriter
import org.locationtech.jts.geom.{ GeometryCollection, GeometryFactory, MultiPolygon => JTSMultiPolygon }

class MultiPolygon (
  val polygons: List[Polygon],
  val srid: Int = 0,
  val f: GeometryFactory = new GeometryFactory()
)
extends JTSMultiPolygon(
  polygons.toArray[org.locationtech.jts.geom.Polygon],
  f
) with Geometry {

  def dimension: Int = 2
  def geometryType: GeometryType = ST_MULTIPOLYGON
  def asText: String = WktWriter.writeGeometry(this)
  /**
   * Decided by the first polygon alone; throws when polygons is empty.
   */
  def is3D: Boolean      = polygons.head.is3D
  def isMeasured: Boolean =
    if (!isEmpty) polygons.head.isMeasured
    else false
  def numGeometries: Int = polygons.size
  def geometryN(n: Int): Geometry = polygons(n)
  def area: Double = PolygonUtility().area(this)
  def centroid: Point = PolygonUtility().centroid(this)
  override def toString(): String = asText
}

object MultiPolygon extends Serializable {
  def apply(polygons: List[Polygon], srid: Int = 0): MultiPolygon =
    new MultiPolygon(polygons, srid)

  def apply(geom: GeometryCollection): MultiPolygon = {
    // Any collection that is not a JTS MultiPolygon fails this cast with ClassCastException.
    val mp = geom.asInstanceOf[org.locationtech.jts.geom.MultiPolygon]
    val polys =
      for (i <- 0 until geom.getNumGeometries)
        yield Polygon(mp.getGeometryN(i))
    new MultiPolygon(polys.toList, geom.getSRID, geom.getFactory)
  }
}
