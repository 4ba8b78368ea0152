// Stand-in for the Apache Phoenix JDBC driver (Phoenix needs HBase and ZooKeeper, which cannot run
// here). It accepts jdbc:phoenix:<zkUrl> URLs and hands the SQL on to an in-memory H2 database,
// one per zkUrl, rewriting only the Phoenix forms that H2 lacks.
package org.apache.phoenix.jdbc

import java.lang.reflect.{ InvocationHandler, InvocationTargetException, Method, Proxy }
import java.sql.{ Connection, Driver, DriverManager, DriverPropertyInfo, Statement }
import java.util.Properties
import java.util.logging.Logger

class PhoenixDriver extends Driver {
  import PhoenixDriver._

  // The first driver made (by DriverManager's service loading) starts the object, which registers one.
  Prefix

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith(Prefix)

  override def connect(url: String, info: Properties): Connection =
    if (!acceptsURL(url)) null
    else {
      val name = url.stripPrefix(Prefix).replaceAll("[^A-Za-z0-9]", "_")
      val h2 = new org.h2.Driver().connect(s"jdbc:h2:mem:phoenix_$name;DB_CLOSE_DELAY=-1", new Properties())
      wrap(classOf[Connection], h2)
    }

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty
  override def getMajorVersion: Int = 1
  override def getMinorVersion: Int = 0
  override def jdbcCompliant(): Boolean = false
  override def getParentLogger: Logger = Logger.getGlobal
}

object PhoenixDriver {
  val Prefix = "jdbc:phoenix:"

  val Registered = new PhoenixDriver
  DriverManager.registerDriver(Registered)

  private val SqlMethods = Set("execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch",
    "prepareStatement", "prepareCall", "nativeSQL")

  /**
   * A proxy of a Connection or Statement whose SQL-taking methods get the rewritten SQL; the
   * statements it creates are wrapped the same way.
   */
  private def wrap[T](iface: Class[T], target: AnyRef): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(iface), new InvocationHandler {
      override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
        val sqlCall = args != null && args.nonEmpty && args(0).isInstanceOf[String] && SqlMethods(method.getName)
        try {
          if (sqlCall && iface == classOf[Statement] && isIgnoreUpsert(args(0).toString)) {
            insertIgnore(target.asInstanceOf[Statement], args(0).toString)
          } else {
            if (sqlCall) args(0) = rewrite(args(0).toString)
            val result = method.invoke(target, args: _*)
            if (method.getName == "createStatement") wrap(classOf[Statement], result) else result
          }
        } catch { case e: InvocationTargetException => throw e.getCause }
      }
    }).asInstanceOf[T]

  private val IgnoreUpsert = "(?is)\\s*UPSERT\\s+INTO\\s+(.*?)\\s+on\\s+duplicate\\s+key\\s+ignore\\s*".r

  private def isIgnoreUpsert(sql: String): Boolean = IgnoreUpsert.pattern.matcher(sql).matches()

  /**
   * UPSERT ... ON DUPLICATE KEY IGNORE inserts only the rows whose key is new: H2's INSERT IGNORE
   * does that in its MySQL mode.
   */
  private def insertIgnore(statement: Statement, sql: String): java.lang.Boolean = {
    val IgnoreUpsert(rest) = sql
    statement.execute("SET MODE MySQL")
    try statement.execute(rewrite(s"INSERT IGNORE INTO $rest")) finally statement.execute("SET MODE REGULAR")
    java.lang.Boolean.FALSE
  }

  private val tableName = "(?is)\\s*create\\s+table\\s+(\\w+).*".r

  /** Rewrites the Phoenix forms that H2 lacks into H2's own. */
  def rewrite(sql: String): String = {
    val table = sql match {
      case tableName(name) => name.toUpperCase
      case _ => ""
    }
    val rules: List[(String, String)] = List(
      "(?i)^\\s*UPSERT\\s+INTO" -> "MERGE INTO",
      // H2 wants the table constraint after a comma, under a name no other table has
      "(?i)\\s+CONSTRAINT\\s+(\\w+)\\s+PRIMARY\\s+KEY" -> s", CONSTRAINT $$1_$table PRIMARY KEY",
      "(?i)(\\w+)\\[\\]" -> "$1 ARRAY",
      "(?i)TO_TIMESTAMP\\('([^']*)'\\)" -> "CAST('$1' AS TIMESTAMP)",
      "(?i)TO_DATE\\('([^']*)'\\)" -> "CAST('$1' AS DATE)",
      "(?i)cast\\s*\\(\\s*decode\\('([0-9a-fA-F]*)',\\s*'hex'\\)\\s+as\\s+binary\\s*\\)" -> "X'$1'",
      "(?i)^(\\s*ALTER\\s+TABLE\\s+\\w+\\s+ADD)\\s+(.*)$" -> "$1 ($2)"
    )
    val rewritten = rules.foldLeft(sql) { case (text, (pattern, replacement)) => text.replaceAll(pattern, replacement) }
    // Milliseconds since the epoch, as Phoenix casts them, become a timestamp literal.
    "(?i)CAST\\s*\\((-?\\d+)\\s+AS\\s+TIMESTAMP\\)".r.replaceAllIn(rewritten,
      m => s"TIMESTAMP '${new java.sql.Timestamp(m.group(1).toLong)}'")
  }
}
