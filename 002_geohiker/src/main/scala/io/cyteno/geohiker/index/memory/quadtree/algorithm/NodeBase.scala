package io.cyteno.geohiker.index.memory.quadtree.algorithm

import io.cyteno.geohiker.index.format.Entry
import org.locationtech.jts.geom.Envelope

import scala.collection.mutable.ArrayBuffer

/**
 * The common part of Root and SubNode. A child whose envelope is NodeBase.initialEnv is an empty
 * placeholder that holds a quadrant's slot.
 */
trait NodeBase[T] extends Serializable {
  def items: Vector[Entry[T]]
  def subNode: ArrayBuffer[SubNode[T]]
  def envelope: Envelope
  def add(item: Entry[T]): NodeBase[T]
  def initializeSubNode: ArrayBuffer[SubNode[T]]
  def isSearchMatch(searchEnv: Envelope): Boolean

  /**
   * The quadrant (0 lower left, 1 lower right, 2 upper left, 3 upper right) that holds env
   * whole, or -1 when env spans the centre.
   */
  def getSubnodeIndex(env: Envelope, centrex: Double, centrey: Double): Int =
    org.locationtech.jts.index.quadtree.NodeBase.getSubnodeIndex(env, centrex, centrey)

  private def realSubNodes: Seq[SubNode[T]] = subNode.filter(_.envelope != NodeBase.initialEnv)

  /**
   * The entries of every node that matches searchEnv whose own envelopes meet it.
   */
  def visit(searchEnv: Envelope): Seq[Entry[T]] =
    if (!isSearchMatch(searchEnv)) Seq.empty
    else items.filter(_.geom.getEnvelopeInternal.intersects(searchEnv)) ++ realSubNodes.flatMap(_.visit(searchEnv))

  def size(): Int = items.size + subNode.map(_.size()).sum

  def getDepth(): Int = (0 +: realSubNodes.map(_.getDepth())).max + 1

  def isEmpty: Boolean = items.isEmpty && subNode.forall(_.isEmpty)

  def isPrunable(): Boolean = items.isEmpty && realSubNodes.isEmpty
}

object NodeBase {
  val initialEnv: Envelope = new Envelope()
}
