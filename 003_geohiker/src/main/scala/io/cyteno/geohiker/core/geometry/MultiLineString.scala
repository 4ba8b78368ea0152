/*
 * Holds a list of LineStrings and hands them to the JTS MultiLineString constructor as its parts.
 * Counts, part access and length come from the Scala list, and the envelope is rebuilt by merging
 * each part's envelope. The companion converts a JTS collection part by part through LineString's
 * own converter.
 */
package io.cyteno.geohiker.core.geometry

import io.cyteno.geohiker.core.operator.EnvelopeOps
import io.cyteno.geohiker.core.repr.WktWriter
import org.locationtech.jts.geom.{ Envelope, GeometryCollection, GeometryFactory, MultiLineString => JTSMultiLineString }

class MultiLineString (
  val lines: List[LineString],
  val srid: Int = 0,
  val f: GeometryFactory = new GeometryFactory()
)
extends JTSMultiLineString(
  lines.toArray[org.locationtech.jts.geom.LineString],
  f
) with Geometry {

  def dimension: Int = 1
  def geometryType: GeometryType = ST_MULTILINESTRING
  def asText: String = WktWriter.writeGeometry(this)
  /**
   * Takes the flag from the first point of the first line; an empty list throws.
   */
  def is3D: Boolean      = lines.head.pts.head.is3D
  def isMeasured: Boolean =
    // geometryN(0) is the first LineString, so its start point decides.
    if (!isEmpty) geometryN(0).isMeasured
    else false
  def numGeometries: Int = lines.length
  def geometryN(n: Int): Geometry = lines(n)
  /**
   * Sums each part's length, so lengths 3 and 4 give 7; no lines give 0.
   */
  def length: Double = lines.map(_.length).sum
  override def toString(): String = asText

  /**
   * Grows a null envelope by each line's, so no lines give the null envelope.
   * Example: [0,1]x[0,1] and [2,3]x[0,2] give [0,3]x[0,2].
   */
  override def computeEnvelopeInternal(): Envelope = {
    lines
      .map(ls => ls.getEnvelopeInternal)
      .foldLeft(new Envelope())((acc, data) => EnvelopeOps(acc).expandToInclude(data))
  }
}

object MultiLineString extends Serializable {
  def apply(lines: List[LineString], srid: Int = 0): MultiLineString =
    new MultiLineString(lines, srid)

  /**
   * Casting to a JTS MultiLineString throws ClassCastException for other collections; each part
   * keeps only X and Y.
   */
  def apply(geom: GeometryCollection): MultiLineString = {
    val mls = geom.asInstanceOf[org.locationtech.jts.geom.MultiLineString]
    val lss =
      for (i <- 0 until geom.getNumGeometries)
        yield LineString(mls.getGeometryN(i))
    new MultiLineString(lss.toList, geom.getSRID, geom.getFactory)
  }
}
