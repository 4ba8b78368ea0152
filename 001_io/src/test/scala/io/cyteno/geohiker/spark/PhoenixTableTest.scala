/*
 * Drives tables with the phoenix provider through Spark SQL. Their rows are read back both with
 * Spark and with a direct Phoenix JDBC connection. The tests cover create, insert with duplicate
 * keys, update, delete, merge, added columns and drop.
 */
package io.cyteno.geohiker.spark

import java.sql.DriverManager

import io.cyteno.geohiker.spark.SparkTestSession.{ answer, refused, rows, spark }
import org.junit.Assert._
import org.junit.Test

/**
 * Phoenix tables through the stand-in in stubs/: the rows are checked through Spark and through
 * the stand-in's own JDBC.
 */
class PhoenixTableTest {

  private val zkUrl = "localhost:2181"

  /**
   * Opens a new connection for each query and closes it in finally; each row's columns are read
   * with getString and joined with spaces.
   */
  private def phoenix(sql: String): List[String] = {
    val conn = DriverManager.getConnection(s"jdbc:phoenix:$zkUrl")
    try {
      val rs = conn.createStatement().executeQuery(sql)
      val width = rs.getMetaData.getColumnCount
      // The iterator advances the cursor lazily, so toList must run before the finally block
      // closes the connection.
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to width).map(r.getString).mkString(" ")).toList
    } finally conn.close()
  }

  private def sparkRows(sql: String): List[String] = rows(sql).map(_.toSeq.mkString(" "))

  /**
   * Dropping the table first lets each test start from an empty table. The primary option names
   * the key columns.
   */
  private def create(table: String, columns: String, primary: String): Unit = {
    rows(s"DROP TABLE IF EXISTS $table")
    rows(s"CREATE TABLE $table ($columns) USING phoenix OPTIONS (url 'jdbc:phoenix:$zkUrl', primary '$primary')")
  }

  @Test def createAndInsert(): Unit = {
    create("t", "id INT, name STRING, price DECIMAL(10,2), seen TIMESTAMP, tags ARRAY<INT>", "id")
    assertTrue(spark.catalog.tableExists("t"))
    assertEquals("Insert Succeed", answer(
      "INSERT INTO t VALUES (1, 'ann', 1.50, TIMESTAMP '2020-01-01 10:00:00', array(1, 2)), (2, 'bob', 2.00, TIMESTAMP '2021-01-01 10:00:00', array(3))"))
    // a key that is there already is kept as it was
    answer("INSERT INTO t VALUES (1, 'zed', 9.99, TIMESTAMP '2022-01-01 10:00:00', array(9))")
    // Spark renders the timestamp with a trailing ".0" and the array as a WrappedArray.
    assertEquals(List("1 ann 1.50 2020-01-01 10:00:00.0 WrappedArray(1, 2)", "2 bob 2.00 2021-01-01 10:00:00.0 WrappedArray(3)"),
      sparkRows("SELECT * FROM t ORDER BY id"))
    // INSERT ... SELECT copies row 2 under the id 12, which the direct query below shows.
    assertEquals("Insert Succeed", answer("INSERT INTO t SELECT id + 10, name, price, seen, tags FROM t WHERE id = 2"))
    assertEquals(List("1 ann", "2 bob", "12 bob"), phoenix("SELECT id, name FROM t ORDER BY id"))

    // a date is written as the same day whatever the JVM's time zone
    create("d", "id INT, born DATE", "id")
    val zone = java.util.TimeZone.getDefault
    // New York is behind UTC, so a date mapped through local midnight can fall on a different day.
    // The old zone is restored in finally.
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
    try answer("INSERT INTO d VALUES (1, DATE '2020-01-02')") finally java.util.TimeZone.setDefault(zone)
    assertEquals(List("1 2020-01-02"), phoenix("SELECT id, born FROM d"))
  }

  @Test def globalKeyTable(): Unit = {
    create("g", "a INT, b INT, v STRING", "a,b -> pk = bigint")
    // Each row gives a fourth value, beyond the three declared columns.
    answer("INSERT INTO g VALUES (1, 1, 'x', 0), (1, 2, 'y', 0)")
    // The composite key (1, 1) exists already, so 'x' stays and 'z' is dropped.
    answer("INSERT INTO g VALUES (1, 1, 'z', 0)")
    assertEquals(List("1 1 x", "1 2 y"), phoenix("SELECT a, b, v FROM g ORDER BY a, b"))
  }

  @Test def updateDeleteAndMerge(): Unit = {
    create("u", "id INT, name STRING, price DECIMAL(10,2), seen TIMESTAMP", "id")
    answer("""INSERT INTO u VALUES (1, 'ann', 1.00, TIMESTAMP '2020-01-01 00:00:00'), (2, 'bob', 2.00, TIMESTAMP '2020-03-01 00:00:00'),
      (3, 'cid', 3.00, TIMESTAMP '2021-01-01 00:00:00'), (4, 'dan', 4.00, TIMESTAMP '2022-01-01 00:00:00')""")
    assertEquals("Update Succeed", answer("UPDATE u SET name = 'ABDUL', price = 7.25 WHERE id = 1"))
    // Setting the key column is refused.
    refused("UPDATE u SET id = 9 WHERE id = 2")
    // a value Phoenix rejects, and a condition the translation does not support, are refused
    refused("UPDATE u SET price = 123456789012.00 WHERE id = 4")
    refused("DELETE FROM u WHERE name LIKE 'd%'")
    assertEquals("Update Succeed", answer("UPDATE u SET price = price + 1 WHERE id = 4"))
    assertEquals("Delete Succeed", answer("DELETE FROM u WHERE id = 3"))
    // bob's seen date, 2020-03-01, is before 2020-06-01 and his id is 2, so the row goes.
    assertEquals("Delete Succeed", answer("DELETE FROM u WHERE seen < '2020-06-01 00:00:00' AND id = 2"))
    // Row 4's price went from 4.00 to 5.00, while rows 2 and 3 are gone.
    assertEquals(List("1 ABDUL 7.25", "4 dan 5.00"), phoenix("SELECT id, name, price FROM u ORDER BY id"))

    // Row 4 matches, so its name becomes DAN; the next merge finds no row 5, so it inserts eve.
    assertEquals("Merge Into Succeed", answer("""MERGE INTO u t USING (SELECT 4 AS id, 'DAN' AS name, 4.00 AS price,
      TIMESTAMP '2022-01-01 00:00:00' AS seen) S ON t.id = S.id WHEN MATCHED THEN UPDATE SET name = S.name WHEN NOT MATCHED THEN INSERT *"""))
    answer("""MERGE INTO u t USING (SELECT 5 AS id, 'eve' AS name, 5.00 AS price, TIMESTAMP '2023-01-01 00:00:00' AS seen) s
      ON t.id = s.id WHEN MATCHED THEN UPDATE SET t.name = s.name WHEN NOT MATCHED THEN INSERT *""")
    // A merge whose matched action is DELETE is refused.
    refused("""MERGE INTO u t USING (SELECT 5 AS id, 'x' AS name, 1.00 AS price, TIMESTAMP '2023-01-01 00:00:00' AS seen) s
      ON t.id = s.id WHEN MATCHED THEN DELETE""")
    assertEquals(List("1 ABDUL", "4 DAN", "5 eve"), sparkRows("SELECT id, name FROM u ORDER BY id"))
  }

  @Test def addColumnsAndDrop(): Unit = {
    create("a", "id INT, name STRING", "id")
    answer("INSERT INTO a VALUES (1, 'ann')")
    assertEquals(List("1 ann"), sparkRows("SELECT * FROM a"))
    assertEquals("Add Column Succeed", answer("ALTER TABLE a ADD COLUMNS (city STRING, zip INT)"))
    answer("INSERT INTO a VALUES (2, 'bob', 'oslo', 7)")
    // The rows inserted before the ALTER read null in the added columns.
    assertEquals(List("1 ann null null", "2 bob oslo 7"), sparkRows("SELECT * FROM a ORDER BY id"))
    assertEquals(List("1 ann null null", "2 bob oslo 7"), phoenix("SELECT id, name, city, zip FROM a ORDER BY id"))
    // The catalog holds the column names in upper case, as Phoenix stores unquoted identifiers.
    assertEquals(List("ID", "NAME", "CITY", "ZIP"), spark.sessionState.catalog
      .getTableMetadata(org.apache.spark.sql.catalyst.TableIdentifier("a")).schema.fieldNames.toList)
    rows("DROP TABLE a")
    assertFalse(spark.catalog.tableExists("a"))
    // After the drop, Phoenix itself no longer has the table, and reading it raises a
    // SQLException.
    try { phoenix("SELECT * FROM a"); fail() } catch { case e: java.sql.SQLException => assertTrue(e.getMessage.contains("not found")) }
  }
}
