/*
 * Serializable SpatialRDD over a driver-side list of multi-polygons, parallelized into numSlices
 * partitions whenever spatialRDD is read.
 */
package io.cyteno.geohiker.spark.geometry

import io.cyteno.geohiker.core.geometry.MultiPolygon
import org.apache.spark.rdd.RDD
import org.apache.spark.SparkContext

class MultiPolygonRDD(sc:SparkContext,
                      val multiPolygons : List[MultiPolygon],
                      numSlices: Int) extends SpatialRDD[MultiPolygon] with Serializable {
  def spatialRDD: RDD[MultiPolygon] = {
    sc.parallelize(multiPolygons, numSlices)
  }
}

object MultiPolygonRDD extends Serializable {
  /**
   * For example, three multi-polygons with numSlices 2 give an RDD of two partitions once
   * spatialRDD is called.
   */
  def apply(sc:SparkContext,
            multiPolygons: List[MultiPolygon],
            numSlices: Int): MultiPolygonRDD = {
    new MultiPolygonRDD(sc, multiPolygons, numSlices)
  }

  def apply(sc:SparkContext, multiPolygon: MultiPolygon) :MultiPolygonRDD = {
    apply(sc, multiPolygon::Nil, 1)
  }
}
