/*
 * Wraps a driver-side list of mixed geometries as a SpatialRDD. The companion's three-argument
 * apply returns a builder. A second call on that builder supplies m and srid, or the implicit
 * conversion fills in their defaults.
 */
package io.cyteno.geohiker.spark.geometry

import io.cyteno.geohiker.core.geometry.Geometry
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import scala.language.implicitConversions

class GeometryCollectionRDD(sc: SparkContext, val geometries: List[Geometry], val numSlices: Int = 1,
                            val m: Option[Any] = None, val srid: Int = 0) extends SpatialRDD[Geometry] {
  /**
   * Parallelizes the list again on every call, so repeated calls give separate RDDs.
   */
  def geometryRDD: RDD[Geometry] = {
    sc.parallelize(geometries, numSlices)
  }

  def spatialRDD: RDD[Geometry] = geometryRDD

  def numGeometries: Int = geometries.size

  /**
   * Reads the local list rather than the RDD, so a lookup walks the list. An n outside 0 until
   * numGeometries throws IndexOutOfBoundsException.
   */
  def geometryN(n: Int): Geometry = geometries(n)
}

object GeometryCollectionRDD {
  class Apply(sc: SparkContext, geometries: List[Geometry], numSlices: Int = 1){
    def apply(m: Option[Any] = None, srid: Int = 0) = {
      new GeometryCollectionRDD(sc, geometries, numSlices, m, srid)
    }
  }

  /**
   * GeometryCollectionRDD(sc, gs, 4) can stand where a GeometryCollectionRDD is expected, and then
   * gets m = None and srid = 0.
   */
  implicit def applyToCall(a: Apply) = a.apply()

  def apply(sc: SparkContext, geometries: List[Geometry], numSlices: Int) = {
    new Apply(sc, geometries, numSlices)
  }
}
