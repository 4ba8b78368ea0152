/*
 * Defines a Spark UDF that turns a JTS geometry column into its well-known text string by calling
 * toText on each value.
 */
package org.apache.spark.sql.udf

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import org.locationtech.jts.geom.Geometry

object GeoHikerUDFRegistrator {

  val geomToString: UserDefinedFunction = udf{(geom: Geometry) => geom.toText}
}
