/*
 * Wraps a driver-side list of line strings as a SpatialRDD split into numSlices partitions. The
 * companion builds one from a list or from a single line string.
 */
package io.cyteno.geohiker.spark.geometry

import io.cyteno.geohiker.core.geometry.LineString
import org.apache.spark.rdd.RDD
import org.apache.spark.SparkContext

class LineStringRDD(sc:SparkContext,
                    val lineStrings: List[LineString],
                    numSlices: Int) extends SpatialRDD[LineString]{

  def spatialRDD: RDD[LineString] = {
    sc.parallelize(lineStrings, numSlices)
  }
}

object LineStringRDD {
  def apply(sc:SparkContext,
            lineStrings: List[LineString],
            numSlices: Int): LineStringRDD = {
    new LineStringRDD(sc, lineStrings, numSlices)
  }

  def apply(sc:SparkContext, lineString:LineString) :LineStringRDD = {
    // A single line string becomes a one-element list in one partition.
    apply(sc, lineString::Nil, 1)
  }
}
