/*
 * Exposes pairwise spatial predicates and measures as Spark SQL functions. Each private function
 * value wraps its first argument in SpatialOps and applies the relation to the second, and
 * registerFunction binds them on a session under lower-case SQL names.
 */
package org.apache.spark.sql

import io.cyteno.geohiker.core.geometry.Geometry
import io.cyteno.geohiker.core.operator.SpatialOps

object SQLSpatialFunctions extends Serializable {

  private def ST_Intersect: (Geometry, Geometry) => Boolean = (a, b) => SpatialOps(a).intersect(b)

  private def ST_Contains: (Geometry, Geometry) => Boolean = (a, b) => SpatialOps(a).contains(b)

  private def ST_Within: (Geometry, Geometry) => Boolean = (a, b) => SpatialOps(a).within(b)

  private def ST_Crosses: (Geometry, Geometry) => Boolean = (a, b) => SpatialOps(a).crosses(b)

  private def ST_Equals: (Geometry, Geometry) => Boolean = (a, b) => SpatialOps(a).equals(b)

  private def ST_Overlaps: (Geometry, Geometry) => Boolean = (a, b) => SpatialOps(a).overlaps(b)

  private def ST_Touches: (Geometry, Geometry) => Boolean = (a, b) => SpatialOps(a).touches(b)

  private def ST_Disjoint: (Geometry, Geometry) => Boolean = (a, b) => SpatialOps(a).disjoint(b)

  /**
   * The DE-9IM matrix as its nine-character string.
   */
  private def ST_Relate: (Geometry, Geometry) => String = (a, b) => SpatialOps(a).relate(b).toString

  /**
   * For example, the tests measure (7, 8) against the square from 0 to 4 as 5.0: the nearest point
   * is the corner (4, 4), and sqrt(3² + 4²) = 5.
   */
  private def ST_Distance: (Geometry, Geometry) => Double = (a, b) => SpatialOps(a).distance(b)

  /**
   * spark.udf.register infers each function's argument and result types from its Scala signature,
   * so the geometry arguments take their user-defined column type.
   */
  private[sql] def registerFunction(spark: SparkSession): Unit = {
    // Registering a name the session already has replaces the earlier function, so repeated calls
    // leave one function per name.
    spark.udf.register("st_intersect", ST_Intersect)
    spark.udf.register("st_contains", ST_Contains)
    spark.udf.register("st_within", ST_Within)
    spark.udf.register("st_crosses", ST_Crosses)
    spark.udf.register("st_equals", ST_Equals)
    spark.udf.register("st_overlaps", ST_Overlaps)
    spark.udf.register("st_touches", ST_Touches)
    spark.udf.register("st_disjoint", ST_Disjoint)
    spark.udf.register("st_relate", ST_Relate)
    spark.udf.register("st_distance", ST_Distance)
  }
}
