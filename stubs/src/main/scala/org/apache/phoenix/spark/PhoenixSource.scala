// Stand-in for the Phoenix Spark data source (Phoenix needs HBase and ZooKeeper, which cannot run
// here): "USING phoenix" tables with options table and zkUrl, read through Spark's own JDBC source
// with the stand-in driver. Rows are written by UPSERT statements, never through this source.
package org.apache.phoenix.spark

import java.sql.Types

import org.apache.phoenix.jdbc.PhoenixDriver
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{ Row, SQLContext }
import org.apache.spark.sql.execution.datasources.jdbc.JdbcRelationProvider
import org.apache.spark.sql.jdbc.{ JdbcDialect, JdbcDialects }
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._

class PhoenixSource extends RelationProvider with DataSourceRegister {
  override def shortName(): String = "phoenix"

  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    JdbcDialects.registerDialect(PhoenixDialect)
    val jdbc = new JdbcRelationProvider().createRelation(sqlContext, Map(
      "url" -> s"${PhoenixDriver.Prefix}${parameters("zkUrl")}",
      "dbtable" -> parameters("table"),
      "driver" -> classOf[PhoenixDriver].getName))
    new PhoenixRelation(jdbc.asInstanceOf[BaseRelation with PrunedFilteredScan])
  }
}

/** Reads through the JDBC relation but offers no insert. */
class PhoenixRelation(jdbc: BaseRelation with PrunedFilteredScan) extends BaseRelation with PrunedFilteredScan {
  override def sqlContext: SQLContext = jdbc.sqlContext
  override def schema: StructType = jdbc.schema
  override def needConversion: Boolean = jdbc.needConversion
  override def unhandledFilters(filters: Array[Filter]): Array[Filter] = jdbc.unhandledFilters(filters)
  override def buildScan(requiredColumns: Array[String], filters: Array[Filter]): RDD[Row] =
    jdbc.buildScan(requiredColumns, filters)
}

/** Maps ARRAY columns, which Spark's JDBC source does not know, by their element type's name. */
object PhoenixDialect extends JdbcDialect {
  override def canHandle(url: String): Boolean = url.startsWith(PhoenixDriver.Prefix)

  override def getCatalystType(sqlType: Int, typeName: String, size: Int, md: MetadataBuilder): Option[DataType] =
    if (sqlType != Types.ARRAY) None
    else typeName.toUpperCase.replace(" ARRAY", "").replaceAll("\\(.*\\)", "").trim match {
      case "INTEGER" => Some(ArrayType(IntegerType))
      case "BIGINT" => Some(ArrayType(LongType))
      case "DOUBLE" | "DOUBLE PRECISION" => Some(ArrayType(DoubleType))
      case "BOOLEAN" => Some(ArrayType(BooleanType))
      case "TIMESTAMP" => Some(ArrayType(TimestampType))
      case "CHARACTER VARYING" | "VARCHAR" => Some(ArrayType(StringType))
      case _ => None
    }
}
