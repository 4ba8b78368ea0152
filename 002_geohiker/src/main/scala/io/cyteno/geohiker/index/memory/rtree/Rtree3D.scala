/*
 * Declares a class, generic in T, that meets the MemoryIndex3D contract: insert and delete, each
 * returning a MemoryIndex, plus depth and size.
 */
package io.cyteno.geohiker.index.memory.rtree

import io.cyteno.geohiker.index.format.Entry
import io.cyteno.geohiker.index.memory.{MemoryIndex, MemoryIndex3D}

class Rtree3D[T] extends MemoryIndex3D[T] {
  override def insert(params: Entry[T]): MemoryIndex[T] = ???

  override def delete(params: Entry[T]): MemoryIndex[T] = ???

  override def depth: Int = ???

  override def size: Int = ???
}
