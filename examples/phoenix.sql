-- A Phoenix table; here Phoenix is the stand-in of stubs/ (an in-memory H2 database per zkUrl)
CREATE TABLE trips (id INT, driver STRING, fare DECIMAL(10,2), started TIMESTAMP) USING phoenix
  OPTIONS (url 'jdbc:phoenix:localhost:2181', primary 'id');
INSERT INTO trips VALUES (1, 'ann', 12.50, TIMESTAMP '2024-05-01 10:00:00'), (2, 'bob', 7.00, TIMESTAMP '2024-05-01 08:30:00'),
  (3, 'cid', 30.25, TIMESTAMP '2024-05-02 18:15:00');
UPDATE trips SET fare = 14.00 WHERE driver = 'ann';
MERGE INTO trips t USING (SELECT 4 AS id, 'dan' AS driver, 9.75 AS fare, TIMESTAMP '2024-05-03 07:45:00' AS started) s
  ON t.id = s.id WHEN MATCHED THEN UPDATE SET fare = s.fare WHEN NOT MATCHED THEN INSERT *;
DELETE FROM trips WHERE started < '2024-05-01 09:00:00';
SELECT * FROM trips ORDER BY id;
