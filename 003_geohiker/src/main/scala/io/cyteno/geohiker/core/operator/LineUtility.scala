package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry.{LineString, Point}

import scala.annotation.tailrec

class LineUtility {
  /**
   * Twice the signed area of p1, p2, p3: positive counterclockwise, negative clockwise, zero
   * collinear, e.g. (0,0), (1,0), (0,1) gives 1.
   */
  def ccw(p1: Point, p2: Point, p3: Point): Double =
    (p2.x - p1.x) * (p3.y - p1.y) - (p3.x - p1.x) * (p2.y - p1.y)

  /**
   * Reads only the first two points of each list; each segment must straddle the other. Zero
   * products from touching or collinear points never count as crossing.
   */
  def isIntersected(l1: List[Point], l2: List[Point]): Boolean =
    ccw(l1(0), l1(1), l2(0)) * ccw(l1(0), l1(1), l2(1)) < 0 && ccw(l2(0), l2(1), l1(0)) * ccw(l2(0), l2(1), l1(1)) < 0

  def isSimple(line: LineString): Boolean = {
    val lines = line.pts.sliding(2).toList

    @tailrec
    def intersector(line: List[Point], lines: List[List[Point]]): Boolean = lines match {
      case h :: t =>
        if (lines.exists(l => isIntersected(line, l))) false
        else intersector(h, t)
      case Nil => true
    }

    intersector(lines.head, lines.tail)
  }
}
object LineUtility {
  def apply(): LineUtility = new LineUtility()
}
