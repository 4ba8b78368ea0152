package io.cyteno.geohiker.core.operator

import io.cyteno.geohiker.core.geometry.Point

private[geohiker] object GeneralOps {
  implicit class RedundantPoints(points: List[Point]) {
    // True when no two points share both x and y
    def areDistinct: Boolean = {
      // Groups by x, then by y within each x group; any group of two or more is a repeated point.
      // An empty list gives true.
      val groupedX   = points.groupBy(_.x).toList
      val groupedXY  = groupedX.map(_._2.groupBy(_.y).values.toList)
      val filtering  = groupedXY.flatMap(_.filter(_.size > 1))
      filtering.isEmpty
    }
  }
}
