/*
 * Converts arrays of strings into arrays of ints, doubles, booleans or timestamps, either as SQL
 * functions registered by name on a session or as UDF values for column expressions. Each
 * converter returns an empty sequence for an empty or null input array, and lets parse errors
 * propagate.
 */
package org.apache.spark.sql.udf

import java.sql.Timestamp

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

object TypeUDF {

  /**
   * Must run on a session before SQL text can call the ST_ARRAY* names.
   */
  def register(spark: SparkSession): Unit = {
    spark.udf.register("ST_ARRAYINT", (strings: Seq[String]) => arrayInt(strings))
    spark.udf.register("ST_ARRAYTIMESTAMP", (strings: Seq[String]) => arrayTimeStamp(strings))
    spark.udf.register("ST_ARRAYDOUBLE", (strings: Seq[String]) => arrayDouble(strings))
    spark.udf.register("ST_ARRAYBOOLEAN", (strings: Seq[String]) => arrayBoolean(strings))
  }

  def arrayDouble(strings: Seq[String]): Seq[Double] = {
    try {
      // For example, Seq("1.5", "2") gives Seq(1.5, 2.0); a non-numeric string throws
      // NumberFormatException, which is not caught.
      if (strings.nonEmpty) strings.map(_.toDouble) else Seq.empty
    }
    catch {
      // A null array makes nonEmpty throw, so the result becomes empty rather than null.
      case e: NullPointerException => Seq.empty
    }
  }

  def arrayInt(strings: Seq[String]): Seq[Int] = {
    try {
      if (strings.nonEmpty) strings.map(_.toInt) else Seq.empty
    }
    catch {
      case e: NullPointerException => Seq.empty
    }
  }

  def arrayBoolean(strings: Seq[String]): Seq[Boolean] = {
    try {
      // Accepts "true" or "false" in any case; any other string throws IllegalArgumentException.
      if (strings.nonEmpty) strings.map(_.toBoolean) else Seq.empty
    }
    catch {
      case e: NullPointerException => Seq.empty
    }
  }

  def arrayTimeStamp(strings: Seq[String]): Seq[Timestamp] = {
    try {
      // Timestamp.valueOf requires the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
      // IllegalArgumentException otherwise.
      if (strings.nonEmpty) strings.map(str => Timestamp.valueOf(str)) else Seq.empty
    }
    catch {
      case e: NullPointerException => Seq.empty
    }
  }

  /**
   * Each call builds a new UDF that wraps the matching converter.
   */
  def ST_ArrayDouble: UserDefinedFunction = udf((strings: Seq[String]) => arrayDouble(strings))
  def ST_ArrayInt: UserDefinedFunction = udf((strings: Seq[String]) => arrayInt(strings))
  def ST_ArrayBoolean: UserDefinedFunction = udf((strings: Seq[String]) => arrayBoolean(strings))
  def ST_ArrayTimeStamp: UserDefinedFunction = udf((strings: Seq[String]) => arrayTimeStamp(strings))
}
