package io.cyteno.geohiker.core.geometry

import org.locationtech.jts.geom.{ GeometryFactory, Point => JTSPoint }

/**
 * What WktReader returns for a tag it does not know: an empty geometry of no type.
 */
case class NullGeometry(srid: Int = 0)
  extends JTSPoint(null, new GeometryFactory()) with Geometry {

  def geometryType: GeometryType = null
  def asText: String = NullGeometry.toString
  def is3D: Boolean = false
  def isMeasured: Boolean = false
}
