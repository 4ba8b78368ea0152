/*
 * Holds the top level of a quadtree of entries, split into quadrants around the origin (0, 0).
 * Insert uses getSubnodeIndex to send an item's envelope to one of four children, enlarging that
 * child when it can't contain the envelope. Items that straddle quadrants stay in the root's own
 * vector. Each update returns a new Root, but once the child buffer exists it is written in place,
 * so earlier roots share it.
 */
package io.cyteno.geohiker
package index.memory
package quadtree.algorithm

import core.geometry.Point
import index.format.Entry

import org.locationtech.jts.geom.Envelope
import scala.collection.mutable.ArrayBuffer

case class Root[T](items: Vector[Entry[T]],
                   subNode: ArrayBuffer[SubNode[T]],
                   envelope: Envelope,
                   maxDepth: Int)
    extends NodeBase[T] {
  private val depth                  = 1
  final val origin                   = Point(0, 0)

  def insert(envelopeOfItem: Envelope, item: Entry[T]): Root[T] = {
    val newSubNode = {
      if (subNode.isEmpty) initializeSubNode
      else subNode
    }
    // An index of -1 means the envelope crosses an axis through the origin.
    val index = getSubnodeIndex(envelopeOfItem, origin.x, origin.y)

    // items that fit no single quadrant stay at the root
    if (index == -1) this.add(item)
    else {
      val node = newSubNode(index)
      val largeNode = {
        if (node != null && node.getEnvelope.contains(envelopeOfItem))
          insertContained(subNode(index), envelopeOfItem, item)
        else {
          // The child is enlarged to cover the item at depth 2 before the descent.
          val largeNode = node.createExpanded(node, envelopeOfItem, depth + 1)
          insertContained(largeNode, envelopeOfItem, item)
        }
      }
      newSubNode(index) = largeNode
      Root(items, newSubNode, envelope, maxDepth)
    }
  }

  def insertContained(tree: SubNode[T],
                      envelopeOfItem: Envelope,
                      item: Entry[T]): SubNode[T] = {
    val isZeroX = IntervalSize(envelopeOfItem.getMinX, envelopeOfItem.getMaxX)
    val isZeroY = IntervalSize(envelopeOfItem.getMinY, envelopeOfItem.getMaxY)

    // If IntervalSize holds on either axis, the item goes through find; otherwise it goes through
    // getNode.
    if (isZeroX || isZeroY) tree.find(envelopeOfItem, item, depth + 1)
    else tree.getNode(envelopeOfItem, item, depth + 1)
  }

  def remove(envelope: Envelope, item: AnyRef): Root[T] = {
    if (!isSearchMatch(envelope))
      println("INFO: there is no matching envelope")

    // Removal goes into each child that holds items; the buffer keeps its four slots.
    val removeInSubnode: ArrayBuffer[SubNode[T]] =
      subNode.map(sn => if (sn.isEmpty) sn else sn.remove(envelope, item))

    val newSubNode =
      removeInSubnode.map(sn => {
        // Prunable children are swapped for empty ones, so the buffer keeps its slots filled.
        if (!sn.isPrunable) sn
        else SubNode.empty[T](maxDepth)
      })

    val foundInItems: Boolean = items.contains(item)
    val newItems =
      // Filtering drops every entry equal to item, not only the first.
      if (foundInItems) items.filter(_ != item)
      else items

    Root(newItems, newSubNode, this.envelope, maxDepth)
  }

  override def add(item: Entry[T]): Root[T] =
    Root(items :+ item, subNode, envelope, maxDepth)

  override def initializeSubNode: ArrayBuffer[SubNode[T]] =
    SubNode.initializeSubNode(maxDepth)

  override def isSearchMatch(searchEnv: Envelope) = true
}

object Root {
  def empty[T](maxDepth: Int): Root[T] =
    Root(Vector.empty[Entry[T]],
         new ArrayBuffer[SubNode[T]](4),
         NodeBase.initialEnv,
         maxDepth)
}
