package io.cyteno.geohiker.spark

import org.apache.spark.sql.SparkSession

/**
 * The one local session of the tests, started as the runner starts it.
 */
object SparkTestSession {
  lazy val spark: SparkSession = GeohikerSqlRunner.session()

  def rows(statement: String): List[org.apache.spark.sql.Row] = spark.sql(statement).collect().toList

  /** The one-value answer of a statement, such as 'Delete Succeed'. */
  def answer(statement: String): String = rows(statement).head.getString(0)

  def refused(statement: String): Unit =
    try { rows(statement); org.junit.Assert.fail(statement) } catch { case _: Exception => }
}
