package io.cyteno.geohiker.spark.sql.util.phoenix

import org.apache.spark.sql.catalyst.analysis.Resolver

object PhoenixSchemaUtils {

  /**
   * Throws when two of the names are the same under the resolver (case-insensitive by default).
   */
  def checkColumnNameDuplication(columnNames: Seq[String], colType: String, resolver: Resolver): Unit = {
    val duplicates = columnNames.combinations(2).collect { case Seq(a, b) if resolver(a, b) => a }.toSeq.distinct
    if (duplicates.nonEmpty) {
      throw new IllegalArgumentException(s"Found duplicate column(s) $colType: ${duplicates.mkString(", ")}")
    }
  }
}
