package io.cyteno.geohiker.spark.sql.util.phoenix

import io.cyteno.geohiker.spark.sql.datasource.jdbc.JDBCManager
import io.cyteno.geohiker.spark.sql.util.phoenix.PhoenixQueryUtils.{generateAlterTablePhoenixSQL, generateDeletePhoenixSQL, generatePhoenixCreateTableQuery, generateUpsertOnDuplicateIgnorePhoenixSQL, generateUpsertPhoenixSQL}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.plans.logical.{AlterTableAddColumnsStatement, CreateTableStatement, DeleteFromTable, InsertIntoStatement, MergeIntoTable, UpdateTable}
import org.apache.spark.sql.types.{DecimalType, StructType}

object PhoenixJdbcUtils extends Logging {
  /**
    * Executes the UPSERT Statement in phoenix database
    *
    * @param spark       : Spark Session
    * @param meta        : Hive Metadata information
    * @param mergeInto   : MergeInto LogicalPlan
    */
  def upsertHbaseTable(spark: SparkSession,
                       meta: CatalogTable,
                       mergeInto: MergeIntoTable): Unit = {

    val sql = generateUpsertPhoenixSQL(spark, mergeInto, getPhoenixPK(meta), meta.identifier.table)
    execute(getPhoenixProperties(meta), sql)
  }

  /**
    * Executes DROP Statement in phoenix database
    *
    * @param tableName   : TableName in Spark Catalog
    * @param meta        : Hive Metadata information
    */
  def dropPhoenixTable(tableName: String,
                       meta: CatalogTable): Unit = {

    execute(getPhoenixProperties(meta), s"DROP TABLE $tableName")
  }

  /**
    * Alters table by adding new columns to existing phoenix table
    *
    * @param alter        : LogicalPlan
    * @param tableName    : Spark Catalog tableName
    * @param meta         : Hive Metadata information
    * @return             : StructType  new Schema after adding columns to HBaseTable
    */
  def alterHbaseTable(alter: AlterTableAddColumnsStatement,
                      tableName: String,
                      meta: CatalogTable): StructType = {

    val columnsToAdd = alter.columnsToAdd
    val sql = generateAlterTablePhoenixSQL(columnsToAdd, tableName)
    execute(getPhoenixProperties(meta), sql)

    // The returned schema gains the new columns once the ALTER succeeded; a failure is thrown by
    // execute.
    var newSchema = meta.schema

    columnsToAdd.foreach(x => {
      // Only the first part of a column name is used, uppercased.
      val name = x.name.head.toUpperCase()
      val dataTypeString = x.dataType match {
        // For example, DecimalType(10,2) becomes "DECIMAL(10,2)".
        case t: DecimalType => s"DECIMAL(${t.precision},${t.scale})"
        case _ => x.dataType.sql
      }

      newSchema = newSchema.add(name, dataTypeString)
    })

    newSchema
  }

  /**
    * Executes DELETE Statement in phoenix database
    *
    * @param sql      : Actual query submitted by the user
    * @param delete   : LogicalPlan
    * @param meta     : Hive Metadata information
    */
  def deleteHbaseTable(sql: String,
                       delete: DeleteFromTable,
                       meta: CatalogTable): Unit = {

    execute(getPhoenixProperties(meta), generateDeletePhoenixSQL(sql, delete, meta))
  }

  /**
    * Executes UPDATE Statement by translating it to UPSERT query
    *
    * @param spark      : Spark Session
    * @param query      : LogicalPlan
    * @param meta       : Hive Metadata information
    * @param tableName  : TableName in Spark Catalog
    */
  def updateHbaseTable(spark: SparkSession,
                       query: UpdateTable,
                       meta: CatalogTable,
                       tableName: String): Unit = {

    val pkCols = getPhoenixPK(meta)
    // The trailing space lets the WHERE clause be appended directly.
    val sb = new StringBuilder(s"SELECT ${pkCols.mkString(",")} FROM $tableName ")

    if(query.condition.nonEmpty){
      // Backticks are stripped from the condition text, so `a` = 1 becomes a = 1.
      sb.append(s"WHERE ${query.condition.get.sql.replaceAll("`","")}")
    }

    val pkDF = spark.sql(sb.toString())
    val pkSchema = pkDF.schema.fields
    // Collects every matching key row onto the driver and sends one UPSERT per row. An empty
    // result sends nothing.
    pkDF.collect.foreach(pkData => {
      val upsertQuery = generateUpsertPhoenixSQL(spark, query,
        pkCols, tableName, pkData.toSeq, pkSchema)
      execute(getPhoenixProperties(meta), upsertQuery)
    })
  }

  def insertIntoHbaseTable(sql: String,
                           spark: SparkSession,
                           insert: InsertIntoStatement,
                           tableIdentifier: TableIdentifier): Boolean = {

    val upsertQuery = generateUpsertOnDuplicateIgnorePhoenixSQL(sql, spark, insert, tableIdentifier)
    execute(getPhoenixProperties(spark, tableIdentifier), upsertQuery)
    // True once execute returns; a failed statement is thrown by execute.
    true
  }

  def createHbaseTable(spark: SparkSession,
                       create: CreateTableStatement): Unit = {

    // A missing "url" option throws NoSuchElementException.
    val dbInfo = Map(
      "url" -> create.options("url"),
      "user" -> "",
      "password" -> "",
      "driver" -> "org.apache.phoenix.jdbc.PhoenixDriver"
    )

    val createQuery = generatePhoenixCreateTableQuery(spark, create)
    execute(dbInfo, createQuery)
  }

  private def execute(phoenixProperties: Map[String, String], sql: String): Unit = {
    /**
      * TODO: Handle Exceptions appropriately
      */
    try {
      logInfo(s"Submitting query '$sql' to Phoenix Server")
      JDBCManager.executeQuery(phoenixProperties, sql)
    }
    catch {
      // The exception is logged and rethrown, so the caller fails when Phoenix rejects the
      // statement.
      case e: Exception =>
        logError(s"Phoenix SQL Execution Error: Query=$sql, Error=$e")
        throw e
    }
  }

  def getPhoenixPK(meta: CatalogTable): Array[String] = {
    // Keeps the part of the "primary" property before the first "->", drops spaces and lowercases
    // it, e.g. "ID, Ts->x" gives Array("id", "ts"). A missing "primary" property throws
    // NoSuchElementException.
    meta.storage.properties("primary").split("->").head.replace(" ", "").toLowerCase().split(",")
  }

  def getPhoenixProperties(spark: SparkSession,
                           tableIdentifier: TableIdentifier): Map[String, String] = {
    val meta = spark.sessionState.catalog.getTableMetadata(tableIdentifier)
    getPhoenixProperties(meta)
  }

  def getPhoenixProperties(meta: CatalogTable): Map[String, String] = {
    val properties = meta.storage.properties
    // For example, a zkUrl of "zk1:2181" gives "jdbc:phoenix:zk1:2181". A missing "zkUrl" property
    // throws NoSuchElementException.
    val url = s"jdbc:phoenix:${properties("zkUrl")}"
    Map(
      "url" -> url,
      "driver" -> "org.apache.phoenix.jdbc.PhoenixDriver",
      "user" -> "",
      "password" -> ""
    )
  }
}
