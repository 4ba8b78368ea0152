package io.cyteno.geohiker.spark

import org.apache.spark.sql.SparkSession

/**
 * The one local session of the tests, started as the runner starts it.
 */
object SparkTestSession {
  lazy val spark: SparkSession = GeohikerSqlRunner.session()

  def rows(statement: String): List[org.apache.spark.sql.Row] = spark.sql(statement).collect().toList
}
