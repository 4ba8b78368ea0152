/*
 * Wraps one geometry and answers how it relates to a second one: each named predicate passes a
 * Relation constant to a new RelationAnalysisOps for the wrapped geometry, while distance and
 * validity go to DistanceOps and ValidOps.
 */
package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry.{Geometry, IntersectionMatrix}

class SpatialOps(geomA: Geometry) {

  def intersect(geomB: Geometry): Boolean = {
    RelationAnalysisOps(this.geomA).relate(geomB, Relation.INTERSECTS)
  }

  def contains(geomB: Geometry): Boolean = {
    RelationAnalysisOps(this.geomA).relate(geomB, Relation.CONTAINS)
  }

  def within(geomB: Geometry): Boolean = {
    RelationAnalysisOps(this.geomA).relate(geomB, Relation.WITHIN)
  }

  def crosses(geomB: Geometry): Boolean = {
    RelationAnalysisOps(this.geomA).relate(geomB, Relation.CROSSES)
  }

  /**
   * Takes a Geometry rather than Any, so this overloads equals instead of overriding it; a call
   * whose argument is typed as Any still uses the default equality.
   */
  def equals(geomB: Geometry): Boolean = {
    RelationAnalysisOps(this.geomA).relate(geomB, Relation.EQUALS)
  }

  def overlaps(geomB: Geometry): Boolean = {
    RelationAnalysisOps(this.geomA).relate(geomB, Relation.OVERLAPS)
  }

  def touches(geomB: Geometry): Boolean = {
    RelationAnalysisOps(this.geomA).relate(geomB, Relation.TOUCHES)
  }

  def disjoint(geomB: Geometry): Boolean = {
    RelationAnalysisOps(this.geomA).relate(geomB, Relation.DISJOINT)
  }

  def relate(geomB: Geometry): IntersectionMatrix = {
    RelationAnalysisOps(this.geomA).relate(geomB)
  }

  /**
   * Builds an IntersectionMatrix from the pattern string and compares it by == with the computed
   * matrix.
   */
  def relate(geometryB: Geometry, pattern: String): Boolean = {
    this.relate(geometryB) == IntersectionMatrix.apply(pattern)
  }

  def distance(geometryB: Geometry): Double = {
    DistanceOps.distance(this.geomA, geometryB)
  }

  def isValid: Boolean = {
    ValidOps.apply(this.geomA)
  }
}

object SpatialOps {
  def apply(geom: Geometry): SpatialOps = new SpatialOps(geom)
}
