/*
 * Checks that statements on catalog tables are handled according to the table's provider. JDBC
 * tables in PostgreSQL take DELETE, UPDATE and column drops in the database itself. Parquet tables
 * become Delta for DML, Delta tables run their own DML, and any other statements run unchanged.
 */
package io.cyteno.geohiker.spark

import io.cyteno.geohiker.spark.SparkTestSession.{ answer, refused, rows, spark }
import org.apache.spark.sql.catalyst.TableIdentifier
import org.junit.Assert._
import org.junit.Test

/**
 * DDL and DML that the project's parser routes by the table's provider.
 */
class TableParserTest {

  private def metadata(table: String) = spark.sessionState.catalog.getTableMetadata(TableIdentifier(table))

  private def catalogColumns(table: String): List[String] = metadata(table).schema.fieldNames.toList

  private def people(table: String): List[List[Any]] =
    Postgres.run(s"SELECT id, name FROM $table ORDER BY id").map(_.map(v => if (v.isInstanceOf[Integer]) v.asInstanceOf[Integer].toInt else v))

  /**
   * The PostgreSQL table and the Spark entry are both dropped first, so CREATE builds a fresh,
   * empty table in PostgreSQL.
   */
  private def createPeople(table: String, sparkName: String): Unit = {
    Postgres.run(s"DROP TABLE IF EXISTS $table")
    rows(s"DROP TABLE IF EXISTS $sparkName")
    rows(s"CREATE TABLE $sparkName (id INT, name STRING, age INT, city STRING) USING jdbc ${Postgres.options(table)}")
  }

  @Test def jdbcCreateInsertSelect(): Unit = {
    createPeople("pg_create", "pg_create")
    // PostgreSQL's count is a bigint, so it comes back as a Long.
    assertEquals(List(List(0L)), Postgres.run("SELECT count(*) FROM pg_create"))
    rows("INSERT INTO pg_create VALUES (1, 'ann', 30, 'oslo'), (2, 'bob', 40, 'rome')")
    assertEquals(List(List(1, "ann"), List(2, "bob")), people("pg_create"))
    assertEquals(List("bob"), rows("SELECT name FROM pg_create WHERE age > 35").map(_.getString(0)))
  }

  @Test def jdbcDeleteAndUpdateRunInPostgres(): Unit = {
    createPeople("pg_dml", "pg_dml")
    rows("INSERT INTO pg_dml VALUES (1, 'ann', 30, 'oslo'), (2, 'bob', 40, 'rome'), (3, 'cid', 50, 'pisa')")
    assertEquals("Delete Succeed", answer("DELETE FROM pg_dml WHERE id = 2"))
    assertEquals("Update Succeed", answer("UPDATE pg_dml SET name = 'CID' WHERE id = 3"))
    assertEquals(List(List(1, "ann"), List(3, "CID")), people("pg_dml"))
    // a statement PostgreSQL rejects is refused, and its connection is closed
    def connections = Postgres.run("SELECT count(*) FROM pg_stat_activity WHERE usename = current_user").head.head.asInstanceOf[Long]
    // The count query opens a connection of its own each time, so before and after both include
    // one such session.
    val before = connections
    refused("DELETE FROM pg_dml WHERE nosuch = 1")
    assertTrue(connections <= before)

    // a Spark name other than the RDBMS table's is refused, and nothing is sent
    rows("DROP TABLE IF EXISTS other_name")
    // This Spark table points at pg_dml under another name; its DELETE is refused, and pg_dml
    // keeps both rows.
    rows(s"CREATE TABLE other_name (id INT, name STRING, age INT, city STRING) USING jdbc ${Postgres.options("pg_dml")}")
    refused("DELETE FROM other_name WHERE id = 1")
    assertEquals(2, people("pg_dml").size)
  }

  @Test def jdbcDropColumnsChangesTheCatalog(): Unit = {
    createPeople("pg_drop", "pg_drop")
    assertEquals("Drop Column Succeed", answer("ALTER TABLE pg_drop DROP COLUMNS (age, city)"))
    // The names stay lower case here, unlike the Phoenix table's upper-case columns.
    assertEquals(List("id", "name"), catalogColumns("pg_drop"))
  }

  @Test def parquetTablesBecomeDeltaForDml(): Unit = {
    rows("CREATE TABLE pq (id INT, name STRING) USING parquet")
    rows("INSERT INTO pq VALUES (1, 'a'), (2, 'b'), (3, 'c')")
    // The schema-qualified name is routed too, and after the DELETE the catalog lists the table as
    // delta.
    rows("DELETE FROM default.pq WHERE id = 1")
    assertEquals(Some("delta"), metadata("pq").provider)
    rows("UPDATE pq SET name = 'B' WHERE id = 2")
    assertEquals(List("2 B", "3 c"), rows("SELECT id, name FROM pq ORDER BY id").map(r => s"${r.get(0)} ${r.get(1)}"))

    rows("CREATE TABLE pq_merge (id INT, name STRING) USING parquet")
    rows("INSERT INTO pq_merge VALUES (1, 'a'), (2, 'b')")
    // id 2 matches and becomes B, id 5 has no match and is inserted, and row 1 is left as it was.
    rows("""MERGE INTO default.pq_merge t USING (SELECT 2 AS id, 'B' AS name UNION ALL SELECT 5, 'e') s ON t.id = s.id
      WHEN MATCHED THEN UPDATE SET t.name = s.name WHEN NOT MATCHED THEN INSERT *""")
    assertEquals(List("1 a", "2 B", "5 e"), rows("SELECT id, name FROM pq_merge ORDER BY id").map(r => s"${r.get(0)} ${r.get(1)}"))
  }

  @Test def deltaTablesRunTheirOwnDml(): Unit = {
    rows("CREATE TABLE dt (id INT, name STRING) USING delta")
    rows("INSERT INTO dt VALUES (1, 'a'), (2, 'b')")
    rows("DELETE FROM dt WHERE id = 1")
    rows("UPDATE dt SET name = 'B' WHERE id = 2")
    assertEquals(List("2 B"), rows("SELECT id, name FROM dt").map(r => s"${r.get(0)} ${r.get(1)}"))
  }

  @Test def otherStatementsPassThrough(): Unit = {
    rows("CREATE TABLE pq_plain (id INT) USING parquet")
    rows("INSERT INTO pq_plain VALUES (7)")
    assertEquals(7, rows("SELECT id FROM pq_plain").head.getInt(0))
    rows("DROP TABLE pq_plain")
    assertFalse(spark.catalog.tableExists("pq_plain"))
    // The hbase provider is refused, and no catalog entry remains afterwards.
    refused("CREATE TABLE hb (id INT) USING hbase")
    assertFalse(spark.catalog.tableExists("hb"))
  }
}
