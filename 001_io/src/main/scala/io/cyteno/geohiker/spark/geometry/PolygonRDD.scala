/*
 * Serializable SpatialRDD over a driver-side list of polygons. The companion builds it from a list
 * and a partition count, or from one polygon.
 */
package io.cyteno.geohiker.spark.geometry

import io.cyteno.geohiker.core.geometry.Polygon
import org.apache.spark.rdd.RDD
import org.apache.spark.SparkContext

class PolygonRDD(sc:SparkContext,
                 val polygons: List[Polygon],
                 numSlices: Int) extends SpatialRDD[Polygon] with Serializable {

  def spatialRDD: RDD[Polygon] ={
    // An empty list still yields an RDD, one that has no elements.
    sc.parallelize(polygons, numSlices)
  }
}

object PolygonRDD extends Serializable {
  def apply(sc:SparkContext,
            polygons: List[Polygon],
            numSlices: Int): PolygonRDD = {
    new PolygonRDD(sc, polygons, numSlices)
  }

  def apply(sc:SparkContext, polygon:Polygon) :PolygonRDD = {
    apply(sc, polygon::Nil, 1)
  }
}
