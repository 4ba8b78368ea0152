/*
 * Turns Spark SQL statements, given as parsed or analysed plans, into Phoenix SQL text for CREATE
 * TABLE, DELETE, UPSERT and ALTER TABLE. Column types come from getJdbcType, and every value
 * placed in the generated text goes through convertDataToPhoenixSQL, which renders it as a Phoenix
 * literal. Several generators run Spark queries to get their values: the INSERT … SELECT path, the
 * update path with unresolved values, and the merge path's row count. They therefore need a live
 * session in which the named tables can be queried. The object keeps no state between calls.
 */
package io.cyteno.geohiker.spark.sql.util.phoenix

import java.sql.{Date, Timestamp}

import org.apache.spark.internal.Logging
import org.apache.spark.sql
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.expressions.{Expression, Literal}
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser
import org.apache.spark.sql.catalyst.plans.logical.{Assignment, CreateTableStatement, DeleteFromTable, InsertIntoStatement, LocalRelation, LogicalPlan, MergeIntoTable, Project, QualifiedColType, SubqueryAlias, UpdateTable}
import org.apache.spark.sql.catalyst.util.{CaseInsensitiveMap, GenericArrayData}
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.jdbc.JdbcType
import org.apache.spark.sql.types._

import scala.collection.mutable

object PhoenixQueryUtils extends Logging {

  /**
   * Builds a Phoenix CREATE TABLE statement; the primary key is taken from the "primary" table option.
   */
  def generatePhoenixCreateTableQuery(spark: sql.SparkSession, create: CreateTableStatement): String = {

    val schema = create.tableSchema
    val strSchema = schemaStringForConstraintPK(spark, schema, create.options("primary"))
    // A multi-part name keeps only its last part, so Seq("db", "t") gives "t".
    val tableName = if (create.tableName.size > 1) create.tableName.last else create.tableName.head
    s"create table $tableName ($strSchema)"
  }

  def generateDeletePhoenixSQL(sql: String, delete: DeleteFromTable, meta: CatalogTable): String = {

    // descends until an expression has exactly one child that references a column
    def returnFinalExpr(expr: Expression): Seq[Expression] = {
      // For "a = 1 AND b = 2", And has two children that reference columns, so the search goes
      // down into them. Each EqualTo has one such child, so both comparisons are returned.
      if (expr.children.count(e => !e.references.isEmpty) == 1) Seq(expr)
      else expr.children.flatMap(returnFinalExpr)
    }

    if (delete.condition.isEmpty) {
      sql
    } else {
      val condition = delete.condition.get
      val exprs = returnFinalExpr(condition)

      // Keys are the first token of each field's DDL, lowercased, so they can match the lowercased
      // SQL of the column side of a comparison.
      val schemaMap = meta.schema.map { x =>
        val columnName = x.toDDL.toLowerCase.split(" ").head
        columnName -> x.dataType
      }.toMap
      var conditionSql = condition.sql
      for (expression <- exprs) {
        // Expressions with one field are kept unchanged, and more than two fields is rejected.
        // Only binary comparisons are looked at, with the column assumed to be the first child and
        // the value the last.
        if (expression.productArity == 1) {
        } else if (expression.productArity > 2) {
          throw new RuntimeException(s"${expression.sql} WHERE clause is not supported yet")
        } else {
          val (col1, data1) = (expression.children.head.sql.toLowerCase(), expression.children.last.sql)
          if (schemaMap.keySet contains col1) {
            schemaMap(col1) match {
              case _: TimestampType => {
                // Only timestamp comparisons are rewritten: the value's SQL text is replaced by
                // its Phoenix form, first within the comparison and then within the whole
                // condition string.
                val newExpression = expression.sql.replace(data1, convertDataToPhoenixSQL(data1, schemaMap(col1)))
                conditionSql = conditionSql.replace(expression.sql, newExpression)
              }
              case _ =>
            }
          } else {
            throw new RuntimeException(s"$col1 column in WHERE clause does not exists in table " +
              s"${meta.identifier.table}. Existing column is: ${schemaMap.keySet.mkString(", ")}")
          }
        }
      }
      // Backticks are stripped from the entire condition, not just from column names.
      s"DELETE FROM ${meta.identifier.table} WHERE ${removeColumnQuote(conditionSql)}"
    }
  }

