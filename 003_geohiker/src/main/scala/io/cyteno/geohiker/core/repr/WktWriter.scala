/*
 * Turns geometry values into Well-Known Text strings. writeText reads the geometry's type tag,
 * casts the value to the matching class and hands it to makeGeomTaggedText with a body builder for
 * that shape. makeGeomTaggedText writes the type prefix, adds an M marker for measured geometries,
 * and then writes either the body or EMPTY. The body builders nest: polygons reuse the line-string
 * builder for their rings, and multi-polygons reuse the polygon builder. The companion object
 * gives a one-call entry point.
 */
package io.cyteno.geohiker.core.repr

import io.cyteno.geohiker.core.geometry.{
  Geometry,
  LineString,
  MultiLineString,
  MultiPoint,
  MultiPolygon,
  NullGeometry,
  Point,
  Polygon
}
import io.cyteno.geohiker.core.geometry._

import scala.collection.mutable

class WktWriter {

  /**
   * Separator tokens shared by every builder; a comma joins items with no following space.
   */
  final val MARK_SPACE: String       = " "
  final val MARK_COMMA: String       = ","
  final val MARK_LEFT_PAREN: String  = "("
  final val MARK_RIGHT_PAREN: String = ")"
  final val MARK_EMPTY: String       = "EMPTY"

  /**
   * The asInstanceOf casts rely on geometryType agreeing with the runtime class of geom.
   */
  def writeText(geom: Geometry): String = {
    geom.geometryType match {
      case ST_POINT           => makeGeomTaggedText(geom.asInstanceOf[Point], makePointText)
      case ST_LINESTRING      => makeGeomTaggedText(geom.asInstanceOf[LineString], makeLineStringText)
      case ST_POLYGON         => makeGeomTaggedText(geom.asInstanceOf[Polygon], makePolygonText)
      case ST_MULTIPOINT      => makeGeomTaggedText(geom.asInstanceOf[MultiPoint], makeMultiPointText)
      case ST_MULTILINESTRING => makeGeomTaggedText(geom.asInstanceOf[MultiLineString], makeMultiLineStringText)
      case ST_MULTIPOLYGON    => makeGeomTaggedText(geom.asInstanceOf[MultiPolygon], makeMultiPolygonText)
      case ST_POINTZ          => ???
      case ST_LINESTRINGZ     => ???
      case ST_POLYGONZ        => ???
      case ST_POLYHEDRA       => ???
      case ST_TIN             => ???
      // Any type tag not listed here yields the text of NullGeometry instead of throwing.
      case _                  => NullGeometry.toString
    }
  }

  /**
   * The m flag decides whether a third ordinate is written. A missing measure falls back to an
   * empty string after the separating space.
   */
  private def makeCoordMText(point: Point, m: Boolean): String = {
    if (!m) s"${point.x} ${point.y}"
    else s"${point.x} ${point.y} ${point.m.getOrElse("")}"
  }

  /**
   * Gives "prefix EMPTY", or "prefix M EMPTY" when measured, with no parentheses.
   */
  private def makeEmptyText(geom: Geometry): String = {
    if (!geom.isMeasured) s"${geom.geometryType.prefix}$MARK_SPACE$MARK_EMPTY"
    else s"${geom.geometryType.prefix}${MARK_SPACE}M$MARK_SPACE$MARK_EMPTY"
  }

  /**
   * Only the emptiness and measured flags of the whole geometry are checked here; f sees only
   * non-empty input.
   */
  private def makeGeomTaggedText[G <: Geometry](geom: G, f: G => String): String = {
    if (!geom.isEmpty) {
      if (!geom.isMeasured) s"${geom.geometryType.prefix}$MARK_SPACE${f(geom)}"
      else s"${geom.geometryType.prefix}${MARK_SPACE}M$MARK_SPACE${f(geom)}"
    } else makeEmptyText(geom)
  }

  private def makePointText(point: Point): String = {
    if (!point.isMeasured) s"$MARK_LEFT_PAREN${makeCoordMText(point, false)}$MARK_RIGHT_PAREN"
    else s"$MARK_LEFT_PAREN${makeCoordMText(point, true)}$MARK_RIGHT_PAREN"
  }

  /**
   * Example: points (1,2) and (3,4) build "(1 2,3 4," and end as "(1 2,3 4)".
   */
  private def makeLineStringText(line: LineString): String = {
    val builder: mutable.StringBuilder = new StringBuilder(MARK_LEFT_PAREN)
    for (point <- line.pts) {
      if (!point.isMeasured) builder.append(makeCoordMText(point, false))
      else builder.append(makeCoordMText(point, true))
      builder.append(MARK_COMMA)
    }
    // drop the trailing comma before closing
    builder.dropRight(1).append(MARK_RIGHT_PAREN).toString()
  }

  private def makePolygonText(poly: Polygon): String = {
    val builder: mutable.StringBuilder  = new StringBuilder(MARK_LEFT_PAREN)
    val exteriorRing: LineString        = poly.exteriorRing
    // A polygon with no interior rings (None) is written with its exterior ring only.
    val interiorRings: List[LineString] = poly.interiorRings.getOrElse(Nil)
    // The exterior ring goes first; each ring keeps its own parentheses, as in "((…),(…))".
    builder.append(makeLineStringText(exteriorRing)).append(MARK_COMMA)
    for (ring <- interiorRings) { builder.append(makeLineStringText(ring)).append(MARK_COMMA) }
    builder.dropRight(1).append(MARK_RIGHT_PAREN).toString()
  }

  private def makeMultiPointText(mpoint: MultiPoint): String = {
    val builder = new StringBuilder(MARK_LEFT_PAREN)
    // Points are written as bare coordinates separated by commas, with no inner parentheses.
    for (point <- mpoint.points) {
      if (!point.isMeasured) builder.append(makeCoordMText(point, false))
      else builder.append(makeCoordMText(point, true))
      builder.append(MARK_COMMA)
    }
    builder.dropRight(1).append(MARK_RIGHT_PAREN).toString()
  }

  private def makeMultiLineStringText(mline: MultiLineString): String = {
    val builder = new StringBuilder(MARK_LEFT_PAREN)
    for (line <- mline.lines) {
      builder.append(makeLineStringText(line)).append(MARK_COMMA)
    }
    builder.dropRight(1).append(MARK_RIGHT_PAREN).toString()
  }

  private def makeMultiPolygonText(mpoly: MultiPolygon): String = {
    val builder = new StringBuilder(MARK_LEFT_PAREN)
    for (poly <- mpoly.polygons) {
      builder.append(makePolygonText(poly)).append(MARK_COMMA)
    }
    builder.dropRight(1).append(MARK_RIGHT_PAREN).toString()
  }
}

object WktWriter {
  def apply(): WktWriter = new WktWriter()

  /**
   * Builds a new writer for each call. The writer keeps no state between calls.
   */
  def writeGeometry(geom: Geometry): String = {
    apply().writeText(geom)
  }
}
