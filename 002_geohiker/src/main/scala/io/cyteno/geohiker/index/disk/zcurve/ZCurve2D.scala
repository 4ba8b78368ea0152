/*
 * Maps 2D coordinates to Z-order keys over a fixed grid. The boundary envelope and per-axis bit
 * counts come from indexConf. Coordinates are scaled into integer cell positions, and the bits of
 * the two positions are interleaved into one Long. Range encoding lists the key of every cell an
 * envelope covers, and point lists are encoded one point at a time.
 */
package io.cyteno.geohiker.index.disk.zcurve

import io.cyteno.geohiker.core.geometry.Point
import io.cyteno.geohiker.index.disk.DiskIndex2D
import io.cyteno.geohiker.index.util.DiskIndexUtil
import org.locationtech.jts.geom.Envelope

import scala.util.Try

class ZCurve2D(
                indexConf : Map[String, String]
              ) extends DiskIndex2D {
  /**
   * A missing key or a failed parse falls back to DiskIndexUtil.EARTH.
   */
  private val boundary : Envelope = Try(stringToEnvelope(indexConf("boundary"))).getOrElse(DiskIndexUtil.EARTH)
  private val maxBit : String = Try(indexConf("maxBit")).getOrElse("20")
  /**
   * "20" gives (20, 20), and "18,22" gives (18, 22), since the first and last entries are taken.
   */
  private val (intMaxBitX, intMaxBitY) = {
    val array = maxBit.split(",")
    if (array.size < 2) {
      val x = array.head.toInt
      (x, x)
    }
    else {
      val x = array.head.toInt
      val y = array.last.toInt
      (x, y)

    }
  }
  private val (numCellX, numCellY) = (1 << intMaxBitX, 1 << intMaxBitY)
  private val (lookUpBitX, lookUpBitY) = (DiskIndexUtil.getLookUpBit(intMaxBitX), DiskIndexUtil.getLookUpBit(intMaxBitY))
  /**
   * Number of cells per coordinate unit on each axis.
   */
  private val (normX, normY) = {
    val lengthX = boundary.getMaxX - boundary.getMinX
    val lengthY = boundary.getMaxY - boundary.getMinY
    (numCellX / lengthX, numCellY / lengthY)
  }

  // true when the cell position lies inside the grid
  private def isPointInBoundary(x: Int, y : Int) : Boolean = {
    x >= 0 && x < numCellX && y >= 0 && y < numCellY
  }

  /**
   * Spreads the masked low bits of a into the even bit positions, so a = 3 (binary 11) becomes 5
   * (binary 101).
   */
  private def interleave2D(a : Int, lookUpBits : Long) : Long = {
    var x : Long = a & lookUpBits
    x = (x | x << 16) & DiskIndexUtil.hexToLong("FFFF0000FFFF")
    x = (x | x << 8) & DiskIndexUtil.hexToLong("FF00FF00FF00FF")
    x = (x | x << 4) & DiskIndexUtil.hexToLong("F0F0F0F0F0F0F0F")
    x = (x | x << 2) & DiskIndexUtil.hexToLong("3333333333333333")
    (x | x << 1) & DiskIndexUtil.hexToLong("5555555555555555")
  }

  private def parseEnvelopeFromString(strEnv : String) : Envelope = {
    // For "ENV[0:10, 5:20]", the text after the last bracket is "0:10, 5:20", which gives x from 0
    // to 10 and y from 5 to 20.
    val Array(xStrings, yStrings) = strEnv.replace("]", "").replace("[", ";").split(";").last.split(",").map(str => str.trim())
    val Array(minX, maxX) = xStrings.split(":").map(_.toDouble)
    val Array(minY, maxY) = yStrings.split(":").map(_.toDouble)
    new Envelope(minX, maxX, minY, maxY)
  }

  private def stringToEnvelope(string : String) : Envelope = {
    if (string.toUpperCase.startsWith("ENV"))
      parseEnvelopeFromString(string)
    else if ("earth".equals(string))
      DiskIndexUtil.EARTH
    else // any other string yields a zero envelope
      new Envelope(0.0, 0.0, 0.0, 0.0)
  }

  private def computePositionXY(x: Double, y: Double) : (Int, Int) = {
    (((x - boundary.getMinX) * normX).toInt, ((y - boundary.getMinY) * normY).toInt)
  }

  override def indexName: String = "Z-Curve 2D"

  override def dimension: Int = 2

  override def encode(pt: Point): Long = {
    val (positionX, positionY) = computePositionXY(pt.x, pt.y)
    encode(positionX, positionY)
  }

  /**
   * The bits of y are shifted onto the odd positions, so x = 2, y = 1 gives 4 | 2 = 6.
   */
  override def encode(x: Int, y: Int): Long = {
    if (isPointInBoundary(x, y)) {
      interleave2D(x, lookUpBitX) | interleave2D(y, lookUpBitY) << 1
    }
    else
      throw new Exception("OutOfBoundaryException: The Point is out of baoundary")
  }

  /**
   * Cells are visited x-major over the inclusive corner range, so the keys do not come out in Z
   * order, and any cell outside the grid makes encode throw.
   */
  override def encodeRange(envelope: Envelope): List[Long] = {
    val (positionMinX, positionMinY) = computePositionXY(envelope.getMinX, envelope.getMinY)
    val (positionMaxX, positionMaxY) = computePositionXY(envelope.getMaxX, envelope.getMaxY)

    (for {
      xInt <- positionMinX to positionMaxX
      yInt <- positionMinY to positionMaxY
    } yield encode(xInt, yInt)
      ).toList
  }

  override def encodeRange(pointList: List[Point]): List[Long] = {
    pointList.map(encode)
  }
}
