package io.cyteno.geohiker.core.geometry

case object ST_POINT           extends GeometryType(1, "ST_POINT", "POINT")
case object ST_LINESTRING      extends GeometryType(2, "ST_LINESTRING", "LINESTRING")
case object ST_POLYGON         extends GeometryType(3, "ST_POLYGON", "POLYGON")
case object ST_MULTIPOINT      extends GeometryType(4, "ST_MULTIPOINT", "MULTIPOINT")
case object ST_MULTILINESTRING extends GeometryType(5, "ST_MULTILINESTRING", "MULTILINESTRING")
case object ST_MULTIPOLYGON    extends GeometryType(6, "ST_MULTIPOLYGON", "MULTIPOLYGON")
case object ST_POINTZ          extends GeometryType(11, "ST_POINTZ", "POINTZ")
case object ST_LINESTRINGZ     extends GeometryType(12, "ST_LINESTRINGZ", "LINESTRINGZ")
case object ST_POLYGONZ        extends GeometryType(13, "ST_POLYGONZ", "POLYGONZ")
case object ST_POLYHEDRA       extends GeometryType(14, "ST_POLYHEDRA", "POLYHEDRALSURFACE")
case object ST_TIN             extends GeometryType(15, "ST_TIN", "TIN")