  def generateUpsertOnDuplicateIgnorePhoenixSQL(sql: String,
    spark: SparkSession,
    insert: InsertIntoStatement,
    tableIdentifier: TableIdentifier): String = {

    val tableName = tableIdentifier.table
    val meta: CatalogTable = spark.sessionState.catalog.getTableMetadata(tableIdentifier)
    val schema: StructType = meta.schema
    val newData: Seq[Seq[String]] = if (sql.toLowerCase().contains("select")) {
      // The text before the table name's first occurrence as a whole word is taken as the INSERT
      // prefix. For "INSERT INTO t SELECT * FROM s", the remainder is " SELECT * FROM s".
      val insertPart = sql.split(s"\\b${java.util.regex.Pattern.quote(tableName)}\\b")(0)
      // Removing the prefix and the table name leaves only the SELECT, which is run in Spark, and
      // its rows are collected on the driver.
      val selectQuery = sql.replace(s"$insertPart$tableName", "")
      val data: Array[Row] = spark.sql(selectQuery).collect()
      // Values are paired with the table schema by position. zip silently drops any values beyond
      // the schema's length.
      data.map(x => x.toSeq.zip(schema).map(r => convertDataToPhoenixSQL(r._1, r._2.dataType)).toSeq)
    } else {
      // For VALUES inserts, analysis turns the rows into a LocalRelation. head throws if the plan
      // holds none.
      val logicalPlan: LogicalPlan = spark.sessionState.analyzer.execute(insert)
      val localRelation: LocalRelation = logicalPlan.collect { case l: LocalRelation => l }.head
      localRelation.data.map( internalRow =>
        internalRow.toSeq(schema).zip(schema).map{ case (d, s) => convertDataToPhoenixSQL(d, s.dataType) }
      )
    }

    // Rows [1,'a'] and [2,'b'] become "1,'a'),(2,'b'", which the surrounding parentheses turn into
    // (1,'a'),(2,'b').
    val insertDataString = newData.map(x => x.mkString(",")).mkString("),(")

    s"UPSERT INTO $tableName values ($insertDataString) on duplicate key ignore"
  }

  def generateAlterTablePhoenixSQL(columnsToAdd: Seq[QualifiedColType], tableName: String): String = {
    val structType = columnsToAdd.map(x => {
      // Only the first part of each column name is used.
      val jdbcTypeString = getJdbcType(x.dataType).databaseTypeDefinition
      s"${x.name.head} $jdbcTypeString"
    }).mkString(",")
    s"ALTER TABLE $tableName ADD $structType"
  }

  private def generateUpsertPhoenixSQL(tableName: String,
    colString: String,
    valueString: String): String = {
    s"UPSERT INTO $tableName ($colString) VALUES ($valueString)"
  }

  private def convertUnresolvedExprToPhoenixSQL(spark: SparkSession,
    unResolvedValueSeq: Seq[Expression],
    rowFilter: String): Map[Expression, String] = {
    // A single SELECT evaluates every unresolved expression together on the row that rowFilter
    // picks, so the one result row lines up column by column with unResolvedValueSeq.
    val unResolvedDf: DataFrame = spark.sql("SELECT " + unResolvedValueSeq.map(_.sql).mkString(",") + rowFilter)
    // The results are paired with the expressions by position. If the filter matches no row the
    // map is empty, and the later lookup of an unresolved value throws. If it matches several
    // rows, only the first row's values are paired.
    unResolvedValueSeq.zip(unResolvedDf.collect().flatMap(row => row.toSeq zip unResolvedDf.schema map {
      case (d, v) => convertDataToPhoenixSQL(d, v.dataType)
    })).toMap
  }

