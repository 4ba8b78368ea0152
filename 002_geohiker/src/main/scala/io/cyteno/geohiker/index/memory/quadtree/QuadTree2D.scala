/*
 * Two-dimensional quadtree index that keys each entry by the bounding envelope of its geometry and
 * delegates storage and search to a Root. Insert and delete build a new QuadTree2D around the Root
 * those calls return, and queries filter whatever Root.visit yields for an envelope.
 */
package io.cyteno.geohiker.index.memory.quadtree

import io.cyteno.geohiker.index.format.Entry
import io.cyteno.geohiker.index.memory.quadtree.algorithm.Root
import io.cyteno.geohiker.index.memory.{MemoryIndex, MemoryIndex2D}
import org.locationtech.jts.geom.{Envelope, Geometry}

import scala.util.Try

class QuadTree2D[T](indexConf: Map[String, String], val root: Root[T], treeSize: Int)
  extends MemoryIndex2D[T] with Serializable {

  /**
   * params.geom must be a JTS Geometry, or the cast throws ClassCastException.
   */
  override def insert(params: Entry[T]): MemoryIndex[T] = {
    QuadTree2D[T](indexConf,
      root.insert(params.geom.asInstanceOf[Geometry].getEnvelopeInternal, params),
      treeSize + 1)
  }
  override def delete(params: Entry[T]): MemoryIndex[T] =
    QuadTree2D[T](indexConf,
      root.remove(params.geom.asInstanceOf[Geometry].getEnvelopeInternal, params),
      treeSize - 1)

  override def query(envelope: Envelope, condition: Entry[T] => Boolean): Seq[Entry[T]] = {
    root.visit(envelope).filter(condition(_))
  }
  override def query(listEnv: List[Envelope], condition: Entry[T] => Boolean) : Seq[Entry[T]] = {
    // Each entry once, however many of the envelopes it meets.
    listEnv.flatMap(query(_, condition)).distinct
  }
  def depth: Int = root.getDepth()
  /**
   * Counts through the root, reading 0 when no root is set.
   */
  override def size: Int = if( root != null ) root.size() else 0
}

object QuadTree2D extends Serializable {
  def apply[T](indexConf: Map[String, String]): QuadTree2D[T] = {
    // A missing or non-integer maxDepth gives 25.
    val maxDepth = Try(indexConf("maxDepth").toInt).getOrElse(25)
    new QuadTree2D[T](indexConf, Root.empty[T](maxDepth), 0)
  }
  def apply[T](indexConf: Map[String, String], root: Root[T], treeSize: Int): QuadTree2D[T] =
    new QuadTree2D[T](indexConf, root, treeSize)
}
