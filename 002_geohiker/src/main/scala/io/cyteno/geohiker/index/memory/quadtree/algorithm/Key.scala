package io.cyteno.geohiker.index.memory.quadtree.algorithm

import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.index.quadtree.{ Key => JTSKey }

/**
 * The quadtree cell, aligned to a power of two, that holds the envelope.
 */
case class Key[T](envelope: Envelope) {
  private val key = new JTSKey(envelope)
  def getEnvelope(): Envelope = key.getEnvelope
  def getLevel(): Int = key.getLevel
}

/**
 * True when the interval from min to max is too narrow to split further.
 */
object IntervalSize {
  def apply(min: Double, max: Double): Boolean =
    org.locationtech.jts.index.quadtree.IntervalSize.isZeroWidth(min, max)
}
