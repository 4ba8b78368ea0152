-- Geometries from WKT, their relations, a z-curve disk index and a time index
SELECT st_relate(st_polyFromText('POLYGON((0 0,4 0,4 4,0 4,0 0))'), st_geometryFromText('POINT(2 2)'));
SELECT st_contains(st_polyFromText('POLYGON((0 0,4 0,4 4,0 4,0 0))'), st_geometryFromText('POINT(2 2)')),
       st_distance(st_geometryFromText('POINT(0 0)'), st_lineFromText('LINESTRING(4 4,6 6)'));
SELECT st_numPoints(st_lineFromText('LINESTRING(0 0,1 1,2 0)')), st_pointN(st_lineFromText('LINESTRING(0 0,1 1,2 0)'), -1);
SELECT st_makePolygon(st_lineFromText('LINESTRING(0 0,1 0,1 1,0 0)')), st_makePolygon(st_lineFromText('LINESTRING(0 0,1 0,1 1)'));
SELECT ST_LOCALDISKINDEX('POINT(3 1)', 'ENV[0:16, 0:16]', 4), ST_DISKINDEX('POINT(127.0 37.5)');
SELECT TimeIndex('hour', 24, '2024-01-02 13:30:00.5', '2024-01-01 00:00:00');
