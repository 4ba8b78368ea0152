package io.cyteno.geohiker.index.memory.quadtree.algorithm

import scala.collection.mutable.ArrayBuffer
import org.locationtech.jts.geom.Envelope

import io.cyteno.geohiker.index.format._
import io.cyteno.geohiker.core.operator.EnvelopeOps

/**
 * Represents a node of the quadtree which is in a subLevel.<br>
 * This node can contain items and has links to the subnodes.
 */
case class SubNode[T](items: Vector[Entry[T]], subNode: ArrayBuffer[SubNode[T]], envelope: Envelope, maxDepth: Int)
  extends NodeBase[T] {

  /** The level of this node */
  private var level: Int = Int.MaxValue

  /** The depth of this node */
  private var depth: Int = -1

  /** The centre x-coordinate */
  private var centrex: Double = Double.NaN

  /** The centre y-coordinate */
  private var centrey: Double = Double.NaN

  /**
   * Gets the envelope associated with this node.
   *
   * @return the envelope
   */
  def getEnvelope: Envelope = envelope

  /**
   * Creates a new child node (convenience method to allow it to be overriden
   * by subclasses.
   *
   * The node is created all the necessary information to create its subnodes
   * already set.
   *
   * @param envelope
   * the envelope of the node to be created
   * @return the created node instance
   */
  def createNode(envelope: Envelope): SubNode[T] = {
    // The node takes its envelope and level from Key, not straight from the given envelope.
    val key = Key[T](envelope)
    createNewNode(key.getEnvelope(), key.getLevel())
  }

  /**
   * Creates a new expanded node.
   *
   * The envelope of the expanded node is given by the envelope to be inserted
   * and the envelope of the input node.
   *
   * It is recommended to use this method instead of {@link #createNode(Envelope)}
   * when creating an expanded node.
   *
   * @param subNode
   * the node to expand
   * @param addEnv
   * the envelope of the item inserted
   * @return the created node instance
   */
  def createExpanded(subNode: SubNode[T], addEnv: Envelope, depth: Int): SubNode[T] = {
    // For a point, addEnv itself is widened, which changes the caller's envelope. Example: point
    // (3, 4) becomes x 3..3.01, y 4..4.01.
    val expandEnv = if (subNode.envelope == NodeBase.initialEnv) {

      // Node is an empty node (no children)
      // Check if insertion envelope is a point, otherwise the envelope
      // of the new expanded node is still invalid for creating children
      if (addEnv.getWidth() == 0 && addEnv.getHeight == 0) {
        // Expand the envelope to include a point with a small difference
        // This will allow to insert further points
        addEnv.expandToInclude(addEnv.getMinX + 0.01, addEnv.getMinY + 0.01)
      }

      // Return the insertion envelope as expanded envelope
      addEnv

    } else {
      // Implementation of so-called tight quad tree
      EnvelopeOps(addEnv).expandToInclude(subNode.envelope)
    }

    // Create Node from expanded envelope
    val largeNode = createNode(expandEnv)

    // Check if the input node will be inserted in expanded node
    // If yes, insert node
    // If no, do nothing
    if (subNode.envelope != NodeBase.initialEnv) {
      // A placeholder node holds nothing, so only a real node is nested into the expanded one.
      largeNode.insertNode(subNode, depth)
    }

    // Return expanded parent node
    largeNode
  }

  /**
   * Creates a new node at the given level.
   */
  def createNewNode(envelope: Envelope, level: Int): SubNode[T] = {
    // Fields are set after construction because they are not constructor parameters. Example: x
    // 0..10, y 4..8 gives centre (5, 6).
    val newNode = SubNode(Vector.empty, initializeSubNode, envelope, maxDepth)
    newNode.level = level
    newNode.centrex = (envelope.getMinX + envelope.getMaxX) / 2
    newNode.centrey = (envelope.getMinY + envelope.getMaxY) / 2
    newNode
  }

  /////////////////////////////////////////////////////////////////////////////
  def getNode(searchEnv: Envelope, item: Entry[T], depth: Int): SubNode[T] = {
    val resultNode = getSubnodeIndex(searchEnv, centrex, centrey) match {
      // Index -1 means the envelope spans more than one quadrant. At maxDepth the item stays in
      // this node, which bounds the recursion.
      case index if index != -1 && depth < maxDepth =>
        // If the envelope lies completely inside a quadrant
        // then it should be added to the subtree for that quadrant

        // Get a list of subnodes (if subnode is empty then create subnode)
        val newSubNode: ArrayBuffer[SubNode[T]] = getSubNode(index)

        // Icreate new subnode based on result of subnode
        newSubNode.update(index, newSubNode(index).getNode(searchEnv, item, depth + 1))

        // Create node from result
        SubNode(items, newSubNode, envelope, maxDepth)

      case _ =>
        // If the envelope cannot be divided into quadrants,
        // then the item must be added to this node
        add(item)
    }
    // The node built above is a fresh case-class instance with level Int.MaxValue, NaN centre and
    // depth -1. These vars are not constructor fields, so they are copied here or later quadrant
    // lookups would compare against NaN.
    resultNode.level = this.level
    resultNode.centrex = this.centrex
    resultNode.centrey = this.centrey
    resultNode.depth = depth
    resultNode
  }

  /////////////////////////////////////////////////////////////////////////////
  def find(searchEnv: Envelope, item: Entry[T], depth: Int): SubNode[T] = {
    getSubnodeIndex(searchEnv, centrex, centrey) match {
      case index if index != -1 && depth < maxDepth =>

        // If the search Envelope lies completely inside a quadrant
        // then the search continues in this qudrant
        // Check existence of subnode, if no, then create a new empty subnode
        val newChild = subNode(index).envelope match {
          // Empty children are recognised by the shared placeholder envelope, not by having no
          // items.
          case env if env == NodeBase.initialEnv =>
            // Subnode is "empty", so create subnode
            createSubNode(index)
          case _ =>
            subNode(index)
        }

        // Tell new child to search children
        subNode.update(index, newChild.find(searchEnv, item, depth + 1))

        // Return this node with the updated subnode
        this.depth = depth
        // The child buffer was updated in place, so any node sharing this buffer sees the new
        // child too.
        this

      case _ =>

        // If none of the items in this node (or its sublevels) are equal to
        // target Envelope then add an item at this node
        val newNode = this.add(item)
        // add returns a new instance without level, centre or depth, so they are carried over from
        // this node.
        newNode.level = this.level
        newNode.centrex = this.centrex
        newNode.centrey = this.centrey
        newNode.depth = depth
        newNode

    }

  }

  /////////////////////////////////////////////////////////////////////////////
  def insertNode(inputNode: SubNode[T], depth: Int): SubNode[T] = {
    // First get the node index (quadrant number) corresponding to the target
    // node centrex, centrey of the current node
    val index = this.getSubnodeIndex(inputNode.envelope, centrex, centrey)

    // Remove the existing node (pointing to a subnode with envelope EMPY_ENV)
    subNode.remove(index)

    // Each branch below puts exactly one node back at index, so the buffer returns to four slots
    // in quadrant order.
    this.depth = depth

    // If the input node is "smaller size" than quadrant size (or 1 level
    // smaller level), the node is inserted in the subnode tree
    if (inputNode.level == this.level - 1) {

      // Insert input node
      subNode.insert(index, inputNode)

    } // If the input node has "bigger size than quadrant size (or 1 level
    // bigger level), a new parent node is created
    // and then return a tree with a parent node and an updated subnode tree
    // which contains the input node nested within it
    else if (depth >= maxDepth) {
      // Terminate growing tree due to max depth reached, only return
      // current node with inputNode content
      val items = inputNode.visit(inputNode.envelope)
      // At max depth the input subtree is flattened: its items join this node's items in a copy
      // that has fresh empty children.
      val newChild = SubNode(this.items ++ items,
        initializeSubNode,
        envelope,
        maxDepth)
      // The copy needs this node's level, centre and depth, since construction leaves the
      // defaults.
      newChild.level = level
      newChild.centrex = centrex
      newChild.centrey = centrey
      newChild.depth = depth
      subNode.insert(index, newChild)

    } else {
      // Create new parent node
      val newChild = createSubNode(index = index)

      // Apply fuction recursively from this parent node
      subNode.insert(index, newChild.insertNode(inputNode, depth + 1))

    }

    // Return current node
    this
  }

  /////////////////////////////////////////////////////////////////////////////
  // Helper method to create subnode in a node, until max depth is reached, if
  // by that time no items are found in the quadrant, the items of the higher
  // level node will be taken
  def getSubNode(index: Int): ArrayBuffer[SubNode[T]] = {
    // Check if list of subnodes of this node is already created,
    // if not then create the list
    val subNodes = if (subNode.isEmpty) initializeSubNode else subNode

    // Check if the subnode is already created,
    // if not then create subnode
    if (subNodes(index).getEnvelope == NodeBase.initialEnv) {
      // Update the empty subnode (which has only an envelope of NodeBase.initialEnv)
      // as a new subnode with a real envelope
      subNodes.update(index, createSubNode(index))
      // Return list of subnodes once the subnode is initialized with an envelope
      subNodes
    } else {
      // If the envelope of the subnode already exists, return the list of subnodes
      subNodes
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Helper method to create a subnode of a node
  def createSubNode(index: Int): SubNode[T] = {
    // Only indexes 0 to 3 are matched; any other value throws a MatchError. Example: for x 0..10,
    // y 0..8 with centre (5, 4), index 3 gives x 5..10, y 4..8.
    val (minx, maxx, miny, maxy) = index match {
      case 0 =>
        // LL
        val minx = envelope.getMinX
        val maxx = centrex
        val miny = envelope.getMinY
        val maxy = centrey
        (minx, maxx, miny, maxy)
      case 1 =>
        // LR
        val minx = centrex
        val maxx = envelope.getMaxX
        val miny = envelope.getMinY
        val maxy = centrey
        (minx, maxx, miny, maxy)
      case 2 =>
        // UL
        val minx = envelope.getMinX
        val maxx = centrex
        val miny = centrey
        val maxy = envelope.getMaxY
        (minx, maxx, miny, maxy)
      case 3 =>
        // UR
        val minx = centrex
        val maxx = envelope.getMaxX
        val miny = centrey
        val maxy = envelope.getMaxY
        (minx, maxx, miny, maxy)
    }
    // The JTS constructor takes (x1, x2, y1, y2), not (minx, miny, maxx, maxy). Sibling quadrants
    // share the centre lines as edges.
    val sqEnv = new Envelope(minx, maxx, miny, maxy)
    // A child is always one level below its parent.
    createNewNode(sqEnv, level - 1)
  }

  /////////////////////////////////////////////////////////////////////////////
  // Helper method to create a subnode of a node
  def getNewSubNode(newItems: Vector[Entry[T]], newSubnode: ArrayBuffer[SubNode[T]], newEnv: Envelope): SubNode[T] = {
    // Same copy rule as elsewhere: level, centre and depth do not survive construction.
    val newNode = SubNode(newItems, newSubnode, newEnv, maxDepth)
    newNode.level = level
    newNode.centrex = centrex
    newNode.centrey = centrey
    newNode.depth = depth
    newNode
  }

  /**
   * Removes an item from the subnode
   *
   * @param env
   * the envelope key of the item.
   * @param item
   * the item to remove.
   * @return the node without the item.
   */
  def remove(env: Envelope, item: Object): SubNode[T] = {
    if (!isSearchMatch(env))
      // A non-matching envelope is only logged; removal still goes ahead.
      println("INFO: there is no matching envelope")

    // Apply the removal of the item to the subnodes which hold items; the buffer keeps its four
    // slots, and a pruned child becomes an empty placeholder
    val removeInSubnode = subNode.map(sn => if (sn.isEmpty) sn else sn.remove(env, item))

    val newSubNode = removeInSubnode
      .map(sn => sn.isPrunable() match {
        case true => SubNode.empty[T](maxDepth)
        case false => sn
      })

    // In current node, remove all items which matches with input item
    val foundInItems = items.contains(item)

    val newitems = foundInItems match {
      // Every item equal to the target is dropped, not just the first.
      case true => items.filter(it => it != item)
      case false => items
    }

    getNewSubNode(newitems, newSubNode, envelope)
  }

  /**
   * Initialize an empty subnode.
   *
   * @return ArrayBuffer of empty subnodes.
   */
  override def initializeSubNode: ArrayBuffer[SubNode[T]] =
    SubNode.initializeSubNode(maxDepth)

  /**
   * Returns a new node that shares this node's child buffer; level, centre and depth are left at
   * their defaults.
   */
  override def add(item: Entry[T]): SubNode[T] =
    SubNode(items :+ item, subNode, envelope, maxDepth)

  override def isSearchMatch(searchEnv: Envelope): Boolean =
    // A null search envelope never matches.
    if (searchEnv == null) false
    else EnvelopeOps(envelope).intersects(searchEnv)

}

object SubNode {

  /**
   * Creates an empty subnode with an initial envelope of NodeBase.initialEnv
   */
  def empty[T](maxDepth: Int): SubNode[T] = SubNode(
    Vector.empty,
    new ArrayBuffer[SubNode[T]](4),
    NodeBase.initialEnv,
    maxDepth)

  /**
   * Initialize an empty subnode.
   *
   * @param maxDepth
   * a maxDepth parameter.
   * @return ArrayBuffer of empty subnodes.
   */
  def initializeSubNode[T](maxDepth: Int): ArrayBuffer[SubNode[T]] =
    // Four distinct placeholders, one per quadrant index 0 to 3. The other methods index into this
    // buffer and expect exactly four slots.
    ArrayBuffer[SubNode[T]](empty[T](maxDepth), empty[T](maxDepth), empty[T](maxDepth), empty[T](maxDepth))

}
