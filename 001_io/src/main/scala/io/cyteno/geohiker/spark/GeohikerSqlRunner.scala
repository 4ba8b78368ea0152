package io.cyteno.geohiker.spark

import org.apache.spark.sql.{ Row, SparkSession }

import scala.io.Source

/**
 * Starts a local Spark session with the Geohiker extension and runs the SQL statements of the
 * file named on the command line (standard input without one), printing each result's rows with
 * tab-separated columns, as the spark-sql shell does.
 */
object GeohikerSqlRunner {

  def session(): SparkSession =
    SparkSession.builder()
      .master("local[*]")
      .appName("geohiker")
      .config("spark.sql.extensions", "io.delta.sql.DeltaSparkSessionExtension,io.cyteno.geohiker.spark.GeohikerSparkExtensions")
      .config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.host", "localhost")
      // The catalog lives in memory, so its managed tables' files go to a new folder each start.
      .config("spark.sql.warehouse.dir", java.nio.file.Files.createTempDirectory("geohiker-warehouse").toString)
      .getOrCreate()

  /**
   * Splits at each ';' outside quotes; lines starting with "--" are comments.
   */
  def statements(text: String): List[String] = {
    val body = text.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n")
    val (parts, last, _) = body.foldLeft((List.empty[String], new StringBuilder, Option.empty[Char])) {
      case ((done, current, None), ';') => (current.toString :: done, new StringBuilder, None)
      case ((done, current, None), c) if c == '\'' || c == '"' || c == '`' => (done, current += c, Some(c))
      case ((done, current, Some(q)), c) if c == q => (done, current += c, None)
      case ((done, current, quote), c) => (done, current += c, quote)
    }
    (last.toString :: parts).reverse.map(_.trim).filter(_.nonEmpty)
  }

  private def show(row: Row): String =
    row.toSeq.map {
      case null => "NULL"
      case seq: Seq[_] => seq.mkString("[", ",", "]")
      case value => value.toString
    }.mkString("\t")

  def main(args: Array[String]): Unit = {
    val source = if (args.nonEmpty) Source.fromFile(args(0)) else Source.stdin
    val text = try source.mkString finally source.close()
    val spark = session()
    try {
      statements(text).foreach { statement =>
        println(s"> $statement")
        spark.sql(statement).collect().foreach(row => println(show(row)))
      }
    } finally spark.stop()
  }
}
