/*
 * Three-dimensional quadtree that the manager builds for 2D with timestamps or for 3D without; its
 * query comes from MemoryIndex3D and always throws.
 */
package io.cyteno.geohiker.index.memory.quadtree

import io.cyteno.geohiker.index.format.Entry
import io.cyteno.geohiker.index.memory.{MemoryIndex, MemoryIndex3D}

class QuadTree3D[T](indexConf: Map[String, String])
  extends MemoryIndex3D[T] {

  override def insert(params: Entry[T]): MemoryIndex[T] =
    ???
  override def delete(params: Entry[T]): MemoryIndex[T] = ???

  override def depth: Int = ???
  override def size: Int = ???
}