  def generateUpsertPhoenixSQL(spark: SparkSession,
    query: UpdateTable,
    pkCols: Array[String],
    tableName: String,
    pkData: Seq[Any],
    pkSchema: Array[StructField]): String = {

    // Assignment keys are lowercased with backticks removed. pkCols are compared exactly as given,
    // so they must already be lowercase to match.
    val updateCols: Seq[String] = query.assignments.map(x => removeColumnQuote(x.key.sql).toLowerCase)
    if (pkCols.intersect(updateCols).nonEmpty) {
      logError("Phoenix SQL Error: Primary Key Cannot Be Updated")
      throw new Exception("Phoenix SQL Error: Primary Key Cannot Be Updated")
    }
    val updateValueSeq: Seq[Expression] = query.assignments.map(_.value)
    val unResolvedValueSeq: Seq[Expression] = updateValueSeq.filter(x => x.resolved == false)

    val updateValue: Seq[String] = if (unResolvedValueSeq.nonEmpty) {
      val phoenixCompatibleData: Map[Expression, String] =
        // For pkCols ("id"), pkData (5) and IntegerType, the filter is " FROM t WHERE id = 5".
        convertUnresolvedExprToPhoenixSQL(spark, unResolvedValueSeq, s" FROM $tableName WHERE " + pkCols.zip(pkData)
          .zip(pkSchema).map { case ((c, d), s) => s"$c = ${Literal.create(d, s.dataType).sql}" }.mkString(" AND "))

      updateValueSeq.map { expr =>
        // Values kept in assignment order, so they line up with updateCols.
        if (expr.resolved) valueSql(expr)
        else phoenixCompatibleData(expr)
      }
    } else {

      /**
       * Handle Decimal Data Type Case
       */
      updateValueSeq.map(valueSql)
    }

    val updateValueString = updateValue.mkString(",")
    val pkValueString = pkData.zip(pkSchema).map{ case (d, s) =>
      convertDataToPhoenixSQL(d, s.dataType) }.mkString(",")

    // Key columns come first, then the updated columns, with values in the same order, e.g.
    // "UPSERT INTO t (id,name) VALUES (5,'x')".
    generateUpsertPhoenixSQL(tableName,
      pkCols.mkString(",") + "," + updateCols.mkString(","),
      pkValueString + "," + updateValueString
    )
  }

  def generateUpsertPhoenixSQL(spark: SparkSession,
    mergeInto: MergeIntoTable,
    pkCols: Array[String],
    tableName: String
    ): String = {

    // The source must analyse to an aliased Project. Its expressions are evaluated with no input
    // row, so only values that need no input row can be read from it.
    val executedSourceTable: SubqueryAlias = spark.sessionState.analyzer
      .execute(mergeInto.sourceTable)
      .asInstanceOf[SubqueryAlias]
    val insertKV: Seq[(String, String)] = executedSourceTable
      .child
      .asInstanceOf[Project]
      .projectList
      .map { x =>
        val value = x.eval(null)
        (x.name.toLowerCase, convertDataToPhoenixSQL(value, x.dataType))
      }

    val sourceAlias = mergeInto.sourceTable.asInstanceOf[SubqueryAlias].alias
    val insertKVMap = insertKV.toMap
    // Only the first WHEN MATCHED action is used. Each assigned value, once the source alias is
    // removed, must name a source column, because its literal is looked up in insertKVMap and a
    // missing name throws.
    var updateKV: Seq[(String, String)] = mergeInto.matchedActions.head.children
      .map{ x =>
        val assignment = x.asInstanceOf[Assignment]
        val (k, v) = (assignment.key.sql, assignment.value.sql.replace(sourceAlias + ".", ""))
        (removeColumnQuote(k).toLowerCase, insertKVMap(removeColumnQuote(v).toLowerCase))
      }

    // if pkCols does not exist in set clause, get it from insert clause
    pkCols.filter( pk => !updateKV.map(_._1).contains(pk) )
      .foreach(pk => updateKV = updateKV :+ (pk, insertKVMap(pk)))

    val targetAlias = mergeInto.targetTable.asInstanceOf[SubqueryAlias].alias
    // The target alias is stripped, and each source column reference is then replaced by its
    // literal value. For example, with source id = 5, "t.id = s.id" becomes "id = 5", a condition
    // Spark can run against the target table.
    var condition = mergeInto.mergeCondition.sql.replace(targetAlias + ".", "")
    mergeInto.mergeCondition.references
      .map(_.sql)
      .filter(_.contains(sourceAlias)) // assuming source table always using alias to reference column
      .toList
      .distinct
      .foreach(x => condition = condition.replace(x, insertKVMap(removeColumnQuote(x)
        .replace(sourceAlias + ".", "")
        .toLowerCase)))

    // No matching row means every source column is written. Otherwise the SET values plus the key
    // columns are written. Both cases produce an UPSERT.
    val cnt: Long = spark.sql(s"SELECT * FROM $tableName WHERE $condition").count()
    val (cols, values) = cnt match {
      case 0 => insertKV.unzip
      case _ => updateKV.unzip
    }

    generateUpsertPhoenixSQL(tableName, cols.mkString(","), values.mkString(","))
  }

