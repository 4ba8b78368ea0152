/*
 * Turns a Well-Known Text string into geometry objects by recursive descent over a
 * java.io.StreamTokenizer. readText reads the leading type word and picks a builder.
 * readGeometryTaggedText then strips optional Z/M/ZM markers, handles EMPTY, and checks the outer
 * parentheses and end of input around the builder call. Builders nest: multipolygon calls polygon,
 * polygon and multilinestring call linestring, and linestring and multipoint call point. Each
 * builder reads one token past its own content to look for a comma, then pushes it back so its
 * caller sees that token; the tokenizer is local to one readText call.
 */
package io.cyteno.geohiker.core.repr

import java.io.{ Reader, StreamTokenizer, StringReader }

import io.cyteno.geohiker.core.geometry._
import io.cyteno.geohiker.exception._

import scala.collection.mutable.ListBuffer

/**
 * Parses Well-Known Text (WKT) into geometry objects.
 */
class WktReader extends Serializable {

  /**
   * These are the canonical strings getNextWord returns for punctuation and EMPTY, so the is*Next
   * helpers can compare tokens by plain equality.
   */
  final val MARK_COMMA = ","
  final val MARK_LEFT_PAREN = "("
  final val MARK_RIGHT_PAREN = ")"
  final val MARK_EMPTY = "EMPTY"

  /**
   * Parse WKT String and generate Geometry object
   * @param wkt the WKT text
   * @param srid the spatial reference id of the result
   * @return Geometry object, or a NullGeometry for an unknown tag
   */
  def readText(wkt: String, srid: Int = 0): Geometry = {
    val tokenizer: StreamTokenizer = createTokenizer(new StringReader(wkt))

    // Upper-casing makes the type match case-insensitive. Empty input fails here, because the
    // first token is EOF and getNextWord throws WKTParseException.
    val tag = getNextWord(tokenizer).toUpperCase

    // Cases are tried in order and the first prefix the tag starts with wins. Prefix matching lets
    // a tag with an attached suffix such as Z or M still match, and getTagType reads that suffix
    // later. An unrecognised tag yields NullGeometry instead of an exception.
    tag match {
      case _ if tag.startsWith(ST_POINT.prefix)           => readGeometryTaggedText(tag, tokenizer, ST_POINT, createPoint, srid)
      case _ if tag.startsWith(ST_LINESTRING.prefix)      => readGeometryTaggedText(tag, tokenizer, ST_LINESTRING, createLineString, srid)
      case _ if tag.startsWith(ST_POLYGON.prefix)         => readGeometryTaggedText(tag, tokenizer, ST_POLYGON, createPolygon, srid)
      case _ if tag.startsWith(ST_MULTIPOINT.prefix)      => readGeometryTaggedText(tag, tokenizer, ST_MULTIPOINT, createMultiPoint, srid)
      case _ if tag.startsWith(ST_MULTILINESTRING.prefix) => readGeometryTaggedText(tag, tokenizer, ST_MULTILINESTRING, createMultiLineString, srid)
      case _ if tag.startsWith(ST_MULTIPOLYGON.prefix)    => readGeometryTaggedText(tag, tokenizer, ST_MULTIPOLYGON, createMultiPolygon, srid)
      case _ if tag.startsWith(ST_POINTZ.prefix)          => ???
      case _ if tag.startsWith(ST_LINESTRINGZ.prefix)     => ???
      case _ if tag.startsWith(ST_POLYGONZ.prefix)        => ???
      case _ if tag.startsWith(ST_POLYHEDRA.prefix)       => ???
      case _ if tag.startsWith(ST_TIN.prefix)             => ???
      case _                                              => NullGeometry()
    }
  }

