/*
 * Serializable wrapper that exposes a driver-side list of multi-points as an RDD. The companion
 * offers a list form and a single-value form.
 */
package io.cyteno.geohiker.spark.geometry

import io.cyteno.geohiker.core.geometry.{MultiPoint}
import org.apache.spark.rdd.RDD
import org.apache.spark.SparkContext

class MultiPointRDD(sc: SparkContext,
                    val multiPoints: List[MultiPoint],
                    numSlices: Int) extends SpatialRDD[MultiPoint] with Serializable {

  def spatialRDD: RDD[MultiPoint] = {
    sc.parallelize(multiPoints, numSlices)
  }
}

object MultiPointRDD extends Serializable {
  def apply(sc: SparkContext,
            multiPoints: List[MultiPoint],
            numSlices: Int): MultiPointRDD = {
    new MultiPointRDD(sc, multiPoints, numSlices)
  }

  def apply(sc: SparkContext, multiPoint: MultiPoint): MultiPointRDD = {
    // Wraps the single value in a one-element list and uses one partition.
    apply(sc, multiPoint :: Nil, 1)
  }
}
