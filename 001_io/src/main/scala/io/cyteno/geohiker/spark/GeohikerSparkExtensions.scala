/*
 * Hooks Geohiker into Spark's session extensions, wrapping the SQL parser in QueryPreProcessor and
 * calling GeohikerSqlSupport.init from a check-rule builder.
 */
package io.cyteno.geohiker.spark

import io.cyteno.geohiker.spark.sql.extensions.QueryPreProcessor
import org.apache.spark.sql._
import org.apache.spark.sql.catalyst.parser.ParserInterface

class GeohikerSparkExtensions extends (SparkSessionExtensions => Unit) {
  override def apply(extensions: SparkSessionExtensions): Unit = {
    // Spark passes in the parser built so far, and QueryPreProcessor receives it together with the
    // session.
    extensions.injectParser { (session: SparkSession, parser: ParserInterface) =>
      new QueryPreProcessor(session, parser)
    }
    extensions.injectCheckRule { (session: SparkSession) =>
      GeohikerSqlSupport.init(session)
      // no plan checks; the rule only initializes SQL support for the session
      (logicalPlan) => {}
    }
  }
}
