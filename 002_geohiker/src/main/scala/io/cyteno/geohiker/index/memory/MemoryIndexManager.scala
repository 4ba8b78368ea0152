/*
 * Builds and wraps the in-memory index named by a string configuration map. The companion's
 * one-argument apply starts with an EmptyMemoryIndex and calls selectIndexer, which reads the
 * indexer, dimension and timestamp keys and returns a new manager around a quadtree. After that,
 * insert and delete hand the entry to the wrapped index and wrap whatever index it returns in a
 * fresh manager, so callers must keep the returned manager.
 */
package io.cyteno.geohiker.index.memory

/**
  * Entry class for the memory-index
  */
import io.cyteno.geohiker.Exception.MemoryIndexException
import io.cyteno.geohiker.index.format.Entry
import io.cyteno.geohiker.index.memory.quadtree.{QuadTree2D, QuadTree3D, QuadTree4D}

import scala.util.Try

class MemoryIndexManager[T](memoryIndexConf: Map[String, String],
                            indexer: MemoryIndex[T]) extends Serializable {
  def selectIndexer(): MemoryIndexManager[T] = {
    // A missing key or an unparsable timestamp falls back to the default; dimension is upper-cased
    // but indexer is not, so "QuadTree" reaches the error case.
    val indexAlgorithm = Try(memoryIndexConf("indexer")).getOrElse("quadtree")
    val indexDimension = Try(memoryIndexConf("dimension")).getOrElse("2D").toUpperCase()
    val useTimeStamp = Try(memoryIndexConf("timestamp").toBoolean).getOrElse(false)
    (indexAlgorithm, indexDimension) match {
      case ("quadtree", "2D") =>
        val newIndexer =
          if (useTimeStamp == false){
            QuadTree2D[T](memoryIndexConf)
          } else {
            new QuadTree3D[T](memoryIndexConf)
          }
        MemoryIndexManager(memoryIndexConf, newIndexer)
      case ("quadtree", "3D") =>
        val newIndexer =
          if(useTimeStamp == false){
            new QuadTree3D[T](memoryIndexConf)
          } else {
            new QuadTree4D[T](memoryIndexConf)
          }
        MemoryIndexManager(memoryIndexConf, newIndexer)
      case ("rtree", "2D") => throw new Exception("Rtree 2D is yet supported.")
      case ("rtree", "3D") => throw new Exception("Rtree 3D is yet supported.")
      case _ => throw  new MemoryIndexException(
        s"""
           | Failed to find target In-Memory Indexer. Check your configurations again.
           | Indexer: ${indexAlgorithm}
           | Dimension: ${indexDimension}
           | Use time stamp: ${useTimeStamp}
           |""".stripMargin
      )
    }
  }

  def insert(params: Entry[T]): MemoryIndexManager[T] =
    MemoryIndexManager(memoryIndexConf, indexer.insert(params))
  def delete(params: Entry[T]): MemoryIndexManager[T] =
    MemoryIndexManager(memoryIndexConf, indexer.delete(params))
  def query(range: Any): Seq[Entry[T]] = {
    // The always-true condition returns everything the indexer finds for the range.
    query(range, (_ => true))
  }
  def query(range: Any, condition: Entry[T] => Boolean) = indexer.query(range, condition)
  def size: Int = indexer.size
}

object MemoryIndexManager extends Serializable {
  def apply[T](memoryIndexConf: Map[String, String]): MemoryIndexManager[T] =
    new MemoryIndexManager[T](memoryIndexConf, new EmptyMemoryIndex[T]).selectIndexer()
  def apply[T](memoryIndexConf: Map[String, String], indexer: MemoryIndex[T]): MemoryIndexManager[T] = {
    new MemoryIndexManager[T](memoryIndexConf, indexer)
  }
}
