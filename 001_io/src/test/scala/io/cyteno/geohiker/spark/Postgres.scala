package io.cyteno.geohiker.spark

import java.sql.DriverManager

/**
 * The PostgreSQL server of the tests, from GEOHIKER_PG_URL, GEOHIKER_PG_USER and
 * GEOHIKER_PG_PASSWORD (.ci/postgres starts it with the defaults).
 */
object Postgres {
  val url: String = sys.env.getOrElse("GEOHIKER_PG_URL", "jdbc:postgresql://localhost:5432/geohiker")
  val user: String = sys.env.getOrElse("GEOHIKER_PG_USER", "geohiker")
  val password: String = sys.env.getOrElse("GEOHIKER_PG_PASSWORD", "geohiker")

  def options(table: String): String =
    s"OPTIONS (url '$url', dbtable '$table', user '$user', password '$password', driver 'org.postgresql.Driver')"

  /** Runs one statement in PostgreSQL itself and gives the rows of its result, if any. */
  def run(sql: String, params: Any*): List[List[Any]] = {
    val conn = DriverManager.getConnection(url, user, password)
    try {
      val stmt = conn.prepareStatement(sql)
      params.zipWithIndex.foreach { case (p, i) => stmt.setObject(i + 1, p) }
      if (!stmt.execute()) Nil
      else {
        val rs = stmt.getResultSet
        val width = rs.getMetaData.getColumnCount
        Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to width).map(r.getObject).toList).toList
      }
    } finally conn.close()
  }
}
