/*
 * Declares a class, generic in the payload type T, that meets the MemoryIndex2D contract: queries
 * over one JTS Envelope or a list of them, each filtered by an Entry predicate, plus insert and
 * delete returning a MemoryIndex, depth and size.
 */
package io.cyteno.geohiker.index.memory.rtree
import io.cyteno.geohiker.index.format.Entry
import io.cyteno.geohiker.index.memory.{ MemoryIndex, MemoryIndex2D }
import org.locationtech.jts.geom.Envelope

class Rtree2D[T] extends MemoryIndex2D[T] {
  override def query(envelope: Envelope, condition: (Entry[T]) => Boolean): Seq[Entry[T]] = ???

  override def query(listEnv: List[Envelope], condition: (Entry[T]) => Boolean): Seq[Entry[T]] = ???

  override def insert(params: Entry[T]): MemoryIndex[T] = ???

  override def delete(params: Entry[T]): MemoryIndex[T] = ???

  override def depth: Int = ???

  override def size: Int = ???
}
