/*
 * Parses a SQL string with Spark's parser and, for tables whose catalog provider is phoenix, jdbc
 * or parquet, does the work directly against the external store before Spark plans anything.
 * parseWithPreProcess parses once and preprocessPlan sends the statement to a handler chosen by
 * its statement type. Each handler looks the table up in the shared session catalog and reads its
 * provider. It then either performs the change and returns a placeholder plan parsed from a
 * PreprocessUtil query, or returns the original statement for Spark to run. Parquet tables are
 * first converted to Delta in place, so that Delta runs their DELETE, UPDATE and MERGE.
 */
package io.cyteno.geohiker.spark.sql.util

import io.delta.tables.DeltaTable
import io.cyteno.geohiker.exception.UnsupportedDataSourceException
import io.cyteno.geohiker.spark.sql.datasource.jdbc.JDBCManager
import io.cyteno.geohiker.spark.sql.util.phoenix.PhoenixJdbcUtils
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{NoSuchTableException, UnresolvedRelation}
import org.apache.spark.sql.catalyst.catalog.SessionCatalog
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.{Row, SaveMode, SparkSession}
import org.apache.spark.sql.types.StructType

class GeohikerQueryProcessor (
                              private[this] val spark: SparkSession,
                              private[this] val parser: ParserInterface,
                              private[this] val sql: String
                            ) extends Logging {

  /**
   * Shared by every handler for existence checks, metadata lookups, schema changes and cache
   * refreshes.
   */
  val catalog: SessionCatalog = spark.sessionState.catalog

  /**
   *  Parse Input Query and process sql for non-native datasource.
   *
   */
  def parseWithPreProcess(): LogicalPlan = {
    // Parse errors are raised here, outside the try, so they reach the caller.
    val plan = parser.parsePlan(sql)
    // Any Throwable from a handler, including NoSuchTableException, MatchError or an
    // unsupported-provider exception, is swallowed and the plain parsed plan is returned; changes
    // already made on the external store stay in place.
    try { preprocessPlan(plan) } catch {
      case _ :Throwable => plan
    }
  }

  /**
   * Statement types not listed here pass through unchanged.
   */
  private def preprocessPlan(plan : LogicalPlan): LogicalPlan = plan match {
    case delete: DeleteFromTable => manipulateDataFromTable(Left(delete))
    case create: CreateTableStatement => createTable(create)
    case update: UpdateTable => manipulateDataFromTable(Right(update))
    case drop: DropTableStatement => dropTable(drop)
    case drop: AlterTableDropColumnsStatement => dropColumnFromTable(drop)
    case insert: InsertIntoStatement => insertData(insert)
    case alter: AlterTableAddColumnsStatement => addColumn(alter)
    case merge: MergeIntoTable => mergeIntoTable(merge) //Merge Into Operation
    case other => other
  }

  /**
   * Drop Table Operation for Non-native datasource
   *
   */
  private def dropTable(droptable : DropTableStatement): LogicalPlan = {
    // A one-part name is left for the catalog to resolve against the current database, and two
    // parts become database and table, e.g. Seq("db","t") gives TableIdentifier("t", Some("db"));
    // any other size throws MatchError.
    val tbIdentifier = droptable.tableName.size match {
      case 1 => TableIdentifier(droptable.tableName.head)
      case 2 => TableIdentifier(droptable.tableName.last, Some(droptable.tableName.head))
    }

    if (catalog.tableExists(tbIdentifier)) {
      val meta = catalog.getTableMetadata(tbIdentifier)
      // Throws if the table has no provider.
      val provider = meta.provider.get
      logInfo(s"table name is ${tbIdentifier.table}")
      // The comparison is exact and case-sensitive; returning droptable lets Spark also remove its
      // own catalog entry.
      if (provider.equals("phoenix")) {
        PhoenixJdbcUtils.dropPhoenixTable(tbIdentifier.table, meta)
      }
      droptable

    }else{
      throw new NoSuchTableException(s"Table ${tbIdentifier.identifier} does not exist.")
    }
  }

  /**
   * Drop Columns Operation for Non-native datasource
   *
   */
  private def dropColumnFromTable(drop: AlterTableDropColumnsStatement): LogicalPlan = {
    val tbIdentifier = drop.tableName.size match {
      case 1 => TableIdentifier(drop.tableName.head)
      case 2 => TableIdentifier(drop.tableName.last, Some(drop.tableName.head))
    }
    // The name parts of every listed column are matched, without regard to case.
    val dropColumns = drop.columnsToDrop.flatten

    if (catalog.tableExists(tbIdentifier)){
      // alter catalog schema (Drop Column)
      val meta = catalog.getTableMetadata(tbIdentifier)
      // Matching ignores case, so dropping "Age" removes a field named "age"; names absent from
      // the schema are ignored.
      val newSchema = StructType(meta.dataSchema.filterNot(sf =>
        dropColumns.exists(_.toLowerCase.equals(sf.name.toLowerCase))))
      // SessionCatalog.alterTableDataSchema refuses to drop columns, so the external catalog takes
      // the new schema.
      catalog.externalCatalog.alterTableDataSchema(meta.database, meta.identifier.table, newSchema)
      catalog.refreshTable(tbIdentifier)
      // The schema is already changed at this point, so a placeholder statement replaces the
      // original.
      parser.parsePlan(PreprocessUtil.FAKE_DROP_COLUMN_QUERY)

    }else{
      throw new NoSuchTableException(s"Table ${tbIdentifier.identifier} does not exist.")
    }
  }

  /**
   * Throws ClassCastException unless the plan is an UnresolvedRelation. With several parts the
   * first is the database and the second the table, and later parts are ignored: Seq("a","b","c")
   * gives table b in database a.
   */
  private def getTableIdentifier(plan: LogicalPlan): TableIdentifier = {
    val table = plan.asInstanceOf[UnresolvedRelation]
    if (table.multipartIdentifier.size > 1)
      TableIdentifier(table.multipartIdentifier(1), Some(table.multipartIdentifier.head))
    else
      TableIdentifier(table.tableName, Some(catalog.getCurrentDatabase))
  }

  /**
   * Delete Or Update Operation for Non-native datasource
   *
   */
  private def manipulateDataFromTable(plans: Either[DeleteFromTable, UpdateTable]): LogicalPlan = {
    // The placeholder query is picked to match the statement kind.
    val (tableIdentifier, fakeQuery, plan) = plans match {
      case Left(delete) => (getTableIdentifier(delete.table), PreprocessUtil.FAKE_DELETE_QUERY, delete)
      case Right(update) =>
        (getTableIdentifier(update.table), PreprocessUtil.FAKE_UPDATE_QUERY, update)
    }

    val meta = catalog.getTableMetadata(tableIdentifier)
    val provider = meta.provider.get
    val properties = meta.storage.properties

    val isManipulated  = provider.toLowerCase match {
      case "delta" => {false}
      case "jdbc" => {
        // The raw SQL is sent to the RDBMS unchanged, so the Spark table name must equal the
        // dbtable option after trimming and lowercasing; Spark table "Orders" with dbtable "
        // orders " passes.
        if (!tableIdentifier.table.toLowerCase.trim.equals(properties("dbtable").toLowerCase.trim)) {
          throw new Exception(
            s"Spark Table ${ tableIdentifier.table.toLowerCase.trim } name must be same with table name ${
              properties("dbtable")
                .toLowerCase.trim
            } of target RDBMS")
        }
        JDBCManager.executeQuery(properties, sql)
        true
      }
      case "phoenix" => {
        plans match {
          case Left(delete) =>
            PhoenixJdbcUtils.deleteHbaseTable(sql, delete, meta)
          case Right(update) =>
            PhoenixJdbcUtils.updateHbaseTable(spark, update, meta, tableIdentifier.table)
        }
        true
      }
      // After conversion the original plan is returned so Delta runs it; the refresh in finally
      // clears cached metadata even if conversion fails.
      case "parquet" => {
        try {
          DeltaTable.convertToDelta(spark, tableIdentifier.unquotedString)
        }finally {
          spark.sessionState.catalog.refreshTable(tableIdentifier)
        }
        false
      }
      case _ =>
        throw new Exception(s"Not supported datasource ${provider}. Delete Or Update Operation only support jdbc, hbase, parquet data source")
    }

    // True only for jdbc and phoenix, whose rows were already changed.
    if (isManipulated) parser.parsePlan(fakeQuery) else plan
  }

  /**
   * Merge Into Operation for Non-native datasource
   *
   */
  private def mergeIntoTable(mergeInto: MergeIntoTable) : LogicalPlan = {
    // Takes the first UnresolvedRelation in the target subtree; head throws if there is none.
    val tableIdentifier = mergeInto.targetTable.collect {
      case relation: UnresolvedRelation => getTableIdentifier(relation)
    }.head
    val fakeQuery = PreprocessUtil.FAKE_MERGE_INTO_QUERY
    val meta = catalog.getTableMetadata(tableIdentifier)
    val provider = meta.provider.get

    val isManipulated  = provider.toLowerCase() match {
      case "delta" => {false}
      case "phoenix" => {
        val (matched, notMatched) = (mergeInto.matchedActions, mergeInto.notMatchedActions)
        // Exactly one WHEN MATCHED action, which must be an update, and one WHEN NOT MATCHED
        // action, which must be an insert, are accepted; node names are compared.
        if (!matched.size.equals(1) ||
          !notMatched.size.equals(1) ||
          !matched.head.nodeName.equals("UpdateAction") ||
          !notMatched.head.nodeName.equals("InsertAction")) {
          logError("Multiple Merge Operation Not Supported yet")
          throw new Exception("Multiple Merge Operation Not Supported yet")
        } else {
          PhoenixJdbcUtils.upsertHbaseTable(spark, meta, mergeInto)
        }
        // Returns the placeholder straight away, so for delta and parquet the original merge
        // reaches Delta.
        return parser.parsePlan(fakeQuery)
      }
      case "parquet" => {
        try {
          DeltaTable.convertToDelta(spark, tableIdentifier.unquotedString)
        }finally {
          spark.sessionState.catalog.refreshTable(tableIdentifier)
        }
        false
      }
      case _ =>
        throw new Exception(s"Not supported datasource ${provider}. MERGE INTO Operation only support DELTA data source")
    }
    if (isManipulated) parser.parsePlan(fakeQuery) else mergeInto
  }

  /**
   * Insert Operation for Non-native datasource
   *
   */
  private def insertData(insert : InsertIntoStatement) : LogicalPlan = {
    val tableIdentifier = getTableIdentifier(insert.table)
    val meta = catalog.getTableMetadata(tableIdentifier)
    val provider = meta.provider.get
    // Exact, case-sensitive comparison; other providers keep the original insert.
    if (provider.equals("phoenix")) {
      // The returned flag picks the success or the failure placeholder.
      val insertSucceed = PhoenixJdbcUtils.insertIntoHbaseTable(sql, spark, insert, tableIdentifier)
      if (insertSucceed){
        parser.parsePlan(PreprocessUtil.FAKE_INSERT_QUERY)
      }else{
        parser.parsePlan(PreprocessUtil.FAKE_INSERT_FAILED_QUERY)
      }
    }else{
      insert
    }
  }

  /**
   * Create Table DDL for Non-native datasource
   *
   */
  private def createTable(create : CreateTableStatement) : LogicalPlan = {
    // A missing provider becomes the empty string and falls through to the pass-through case.
    val provider = create.provider.getOrElse("").toLowerCase
    provider match {
      case "hbase" => {
        throw new UnsupportedDataSourceException(
          s"""
       |hbase Datasource is not supported because of DELETE, UPDATE query issues.
       |Please use Phoenix Datasource instead
       |""".stripMargin)

      }
      case "phoenix" => {
        PhoenixJdbcUtils.createHbaseTable(spark, create)

        // Only the last name part is kept, so the database is dropped from the generated
        // statement.
        val tableName = if (create.tableName.size > 1) create.tableName.last else create.tableName.head
        // Removes the JDBC prefix, e.g. "jdbc:phoenix:zk1:2181" becomes "zk1:2181".
        val zkUrl = create.options("url").replace("jdbc:phoenix:", "")
        val createQuery =
          // The url and primary options are required; a missing key throws NoSuchElementException.
          s"""create table ${tableName} using phoenix options(table '${tableName}', zkUrl '${zkUrl}', primary '${create.options("primary")}')"""

        parser.parsePlan(createQuery)
      }
      case "jdbc" =>  {
        // empty data used to create the table on the RDBMS
        val emptyDF = spark.createDataFrame(
          spark.sparkContext.emptyRDD[Row],
          create.tableSchema
        )

        val properties = create.options
        // Appending an empty frame creates the table on the RDBMS without writing rows; returning
        // create then registers it in Spark. Options url, dbtable, user and password must be
        // present.
        emptyDF.write.format("jdbc")
          .mode(SaveMode.Append)
          .option("url", properties("url"))
          .option("dbtable", properties("dbtable"))
          .option("user", properties("user"))
          .option("password", properties("password"))
          .save()
        create
      }
      case other => create
    }
  }

  /** *
   * Add Column for Non-native datasource
   *
   */
  private def addColumn(alter: AlterTableAddColumnsStatement) : LogicalPlan = {
    val tbIdentifier = alter.tableName.size match {
      case 1 => TableIdentifier(alter.tableName.head)
      case 2 => TableIdentifier(alter.tableName.last, Some(alter.tableName.head))
    }
    val meta = catalog.getTableMetadata(tbIdentifier)
    val provider = meta.provider.get

    if (provider.equals("phoenix")) {
      // alter HBase Schema(Add Column)
      val newSchema = PhoenixJdbcUtils.alterHbaseTable(alter, tbIdentifier.table, meta)
      catalog.alterTableDataSchema(tbIdentifier, newSchema)
      catalog.refreshTable(tbIdentifier)
      parser.parsePlan(PreprocessUtil.FAKE_ADD_COLUMN_QUERY)

    } else {
      alter
    }
  }
}
