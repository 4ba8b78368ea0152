/*
 * Three-dimensional index contract whose untyped query rejects every range by throwing
 * MemoryIndexException, adding no query of its own.
 */
package io.cyteno.geohiker.index.memory

import io.cyteno.geohiker.Exception.MemoryIndexException
import io.cyteno.geohiker.index.format.Entry
trait MemoryIndex3D[T] extends MemoryIndex[T]{

  override def query(range: Any, condition: Entry[T] => Boolean): Seq[Entry[T]] = {
    throw new MemoryIndexException("Unsupported Query Range")
  }
}
