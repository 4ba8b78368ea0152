/*
 * Contract for a serializable in-memory index over Entry values, where insert and delete return
 * the index to use from then on, plus a placeholder implementation that holds nothing.
 */
package io.cyteno.geohiker.index.memory

import io.cyteno.geohiker.Exception.MemoryIndexException
import io.cyteno.geohiker.index.format.Entry

trait MemoryIndex[T] extends Serializable {

  def insert(params: Entry[T]): MemoryIndex[T]
  def delete(params: Entry[T]): MemoryIndex[T]
  def query(range: Any, condition: Entry[T] => Boolean): Seq[Entry[T]]
  def depth: Int
  def size: Int
}

class EmptyMemoryIndex[T] extends MemoryIndex[T] {
  override def insert(params: Entry[T]): MemoryIndex[T] = {
    throw new MemoryIndexException("EmptyMemoryIndex support nothing")
  }
  override def delete(params: Entry[T]): MemoryIndex[T] = {
    throw new MemoryIndexException("EmptyMemoryIndex support nothing")
  }
  override def query(range: Any, condition: Entry[T] => Boolean): Seq[Entry[T]] = {
    throw new MemoryIndexException("EmptyMemoryIndex support nothing")
  }
  /**
   * A depth of -1 and a size of 0 mark that no tree exists yet; insert, delete and query all
   * throw.
   */
  override def depth: Int = -1
  override def size: Int = 0
}
