-- A jdbc table in PostgreSQL (started by .ci/postgres with these defaults) and a parquet table
CREATE TABLE people (id INT, name STRING, city STRING) USING jdbc
  OPTIONS (url 'jdbc:postgresql://localhost:5432/geohiker', dbtable 'people', user 'geohiker', password 'geohiker', driver 'org.postgresql.Driver');
-- clears the rows of an earlier run, in PostgreSQL
DELETE FROM people WHERE id > 0;
INSERT INTO people VALUES (1, 'ann', 'oslo'), (2, 'bob', 'rome'), (3, 'cid', 'pisa');
UPDATE people SET city = 'bergen' WHERE id = 1;
DELETE FROM people WHERE id = 2;
SELECT * FROM people ORDER BY id;
CREATE TABLE visits (id INT, place STRING) USING parquet;
INSERT INTO visits VALUES (1, 'museum'), (2, 'park'), (3, 'port');
DELETE FROM visits WHERE id = 2;
MERGE INTO visits v USING (SELECT 3 AS id, 'harbour' AS place UNION ALL SELECT 4, 'tower') s ON v.id = s.id
  WHEN MATCHED THEN UPDATE SET v.place = s.place WHEN NOT MATCHED THEN INSERT *;
SELECT * FROM visits ORDER BY id;
