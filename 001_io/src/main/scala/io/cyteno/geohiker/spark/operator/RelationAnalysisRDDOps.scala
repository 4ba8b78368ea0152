/*
 * Adds implicit Spark operations that relate every geometry of one spatial RDD to every geometry
 * of another as DE-9IM intersection matrices, then map those matrices to per-pair boolean
 * predicates. Call relate first; each predicate then keeps one result per matrix, in matrix order.
 */
package io.cyteno.geohiker.spark.operator

import io.cyteno.geohiker.core.geometry.{ Geometry, IntersectionMatrix }
import io.cyteno.geohiker.core.operator.RelationAnalysisOps
import io.cyteno.geohiker.spark.geometry.SpatialRDD
import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

object RelationAnalysisRDDOps {

  implicit class RelationAnalysis[A <: Geometry](geometry: SpatialRDD[A]) {
    def relate[B <: Geometry: ClassTag](other: SpatialRDD[B]): RDD[IntersectionMatrix] = {
      val geoRDD   = geometry.spatialRDD
      val otherRDD = other.spatialRDD

      // Every element is paired with every element of the other RDD, so 3 and 4 geometries yield
      // 12 pairs and 12 matrices.
      val group = geoRDD.cartesian(otherRDD)

      // The left geometry comes from this RDD and the right from other, so each matrix is oriented
      // this-to-other.
      group.map(geos => RelationAnalysisOps(geos._1).relate(geos._2))
    }
  }

  implicit class DE9IMOperations(imRDD: RDD[IntersectionMatrix]) {

    def isIntersects: RDD[Boolean] = {
      imRDD.map(im => im.isIntersects)
    }

    def isContains: RDD[Boolean] = {
      imRDD.map(im => im.isContains)
    }

    /**
     * DimA and DimB are passed unchanged to the matrix's own predicate for every element.
     */
    def isCrosses(DimA: Int, DimB: Int): RDD[Boolean] = {
      imRDD.map(im => im.isCrosses(DimA, DimB))
    }

    def isEquals(DimA: Int, DimB: Int): RDD[Boolean] = {
      imRDD.map(im => im.isEquals(DimA, DimB))
    }

    def isOverlaps(DimA: Int, DimB: Int): RDD[Boolean] = {
      imRDD.map(im => im.isOverlaps(DimA, DimB))
    }

    def isTouches(DimA: Int, DimB: Int): RDD[Boolean] = {
      imRDD.map(im => im.isTouches(DimA, DimB))
    }

    def isDisjoint: RDD[Boolean] = {
      imRDD.map(im => im.isDisjoint)
    }

  }

}
