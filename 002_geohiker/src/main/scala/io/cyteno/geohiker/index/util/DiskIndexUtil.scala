/*
 * Holds a whole-globe lon/lat envelope, a default time cell width, a low-bit mask builder and hex
 * parsing.
 */
package io.cyteno.geohiker.index.util

import org.locationtech.jts.geom.Envelope

object DiskIndexUtil {
  final val EARTH                  = new Envelope(-180.0, 180.0, -90.0, 90.0)
  final val DEFAULT_TIME_CELL_WIDTH = 1000

  // mask with the lowest maxBit bits set
  def getLookUpBit(maxBit: Int): Long =
    // For example, maxBit 4 gives 2^4 - 1 = 15, which is binary 1111.
    Math.pow(2, maxBit).toLong - 1

  def hexToLong(hex: String): Long =
    java.lang.Long.parseLong(hex.trim, 16)
}
