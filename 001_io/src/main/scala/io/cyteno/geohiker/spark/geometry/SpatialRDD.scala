/*
 * Common contract under which each implementation supplies its geometries as a Spark RDD.
 */
package io.cyteno.geohiker.spark.geometry

import org.apache.spark.rdd.RDD

trait SpatialRDD[T]{
  def spatialRDD: RDD[T]
}
