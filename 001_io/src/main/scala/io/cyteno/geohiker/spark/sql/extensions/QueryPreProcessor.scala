/*
 * Wraps a Spark SQL parser so that whole statements are parsed through GeohikerQueryProcessor,
 * which preprocesses the text before planning. Every other parse request goes straight to the
 * wrapped delegate, so only parsePlan behaves differently from it.
 */
package io.cyteno.geohiker.spark.sql.extensions

import io.cyteno.geohiker.spark.sql.util.GeohikerQueryProcessor
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.types.{ DataType, StructType }
import org.apache.spark.sql.{ SparkSession, catalyst }
/**
 * delegate is public and is also handed to the processor, so both routes end in the same
 * underlying parser.
 */
class QueryPreProcessor(session: SparkSession, val delegate: ParserInterface) extends ParserInterface {

  override def parsePlan(sqlText: String): LogicalPlan = {
    // A new processor is built per statement from the session, delegate and raw text, so no parse
    // state is shared between calls.
    new GeohikerQueryProcessor(session, delegate, sqlText).parseWithPreProcess()
  }

  /**
   * Expressions, identifiers, schemas and data types skip preprocessing and are parsed exactly as
   * the delegate parses them.
   */
  override def parseExpression(sqlText: String): Expression =
    delegate.parseExpression(sqlText)

  override def parseTableIdentifier(sqlText: String): catalyst.TableIdentifier =
    delegate.parseTableIdentifier(sqlText)

  override def parseFunctionIdentifier(sqlText: String): FunctionIdentifier =
    delegate.parseFunctionIdentifier(sqlText)

  override def parseMultipartIdentifier(sqlText: String): Seq[String] =
    delegate.parseMultipartIdentifier(sqlText)

  override def parseTableSchema(sqlText: String): StructType =
    delegate.parseTableSchema(sqlText)

  override def parseDataType(sqlText: String): DataType =
    delegate.parseDataType(sqlText)

  override def parseRawDataType(sqlText: String): DataType = delegate.parseRawDataType(sqlText)
}