  private def readGeometryTaggedText(tag: String, tokenizer: StreamTokenizer, geomType: GeometryType, f: (Boolean, Int, StreamTokenizer) => Geometry, srid: Int): Geometry = {
    // Only the M flag is kept; it makes createPoint read three numbers per point instead of two,
    // while the Z flag is discarded.
    val (_, m) = getTagType(tag, tokenizer)

    getNextWord(tokenizer) match {
      // EMPTY returns at once, so no closing parenthesis or end-of-input check runs after it.
      case w if w.equalsIgnoreCase(MARK_EMPTY) => return createEmptyGeometry(geomType)
      case MARK_LEFT_PAREN =>
        val geom: Geometry = f(m, srid, tokenizer)

        // the geometry must be closed and nothing may follow it
        if (getNextWord(tokenizer) != MARK_RIGHT_PAREN || tokenizer.nextToken != StreamTokenizer.TT_EOF) {
          // A string such as "POINT(1 2) x" fails here because tokens remain. A trailing '#'
          // comment is allowed, since the tokenizer skips it.
          throw new IllegalWKTFormatException("Can't create a geometry object")
        }

        geom
      case w => throw new IllegalWKTFormatException("Can't create a geometry object from " + w)
    }
  }

  private def createEmptyGeometry(geomType: GeometryType): Geometry = {
    geomType match {
      case ST_POINT           => Point(Double.NaN, Double.NaN) // POINT(nan nan)
      case ST_LINESTRING      => LineString(Nil)
      // The empty polygon has None for its holes, while a parsed polygon always gets Some, even of
      // an empty list.
      case ST_POLYGON         => Polygon(LineString(Nil), None)
      case ST_MULTIPOINT      => MultiPoint(Nil)
      case ST_MULTILINESTRING => MultiLineString(Nil)
      case ST_MULTIPOLYGON    => MultiPolygon(Nil)
      case ST_POINTZ          => PointZ(Double.NaN, Double.NaN, Double.NaN)
      case ST_LINESTRINGZ     => LineStringZ(Nil)
      case ST_POLYGONZ        => PolygonZ(LineStringZ(Nil), None)
      case ST_POLYHEDRA       => ???
      case ST_TIN             => ???
      case _                  => throw new IllegalWKTFormatException("Can't find the valid geometry type: " + geomType)
    }
  }

  /**
   * For "POINT M (1 2 3)", isMeasure is true, three numbers are read, and the result is Point(1.0,
   * 2.0, Some(3.0), srid).
   */
  private def createPoint(isMeasure: Boolean, srid: Int, tokenizer: StreamTokenizer): Point = {
    isMeasure match {
      case false =>
        val list = getCoordList(tokenizer, 2)
        Point(list.head, list(1), srid = srid)
      case true =>
        val list = getCoordList(tokenizer, 3)
        Point(list.head, list(1), Some(list(2)), srid)
    }
  }

  /**
   * Needs at least one point, and the points are not parenthesized. Parsing stops at the first
   * token after a point that is not a comma.
   */
  private def createLineString(isMeasure: Boolean, srid: Int, tokenizer: StreamTokenizer): LineString = {
    val buffer = ListBuffer[Point]()
    def addPoint: Point = {
      val p = createPoint(isMeasure, srid, tokenizer)
      buffer += p
      p
    }

    addPoint

    while(isCommaNext(tokenizer)) {
      addPoint
    }

    // The non-comma token, normally ")", was consumed by isCommaNext; pushing it back lets the
    // caller verify the closing parenthesis itself.
    tokenizer.pushBack()

    LineString(buffer.toList, srid)
  }

  /**
   * Each ring needs its own parentheses and the first ring is the exterior. For "POLYGON ((0 0, 1
   * 0, 1 1, 0 0))" the result is Polygon(ring, Some(Nil), srid).
   */
  private def createPolygon(isMeasure: Boolean, srid: Int, tokenizer: StreamTokenizer): Polygon = {
    val buffer = ListBuffer[LineString]()

    // each ring is parenthesized; the first one is the exterior ring
    while(isLeftParenNext(tokenizer)) {
      val line = createLineString(isMeasure, srid, tokenizer)

      if (!isRightParenNext(tokenizer)) {
        throw new IllegalWKTFormatException("WKT format is not valid: can't find the closing parenthesis")
      }

      buffer += line

      if (!isCommaNext(tokenizer)) {
        tokenizer.pushBack()
        val polyList = buffer.toList
        return Polygon(polyList.head, Some(polyList.tail), srid)
      }
    }

    // Reached when the first token, or the token after a comma between rings, is not "(".
    throw new IllegalWKTFormatException("WKT format is not valid: can't find the opening parenthesis")
  }

