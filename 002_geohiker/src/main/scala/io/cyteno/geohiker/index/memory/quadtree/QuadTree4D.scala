/*
 * Four-dimensional quadtree that the manager builds only for 3D with timestamps; its query comes
 * from MemoryIndex4D and always throws.
 */
package io.cyteno.geohiker.index.memory.quadtree

import io.cyteno.geohiker.index.format.Entry
import io.cyteno.geohiker.index.memory.{MemoryIndex, MemoryIndex4D}

class QuadTree4D[T](indexConf: Map[String, String])
  extends MemoryIndex4D[T] {

  override def insert(params: Entry[T]): MemoryIndex[T] = ???

  override def delete(params: Entry[T]): MemoryIndex[T] = ???

  override def depth: Int = ???
  override def size: Int = ???
}