  /**
   * Builds the column definitions of a Phoenix CREATE TABLE statement.
   *
   * If pk contains "->", it is read as "col1,col2 -> name = type": the listed columns are declared
   * NOT NULL and an extra column of the given name and type carries a PRIMARY KEY constraint over them.
   * Otherwise pk names the single column that is declared as the primary key.
   */
  private def schemaStringForConstraintPK(spark: sql.SparkSession,
    schema: StructType,
    pk: String,
    createTableColumnTypes: Option[String] = None): String = {

    val sb = new StringBuilder()
    // With no column-type override given, every column's type comes from getJdbcType.
    val userSpecifiedColTypesMap = createTableColumnTypes
      .map(parseUserSpecifiedCreateTableColumnTypes(spark, schema, _))
      .getOrElse(Map.empty[String, String])

    // "a, b -> k = int" loses its spaces at the next line and splits into "a,b" and "k=int", which
    // give constraint column k of type INTEGER over A and B.
    if (pk.contains("->")) {
      // Global Primary Key
      val constraintPkOption = pk.replace(" ", "").split("->")

      val constraintPkNameTypeList = constraintPkOption(1).split("=")
      val constraintPkName = constraintPkNameTypeList(0)
      val constraintPkType: String = {
        val userDefinedType = CatalystSqlParser.parseDataType(constraintPkNameTypeList(1))
        getJdbcType(userDefinedType).databaseTypeDefinition
      }
      val pkListString: String = constraintPkOption(0).toUpperCase
      val pkList = pkListString.split(",")

      schema.fields.foreach { field =>
        // Field names and key names are both uppercased, so key membership here ignores case.
        val name = field.name.toUpperCase
        val typ: String = userSpecifiedColTypesMap
          .getOrElse(field.name, getJdbcType(field.dataType).databaseTypeDefinition)
        // Key columns and non-nullable fields get NOT NULL. Other nullable fields get no modifier.
        val nullable = if (field.nullable) {
          if (!pkList.contains(name)) ""
          else "NOT NULL"
        } else "NOT NULL"
        sb.append(s", $name $typ $nullable")
      }

      // The key constraint is written once, after all the fields.
      sb.append(s", $constraintPkName $constraintPkType CONSTRAINT PK PRIMARY KEY ($pkListString)")

    } else {
      // Local Primary Key
      schema.fields.foreach { field =>
        val name = field.name
        val typ: String = userSpecifiedColTypesMap
          .getOrElse(field.name, getJdbcType(field.dataType).databaseTypeDefinition)
        val nullable = if (field.nullable) {
          // Here the key name must equal the field name exactly, including case.
          if (pk != name) ""
          else "NOT NULL"
        } else "NOT NULL"
        val primaryKey = if (pk != name) "" else "PRIMARY KEY"
        sb.append(s", $name $typ $nullable $primaryKey")
      }
    }

    // Each entry starts with ", ", so the first two characters are dropped. An empty result stays
    // "".
    if (sb.length < 2) "" else sb.substring(2)
  }

  private def parseUserSpecifiedCreateTableColumnTypes(spark: sql.SparkSession,
    schema: StructType,
    createTableColumnTypes: String): Map[String, String] = {
    def typeName(f: StructField): String = {
      // char/varchar gets translated to string type. Real data type specified by the user
      // is available in the field metadata as HIVE_TYPE_STRING
      if (f.metadata.contains(HIVE_TYPE_STRING)) {
        f.metadata.getString(HIVE_TYPE_STRING)
      } else {
        f.dataType.catalogString
      }
    }

    // The option text is parsed as a table schema, for example "a VARCHAR(10), b INT".
    val userSchema = CatalystSqlParser.parseTableSchema(createTableColumnTypes)
    val nameEquality = spark.sessionState.conf.resolver

    // checks duplicate columns in the user specified column types.
    PhoenixSchemaUtils.checkColumnNameDuplication(userSchema.map(_.name),
      "in the createTableColumnTypes option value", nameEquality)

    // looks up the user specified columns in the contextual dataframe.
    userSchema.fieldNames.foreach { col =>
      schema.find(f => nameEquality(f.name, col)).getOrElse {}
    }

    val userSchemaMap = userSchema.fields.map(f => f.name -> typeName(f)).toMap
    val isCaseSensitive = spark.sessionState.conf.caseSensitiveAnalysis
    // Without case-sensitive analysis, lookups by field name ignore case.
    if (isCaseSensitive) userSchemaMap else CaseInsensitiveMap(userSchemaMap)
  }

