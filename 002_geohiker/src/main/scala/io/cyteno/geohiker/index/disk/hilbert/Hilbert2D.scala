/*
 * Declares a two-dimensional disk index built from a string configuration map, with members for
 * its name and dimension and for turning points, cell positions, envelopes and point lists into
 * Long keys.
 */
package io.cyteno.geohiker.index.disk.hilbert

import io.cyteno.geohiker.core.geometry.Point
import io.cyteno.geohiker.index.disk.DiskIndex2D
import org.locationtech.jts.geom.Envelope

class Hilbert2D(indexConf : Map[String, String]) extends DiskIndex2D {
    override def dimension: Int = ???

    override def indexName: String = ???

    override def encode(pt: Point): Long = ???

    override def encode(x: Int, y: Int): Long = ???

    override def encodeRange(envelope: Envelope): List[Long] = ???

    override def encodeRange(pointList: List[Point]): List[Long] = ???
}
