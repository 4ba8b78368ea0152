/*
 * Extends JTS geometry as a serializable base that adds type, SRID, WKT and dimension-flag
 * queries.
 */
package io.cyteno.geohiker.core.geometry

import org.locationtech.jts.{ geom => jts }

trait Geometry extends jts.Geometry with Serializable {
  def geometryType: GeometryType
  def srid: Int
  def asText: String
  def isEmpty(): Boolean
  def is3D: Boolean
  def isMeasured: Boolean
}