  def getJdbcType(dt: DataType): JdbcType = {
    dt match {
      // Phoenix-specific mappings are tried first. The array cases match only arrays whose
      // elements may be null, and every other type falls through to Spark's common JDBC types.
      case StringType => JdbcType("VARCHAR(255)", java.sql.Types.VARCHAR)
      case DoubleType => JdbcType("DOUBLE", java.sql.Types.DOUBLE)
      case FloatType => JdbcType("FLOAT", java.sql.Types.FLOAT)
      case ShortType => JdbcType("SMALLINT", java.sql.Types.SMALLINT)
      case ByteType => JdbcType("TINYINT", java.sql.Types.TINYINT)
      case BooleanType => JdbcType("BOOLEAN", java.sql.Types.BIT)
      case BinaryType => JdbcType("VARBINARY", java.sql.Types.BLOB)
      case ArrayType(StringType, true) => JdbcType("VARCHAR ARRAY", java.sql.Types.ARRAY)
      case ArrayType(IntegerType, true) => JdbcType("INTEGER[]", java.sql.Types.ARRAY)
      case ArrayType(DoubleType, true) => JdbcType("DOUBLE[]", java.sql.Types.ARRAY)
      case ArrayType(BooleanType, true) => JdbcType("BOOLEAN ARRAY", java.sql.Types.ARRAY)
      case ArrayType(TimestampType, true) => JdbcType("TIMESTAMP ARRAY", java.sql.Types.ARRAY)
      // A type with no mapping throws IllegalArgumentException instead of returning a default.
      case _ => JdbcUtils.getCommonJDBCType(dt)
        .getOrElse(throw new IllegalArgumentException(s"Can't get JDBC type for ${dt.catalogString}"))
    }
  }

  private def convertBytesToHex(bytes: Array[Byte]): String = {
    val sb = new StringBuilder
    for (b <- bytes) {
      // Each byte becomes two lowercase hex digits, negative bytes included, so bytes (-1, 10)
      // give "ff0a".
      sb.append(String.format("%02x", Byte.box(b)))
    }
    sb.toString
  }

  private def removeColumnQuote(str: String): String = str.replace("`", "")

  // Spark renders decimal literals with a BD suffix, which is stripped from them alone.
  private def valueSql(expr: Expression): String = expr match {
    // A decimal literal shown as 1.50BD becomes 1.50.
    case Literal(_, _: DecimalType) => expr.sql.stripSuffix("BD")
    case _ => expr.sql
  }

  private def convertDataToPhoenixSQL(data: Any,
    dataType: DataType): String = {
    // null data yields a null reference rather than text. mkString and string interpolation print
    // it as null.
    if (data == null) {
      null
    } else {
      dataType match {
        // Single quotes are doubled, so O'Brien becomes 'O''Brien'.
        case StringType => s"'${data.toString.replace("'", "''")}'"
        case BinaryType =>
          val hex: String = convertBytesToHex(data.asInstanceOf[Array[Byte]])
          s"cast(decode('$hex', 'hex') as binary)"
        case TimestampType => data match {
          case _: Timestamp => s"TO_TIMESTAMP('${data.toString}')"
          // A Long is taken as microseconds and divided by 1000 before the cast.
          case _: Long => s"CAST (${data.toString.toLong/1000} AS TIMESTAMP)"
          case text: String => s"""TO_TIMESTAMP('${text.replaceAll("'", "")}')"""
          // Other values are read as microseconds and turned into milliseconds for
          // java.sql.Timestamp. For example, 1000000 gives 1970-01-01 00:00:01.0 in a UTC JVM.
          case _ => s"TO_TIMESTAMP('${new Timestamp(data.toString.toLong / 1000).toString}')"
        }
        case DateType => data match {
          case _: Date => s"TO_DATE('${data.toString}')"
          // Spark keeps dates internally as days since the epoch, e.g. 18262 days becomes 2020-01-01
          // whatever the JVM's time zone.
          case _ => s"TO_DATE('${java.time.LocalDate.ofEpochDay(data.toString.toLong)}')"
        }
        case t: ArrayType => {
          data match {
            // Empty arrays give null, just as null data does. Otherwise each element is converted
            // with the array's element type, recursively for nested arrays.
            case d: GenericArrayData =>
              if (d.array.isEmpty) {
                null
              } else {
                s"ARRAY[${d.array.map(convertDataToPhoenixSQL(_, t.elementType)).mkString(",")}]" }
            case d: mutable.WrappedArray[Any] =>
              if (d.array.isEmpty) {
                null
              } else {
                s"ARRAY[${d.array.map(convertDataToPhoenixSQL(_, t.elementType)).mkString(",")}]"
              }
            case _ => throw new Exception(s"Check Timestamp Data !")
          }

        }
        // Numbers and any other types use toString unchanged, without quoting.
        case _ => s"${data.toString}"
      }
    }
  }

}