  /**
   * Points may be bare or parenthesized, and the two styles can be mixed, for example "MULTIPOINT
   * ((1 2), 3 4)".
   */
  private def createMultiPoint(isMeasure: Boolean, srid: Int, tokenizer: StreamTokenizer): MultiPoint = {
    val buffer = ListBuffer[Point]()
    // points may be written with or without parentheses
    def addPoint: Unit = {
      isLeftParenNext(tokenizer) match {
        case true =>
          buffer += createPoint(isMeasure, srid, tokenizer)
          if (!isRightParenNext(tokenizer)) {
            throw new IllegalWKTFormatException("WKT format is not valid: can't find the closing parenthesis")
          }
        case false =>
          // The token just read was the point's first coordinate, so it is pushed back for
          // createPoint to read.
          tokenizer.pushBack()
          buffer += createPoint(isMeasure, srid, tokenizer)
      }
    }

    addPoint

    while(isCommaNext(tokenizer)) {
      addPoint
    }

    tokenizer.pushBack()

    MultiPoint(buffer.toList, srid)
  }

  private def createMultiLineString(isMeasure: Boolean, srid: Int, tokenizer: StreamTokenizer): MultiLineString = {
    val buffer = ListBuffer[LineString]()

    while(isLeftParenNext(tokenizer)) {
      val line = createLineString(isMeasure, srid, tokenizer)

      if (!isRightParenNext(tokenizer)) {
        throw new IllegalWKTFormatException("WKT format is not valid: can't find the closing parenthesis")
      }

      buffer += line

      if (!isCommaNext(tokenizer)) {
        tokenizer.pushBack()
        return MultiLineString(buffer.toList, srid)
      }
    }

    throw new IllegalWKTFormatException("WKT format is not valid: can't find the opening parenthesis")
  }

  /**
   * Three levels of parentheses are consumed: the outer one by readGeometryTaggedText, one per
   * polygon here and one per ring in createPolygon, as in "MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)))".
   */
  private def createMultiPolygon(isMeasure: Boolean, srid: Int, tokenizer: StreamTokenizer): MultiPolygon = {
    val buffer = ListBuffer[Polygon]()

    while(isLeftParenNext(tokenizer)) {
      val poly = createPolygon(isMeasure, srid, tokenizer)

      if (!isRightParenNext(tokenizer)) {
        throw new IllegalWKTFormatException("WKT format is not valid: can't find the closing parenthesis")
      }

      buffer += poly

      if (!isCommaNext(tokenizer)) {
        tokenizer.pushBack()
        return MultiPolygon(buffer.toList, srid)
      }
    }

    throw new IllegalWKTFormatException("WKT format is not valid: can't find the opening parenthesis")
  }

  /**
   * resetSyntax makes every character ordinary, so "(", ")" and "," come back as their own
   * character codes. Letters, digits, signs and dots form words, so a number such as "-1.5E3"
   * arrives as one word token rather than a parsed number.
   */
  private def createTokenizer(reader: Reader): StreamTokenizer = {
    val tokenizer = new StreamTokenizer(reader)
    tokenizer.resetSyntax
    tokenizer.wordChars('a', 'z')
    tokenizer.wordChars('A', 'Z')
    // Characters 160 to 255 are also treated as word characters.
    tokenizer.wordChars(128 + 32, 255)
    tokenizer.wordChars('0', '9')
    tokenizer.wordChars('-', '-')
    tokenizer.wordChars('+', '+')
    tokenizer.wordChars('.', '.')
    // Every code up to and including the space is whitespace, and "#" starts a comment running to
    // the end of the line.
    tokenizer.whitespaceChars(0, ' ')
    tokenizer.commentChar('#')

    tokenizer
  }

  /**
   * Returns MARK_EMPTY for any casing of "empty", the MARK_* string for punctuation, and any other
   * word in its original case. EOF or any other character throws WKTParseException with the
   * integer token code.
   */
  private def getNextWord(tokenizer: StreamTokenizer): String = {
    def sval = tokenizer.sval

    tokenizer.nextToken match {
      case StreamTokenizer.TT_WORD       => sval match {
        case w if w.equalsIgnoreCase(MARK_EMPTY) => return MARK_EMPTY
        case w                                   => w
      }
      case '('                           => MARK_LEFT_PAREN
      case ')'                           => MARK_RIGHT_PAREN
      case ','                           => MARK_COMMA
      case x                             => throw new WKTParseException("Can't parse the token: " + x)
    }
  }

