/*
 * Holds multi-line strings on the driver and hands them to Spark as an RDD through the SpatialRDD
 * contract. The companion accepts either a list with a partition count or a single value.
 */
package io.cyteno.geohiker.spark.geometry

import io.cyteno.geohiker.core.geometry.MultiLineString
import org.apache.spark.rdd.RDD
import org.apache.spark.SparkContext

class MultiLineStringRDD(sc:SparkContext,
                         val multiLineStrings: List[MultiLineString],
                         numSlices: Int) extends SpatialRDD[MultiLineString]{

  /**
   * Builds a fresh RDD on every call instead of keeping one.
   */
  def spatialRDD: RDD[MultiLineString] = {
    sc.parallelize(multiLineStrings, numSlices)
  }
}

object MultiLineStringRDD {
  def apply(sc:SparkContext,
            multiLineStrings: List[MultiLineString],
            numSlices: Int): MultiLineStringRDD = {
    new MultiLineStringRDD(sc, multiLineStrings, numSlices)
  }

  def apply(sc:SparkContext, multiLineString:MultiLineString) :MultiLineStringRDD = {
    apply(sc, multiLineString::Nil, 1)
  }
}
