/*
 * Serializable SpatialRDD over a driver-side list of points. Each spatialRDD call parallelizes the
 * list into numSlices partitions.
 */
package io.cyteno.geohiker.spark.geometry

import io.cyteno.geohiker.core.geometry.Point
import org.apache.spark.rdd.RDD
import org.apache.spark.SparkContext

class PointRDD(sc:SparkContext,
               val points:List[Point],
               numSlices: Int) extends SpatialRDD[Point] with Serializable {

  def spatialRDD :RDD[Point] = {
    sc.parallelize(points, numSlices)
  }
}

object PointRDD extends Serializable {
  def apply(sc:SparkContext,
            points: List[Point],
            numSlices: Int) : PointRDD = {
    new PointRDD(sc, points, numSlices)
  }

  def apply(sc:SparkContext, point:Point) :PointRDD = {
    // The single-point form uses a one-element list and one partition, so PointRDD(sc,
    // p).spatialRDD holds exactly one element.
    apply(sc, point::Nil, 1)
  }
}
