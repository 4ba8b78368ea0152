/*
 * Wraps a JTS Envelope with measures, tests and operations that return a new Envelope instead of
 * changing the wrapped one. The companion's implicit conversion lets these methods be called
 * straight on an Envelope. makeEnvelope folds points into an empty envelope through
 * expandToInclude: the first point replaces the null envelope, and each later point stretches its
 * bounds. Point containment is strict on the edges, while intersects treats the edges as inside.
 */
package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry.Point
import org.locationtech.jts.geom.Envelope

private[geohiker] class EnvelopeOps(envelope: Envelope) {
  def height: Double = envelope.getMaxY - envelope.getMinY
  def width: Double  = envelope.getMaxX - envelope.getMinX

  def centre: Point = Point((envelope.getMinX + envelope.getMaxX) / 2,
                            (envelope.getMinY + envelope.getMaxY) / 2)

  /**
   * True only when both the width and the height are nonzero, so a flat envelope such as x 0..5, y
   * 2..2 has no boundary.
   */
  def hasBoundary: Boolean = ((envelope.getMinX != envelope.getMaxX) && (envelope.getMinY != envelope.getMaxY))

  /**
   * A bound moves only when the coordinate lies outside it; a point already inside yields an equal
   * envelope. A null (empty) envelope becomes the point itself.
   */
  def expandToInclude(x: Double, y: Double): Envelope = {
    if (envelope.isNull) return new Envelope(x, x, y, y)
    val newMinX = if (x < envelope.getMinX) x else envelope.getMinX
    val newMaxX = if (x > envelope.getMaxX) x else envelope.getMaxX
    val newMinY = if (y < envelope.getMinY) y else envelope.getMinY
    val newMaxY = if (y > envelope.getMaxY) y else envelope.getMaxY
    new Envelope(newMinX, newMaxX, newMinY, newMaxY)
  }

  def expandToInclude(p: Point): Envelope = expandToInclude(p.x, p.y)

  def expandToInclude(other: Envelope): Envelope = {
    // The null checks come first because a null envelope's min and max describe no region. When
    // one side is null, the result is a copy of the other side.
    if (other.isNull) return new Envelope(envelope)
    if (envelope.isNull) return new Envelope(other)
    val newMinX = if (other.getMinX < envelope.getMinX) other.getMinX else envelope.getMinX
    val newMaxX = if (other.getMaxX > envelope.getMaxX) other.getMaxX else envelope.getMaxX
    val newMinY = if (other.getMinY < envelope.getMinY) other.getMinY else envelope.getMinY
    val newMaxY = if (other.getMaxY > envelope.getMaxY) other.getMaxY else envelope.getMaxY
    new Envelope(newMinX, newMaxX, newMinY, newMaxY)
  }

  def expandBy(distance: Double): Envelope = expandBy(distance, distance)

  /**
   * Negative deltas shrink the envelope. For example, x 0..10, y 0..4 expanded by (1, -1) gives x
   * -1..11, y 1..3.
   */
  def expandBy(deltaX: Double, deltaY: Double): Envelope = {
    val newMinX = envelope.getMinX - deltaX
    val newMaxX = envelope.getMaxX + deltaX
    val newMinY = envelope.getMinY - deltaY
    val newMaxY = envelope.getMaxY + deltaY
    new Envelope(newMinX, newMaxX, newMinY, newMaxY)
  }

  /**
   * The comparisons are strict, so points on an edge are excluded. For x 0..10, y 0..10, the point
   * (0,5) is not contained, although intersects(0,5) is true.
   */
  def contains(x: Double, y: Double): Boolean =
    x > envelope.getMinX && x < envelope.getMaxX && y > envelope.getMinY && y < envelope.getMaxY

  def contains(p: Point): Boolean = contains(p.x, p.y)

  // A degenerate envelope is tested by its corner point only
  def contains(other: Envelope): Boolean =
    // Envelopes with area use inclusive comparisons, so an equal envelope counts as contained.
    if (EnvelopeOps(other).hasBoundary)
      ((other.getMinX >= envelope.getMinX) && (other.getMaxX <= envelope.getMaxX)) && (other.getMinY >= envelope.getMinY && other.getMaxY <= envelope.getMaxY)
    else contains(other.getMinX, other.getMinY)

  /**
   * True only when some corner of other lies strictly inside this envelope. Envelopes that share
   * only edges give false, and so does an envelope that fully covers this one.
   */
  def containsCorner(other: Envelope): Boolean =
    Array(
      Point(other.getMinX, other.getMaxY),
      Point(other.getMaxX, other.getMaxY),
      Point(other.getMaxX, other.getMinY),
      Point(other.getMinX, other.getMinY)
    ).exists(p => contains(p))

  def intersects(x: Double, y: Double): Boolean =
    // Every edge counts as inside, because the negated test rejects only coordinates that lie
    // beyond a bound.
    !(x > envelope.getMaxX || x < envelope.getMinX || y > envelope.getMaxY || y < envelope.getMinY)

  def intersects(p: Point): Boolean = intersects(p.x, p.y)
  def intersects(other: Envelope): Boolean =
    !(other.getMinX > envelope.getMaxX || other.getMaxX < envelope.getMinX || other.getMinY > envelope.getMaxY || other.getMaxY < envelope.getMinY)
  def touches(other: Envelope): Boolean = {
    if (intersects(other))
      // After the intersection check, any matching bound counts: either the same side (both minX
      // equal) or facing sides (this maxX equals other's minX). Overlapping envelopes with no
      // shared coordinate give false.
      envelope.getMinX == other.getMinX || envelope.getMaxX == other.getMaxX || envelope.getMaxY == other.getMaxY || envelope.getMinY == other.getMinY ||
      (envelope.getMinX == other.getMaxX || envelope.getMaxX == other.getMinX || envelope.getMaxY == other.getMinY || envelope.getMinY == other.getMaxY)
    else false
  }

  /**
   * When only one axis has a gap, that gap is returned; otherwise the result is the diagonal. For
   * x 0..1, y 0..1 and x 4..5, y 5..6: dx is 3, dy is 4, and the result is 5.
   */
  def distance(other: Envelope): Double = {
    if (intersects(other)) 0.0
    else {
      val dx = distance(envelope.getMinX, envelope.getMaxX, other.getMinX, other.getMaxX)
      val dy = distance(envelope.getMinY, envelope.getMaxY, other.getMinY, other.getMaxY)
      if (dx == 0) dy
      else if (dy == 0) dx
      else Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2))
    }
  }

  // Gap between two intervals on one axis, 0 when they overlap
  private def distance(min1: Double, max1: Double, min2: Double, max2: Double): Double = {
    if (max1 < min2) min2 - max1
    else if (min1 > max2) min1 - max2
    else 0.0
  }
}

object EnvelopeOps {
  def apply(envelope: Envelope): EnvelopeOps = new EnvelopeOps(envelope)
  /**
   * Importing this conversion lets EnvelopeOps methods read like Envelope methods, and each call
   * builds a fresh wrapper.
   */
  implicit def envelope2envelopeOps(envelope: Envelope): EnvelopeOps = new EnvelopeOps(envelope)

  def makeEnvelope(points: List[Point]): Envelope =
    // An empty list returns the empty, null envelope unchanged.
    points.foldLeft(new Envelope())((acc, dat) => new EnvelopeOps(acc).expandToInclude(dat))

}