  private def getNextNumber(tokenizer: StreamTokenizer): Double = {
    def sval = tokenizer.sval

    // numbers are read as words and converted here
    tokenizer.nextToken match {
      case StreamTokenizer.TT_WORD        => sval.toDouble
      case x                              => throw new IllegalWKTFormatException("Failed to parse the token: " + x)
    }
  }

  /**
   * A suffix on the tag itself counts first. Otherwise the next word is read and pushed back if it
   * is not the marker, leaving the stream unchanged for the next check.
   */
  private def existTagZ(tag: String, tokenizer: StreamTokenizer): Boolean = {
    tag match {
      case t if t.takeRight(1).equalsIgnoreCase("Z") => true
      case _ =>
        getNextWord(tokenizer) match {
          case w if w.equalsIgnoreCase("Z") => true
          case _ =>
            tokenizer.pushBack()
            false
        }
    }
  }

  private def existTagM(tag: String, tokenizer: StreamTokenizer): Boolean = {
    tag match {
      case t if t.takeRight(1).equalsIgnoreCase("M") => true
      case _ =>
        getNextWord(tokenizer) match {
          case w if w.equalsIgnoreCase("M") => true
          case _ =>
            tokenizer.pushBack()
            false
        }
    }
  }

  private def existTagZM(tag: String, tokenizer: StreamTokenizer): Boolean = {
    tag match {
      case t if t.takeRight(2).equalsIgnoreCase("ZM") => true
      case _ =>
        getNextWord(tokenizer) match {
          case w if w.equalsIgnoreCase("ZM") => true
          case _ =>
            tokenizer.pushBack()
            false
        }
    }
  }

  // returns (has Z, has M)
  private def getTagType(tag: String, tokenizer: StreamTokenizer): (Boolean, Boolean) = {
    // ZM is tested before M and Z, because a tag ending in "ZM" also ends in "M" and would
    // otherwise be reported as measure-only.
    existTagZM(tag, tokenizer) match {
      case true => (true, true)
      case _ =>
        existTagM(tag, tokenizer) match {
          case true => (false, true)
          case _ =>
            existTagZ(tag, tokenizer) match {
              case true => (true, false)
              case _    => (false, false)
            }
        }
    }
  }

  private def getCoordList(tokenizer: StreamTokenizer, length: Int): List[Double] = {
    length match {
      // List arguments are evaluated left to right, so the coordinates keep the order they have in
      // the text.
      case 2 => List(getNextNumber(tokenizer), getNextNumber(tokenizer))
      case 3 => List(getNextNumber(tokenizer), getNextNumber(tokenizer), getNextNumber(tokenizer))
      case 4 => List(getNextNumber(tokenizer), getNextNumber(tokenizer), getNextNumber(tokenizer), getNextNumber(tokenizer))
      case _ => throw new IllegalWKTFormatException("the number of coordinates is not valid")
    }
  }

  /**
   * The token is consumed even when it is not a comma, so callers must push it back on false.
   */
  private def isCommaNext(tokenizer: StreamTokenizer): Boolean = {
    getNextWord(tokenizer) match {
      case "," => true
      case _   => false
    }
  }

  private def isLeftParenNext(tokenizer: StreamTokenizer): Boolean = {
    getNextWord(tokenizer) match {
      case "(" => true
      case _   => false
    }
  }

  private def isRightParenNext(tokenizer: StreamTokenizer): Boolean = {
    getNextWord(tokenizer) match {
      case ")" => true
      case _   => false
    }
  }
}

object WktReader extends Serializable {
  def apply(): WktReader = new WktReader()

  /**
   * A fresh reader is built per call; the instance holds only constants, and all parse state lives
   * in the local tokenizer.
   */
  def readText(wkt: String, srid: Int = 0): Geometry = apply().readText(wkt, srid)
}
