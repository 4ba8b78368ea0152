/*
 * PreProcessResult carries the SQL text to run after preprocessing. Each PreprocessUtil constant
 * is a SELECT yielding one row whose single column, named result, holds a status message, so it
 * can serve as that returnSQL.
 */
package io.cyteno.geohiker.spark.sql.util

case class PreProcessResult(returnSQL: String)

object PreprocessUtil {
  final val FAKE_DELETE_QUERY: String = "select 'Delete Succeed' as result"

  final val FAKE_UPDATE_QUERY: String = "select 'Update Succeed' as result"

  final val FAKE_DROP_COLUMN_QUERY: String = "select 'Drop Column Succeed' as result"

  final val PARSE_FAIL_QUERY: String = "select 'Fail to Parse SQL' as result"

  final val FAKE_INSERT_QUERY: String = "select 'Insert Succeed' as result"

  final val FAKE_INSERT_FAILED_QUERY: String = "select 'Insert Failed' as result"

  final val FAKE_ADD_COLUMN_QUERY: String = "select 'Add Column Succeed' as result"

  final val FAKE_MERGE_INTO_QUERY: String = "select 'Merge Into Succeed' as result"
}
