package io.cyteno.geohiker.core.geometry

import org.locationtech.jts.{ geom => jts }
import org.locationtech.jts.geom.GeometryFactory

class PointZ (
  override val x: Double,
  override val y: Double,
  val z: Double,
  override val m: Option[Double] = None,
  override val srid: Int = 0,
  override val f: GeometryFactory = new GeometryFactory()
) extends Point(x, y, m, srid, f) {

  override def dimension: Int = 3
  override def geometryType: GeometryType = ST_POINTZ
  override def asText: String = ???
  override def is3D: Boolean = true
  override def toString(): String = asText
}

object PointZ extends Serializable {
  def apply(x: Double, y: Double, z: Double, m: Option[Double] = None, srid: Int = 0)(implicit f: GeometryFactory = new GeometryFactory()): PointZ =
    new PointZ(x, y, z, m, srid, f)

  def apply(geom: jts.Geometry): PointZ = {
    val c = geom.asInstanceOf[jts.Point].getCoordinate
    PointZ(c.getX, c.getY, c.getZ, None, geom.getSRID)(geom.getFactory)
  }
}
