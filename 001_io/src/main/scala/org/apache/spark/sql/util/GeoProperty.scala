/*
 * Pairs a GeoJSON geometry with an arbitrary id for Jackson, exposing the geometry under the JSON
 * name "value"; the companion's apply builds an instance from the geometry alone.
 */
package org.apache.spark.sql.util

import com.fasterxml.jackson.annotation.{JsonInclude, JsonProperty, JsonPropertyOrder}
import com.fasterxml.jackson.annotation.JsonInclude.Include
import org.wololo.geojson.{GeoJSON, Geometry}

@JsonPropertyOrder(Array("type", "value"))
class GeoProperty(@JsonInclude(value = Include.NON_EMPTY) @JsonProperty("id") id: Any, @JsonProperty("value") geometry: Geometry) extends GeoJSON {

  def getId: Any = id

  def getGeometry: Geometry = this.geometry

}

object GeoProperty {
  /**
   * Passes null as the id, so getId returns null for instances built this way.
   */
  def apply(@JsonProperty("value") geometry: Geometry): GeoProperty = new GeoProperty(null, geometry)

}
