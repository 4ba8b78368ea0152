/*
 * Runs one SQL statement over a fresh JDBC connection built from a property map. executeQuery gets
 * the connection from getConnection, executes the statement, commits only for the Phoenix driver,
 * and closes the statement and connection in finally blocks.
 */
package io.cyteno.geohiker.spark.sql.datasource.jdbc

import org.apache.spark.internal.Logging

import java.sql.{Connection, DriverManager, SQLException}

object JDBCManager extends Logging {
  val storageType = "jdbc"

  private def getConnection(properties: Map[String, String]): Connection = {
    // getOrElse evaluates the throw only when the key is absent; an empty map fails first on the
    // driver check.
    val driverClass = properties.getOrElse(
      "driver",
      throw new JdbcConnectionException("Driver class not found")
    )
    val url = properties.getOrElse("url", throw new JdbcConnectionException("URL not found"))
    val user = properties.getOrElse("user", throw new JdbcConnectionException("User not found"))
    val password =
      properties.getOrElse("password", throw new JdbcConnectionException("Password not found"))

    // logDebug takes its message by name, so the lookup inside runs only with debug logging on;
    // the forName below always loads the driver.
    try {
      // logs the location of the JAR that provides the driver class
      logDebug(s"JDBC driver JAR file: ${new java.net.URL(
        Class
          .forName(driverClass)
          .getResource(Class.forName(driverClass).getSimpleName + ".class")
          .getPath
          .split("!")(0)
      ).getPath}")
      Class.forName(driverClass)
    } catch {
      case e: NoSuchElementException =>
        throw new JdbcConnectionException("Required property is missing", e)
      case e: ClassNotFoundException =>
        throw new JdbcConnectionException("No Such Driver Found", e)
    }

    try {
      DriverManager.getConnection(url, user, password)
    } catch {
      case e: NoSuchElementException =>
        throw new JdbcConnectionException("Required property is missing", e)
      case e: SQLException =>
        throw new JdbcConnectionException(e.toString, e)
      case e: IllegalArgumentException =>
        throw new JdbcConnectionException(s"Failed to connect to $url", e)
      case e: Exception => throw new JdbcConnectionException("Failed to build JDBC connection", e)
    }
  }

  def executeQuery(properties: Map[String, String], sql: String): Boolean = {
    val conn = getConnection(properties)
    try {
      val stmt = conn.createStatement
      try {
        val out = stmt.execute(sql)
        // The key must exist because getConnection required it; Phoenix alone gets an explicit
        // commit.
        if (properties("driver") == "org.apache.phoenix.jdbc.PhoenixDriver") {
          conn.commit()
        }
        // This is true when the statement produced a result set and false for an update count or
        // no result.
        out
      } finally stmt.close()
    } finally conn.close()
  }

  class JdbcConnectionException(msg: String, cause: Throwable)
      extends Exception(msg, cause) {
    def this(msg: String) = this(msg, null)
  }

}
