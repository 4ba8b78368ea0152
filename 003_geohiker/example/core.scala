import io.cyteno.geohiker.core.repr.WktReader
import io.cyteno.geohiker.core.geometry.Polygon
import io.cyteno.geohiker.core.operator.SpatialOps

val square = WktReader.readText("POLYGON((0 0,4 0,4 4,0 4,0 0))")
val line   = WktReader.readText("LINESTRING(6 0,6 4)")
println("relate:   " + SpatialOps(square).relate(line))
println("distance: " + SpatialOps(square).distance(line))
println("area:     " + square.asInstanceOf[Polygon].area)
