/*
 * Adds envelope and envelope-list queries to MemoryIndex and routes the untyped query(range) to
 * them by the runtime type of range.
 */
package io.cyteno.geohiker.index.memory

import io.cyteno.geohiker.Exception.MemoryIndexException
import io.cyteno.geohiker.index.format.Entry
import org.locationtech.jts.geom.Envelope

trait MemoryIndex2D[T] extends MemoryIndex[T]{
  def query(envelope: Envelope, condition: Entry[T] => Boolean): Seq[Entry[T]]
  def query(listEnv: List[Envelope], condition: Entry[T] => Boolean): Seq[Entry[T]]
  override def query(range: Any, condition: Entry[T] => Boolean): Seq[Entry[T]] = {
    range match {
      case v: Envelope => query(v, condition)
      case v: List[Envelope] => query(v, condition)
      // Any range that is neither an Envelope nor a List ends here, for example a Polygon.
      case _ => throw new MemoryIndexException("Unsupported Query Range")
    }
  }
}
