/*
 * Turns a QuadTree2D index into drawable rectangles. nodeDepth walks the tree from its root and
 * lists each active node envelope and each stored item envelope with a depth level. maxView gives
 * a view box centred on the origin that holds all of the root's subnodes. The given MemoryIndex is
 * cast to QuadTree2D when the visualizer is built.
 */
package io.cyteno.geohiker.index.memory.visualizer

import io.cyteno.geohiker.core.operator.EnvelopeOps
import io.cyteno.geohiker.index.memory.MemoryIndex
import io.cyteno.geohiker.index.memory.quadtree.QuadTree2D
import io.cyteno.geohiker.index.memory.quadtree.algorithm._
import org.locationtech.jts.geom.Envelope

class QuadTreeVisualizer[T](override val width: Int,
                            override val height: Int,
                            override val tree: MemoryIndex[T],
                            dimension: Int,
                            defaultMaxDepth: Int) extends Visualizer[T] {
  /**
   * A tree that is not a QuadTree2D throws ClassCastException here, when the visualizer is built.
   */
  private val quadTree = tree.asInstanceOf[QuadTree2D[T]]

  override def nodeDepth: Vector[(Envelope, Int)] = {
    val buf = scala.collection.mutable.ArrayBuffer.empty[(Envelope, Int)]
    def go(n: NodeBase[T], d: Int): Unit = {
      buf.append((n.envelope, d))
      // Items sit one level below their node, and children then start two levels down so they
      // don't share the items' level: a node at 1 with items gives items at 2 and children at 3.
      val next = if(n.items.isEmpty) {
        1
      } else {
        n.items.map(e => (e.geom.getEnvelopeInternal, d + 1)).foreach(buf.append(_))
        2
      }
      // Subnodes whose envelope still equals NodeBase.initialEnv count as unused and are not
      // visited.
      val activeSubNodes = n.subNode.filter(sn => sn.envelope != NodeBase.initialEnv)
      if(activeSubNodes.nonEmpty) {
        activeSubNodes.foreach(sn => go(sn, d + next))
      }
    }
    val rootEnv = this.maxView
    // items stored directly on the root
    val startD = if(quadTree.root.items.isEmpty) {
      1
    } else {
      quadTree.root.items.map(e => (e.geom.getEnvelopeInternal, 1)).foreach(buf.append(_))
      2
    }
    // The root is drawn with the view box at level 0, not with its own envelope.
    buf.append((rootEnv, 0)) // write root
    quadTree.root.subNode.filter(sn => sn.envelope != NodeBase.initialEnv).foreach(sn => go(sn, startD))
    println(s"Buffer size: ${buf.size}")
    // Sorting by level puts the shallower levels first, so deeper ones are painted over them.
    buf.toVector.sortWith((x, y) => x._2 < y._2)
  }

  override def maxView: Envelope = quadTree.root match {
    // An empty root gives a zero-size view.
    case r if r == Root.empty[T](defaultMaxDepth) => new Envelope(0,0,0,0)
    case _ =>
      val expandedEnv = quadTree.root.subNode.foldLeft(new Envelope(0, 0, 0, 0)) { (acc, dat) =>
        EnvelopeOps(acc).expandToInclude(dat.envelope)
      }
      // Keeps the bound with the larger magnitude, sign included. For x from -7 to 2, maxX is -7
      // and the JTS Envelope orders the bounds into -7..7.
      val maxX = if(math.abs(expandedEnv.getMinX) > math.abs(expandedEnv.getMaxX)) {
        expandedEnv.getMinX
      } else {
        expandedEnv.getMaxX
      }
      val maxY = if(math.abs(expandedEnv.getMinY) > math.abs(expandedEnv.getMaxY)) {
        expandedEnv.getMinY
      } else {
        expandedEnv.getMaxY
      }
      new Envelope(-maxX, maxX, -maxY, maxY)
  }
}
