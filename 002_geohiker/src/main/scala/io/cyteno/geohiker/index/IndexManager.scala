/*
 * Holds an index configuration and per-table IndexMetaInfo fixed at construction; mutating calls
 * return the same instance for chaining, and metadata lookups read only the constructor map.
 */
package io.cyteno.geohiker.index

import org.locationtech.jts.geom.Envelope
import io.cyteno.geohiker.index.format.Box
import io.cyteno.geohiker.index.format.Entry
import io.cyteno.geohiker.index.format.IndexMetaInfo

class IndexManager[T](
  indexConf: Map[String, String],
  metaInfoList: Map[String, IndexMetaInfo]
) {

  def create(indexConf: Map[String, String]): IndexManager[T] = {
    this
  }

  def insert(entry: Entry[T], tableName: String): IndexManager[T] = {
    this
  }

  def delete(entry: Entry[T], tableName: String): IndexManager[T] = {
    this
  }

  def rangeQuery(range: Either[Envelope, Box]): List[(Long, Long)] = {
    List((1L, 2L))
  }

  def getIndexMetaInfo(
    tableName: List[String] = List.empty
  ): Map[String, IndexMetaInfo] = {
    // An empty list, the default, means all tables.
    if (tableName.isEmpty)
      metaInfoList
    else {
      // With keys a and b, asking for List(b, z) yields only b; unknown names are skipped, and if
      // none match an empty Map results.
      val outMetaInfoList = metaInfoList.filterKeys(tableName.contains(_) == true)
      if (outMetaInfoList.nonEmpty)
        outMetaInfoList
      else
        Map.empty
    }
  }
}
