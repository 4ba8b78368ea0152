/*
 * Builds a manager around a DiskIndex chosen from a string configuration map, then forwards encode
 * calls to that indexer. The one-argument apply first wraps EmptyIndex and calls selectIndex,
 * which returns a new manager holding the chosen Z-curve indexer. The two-argument apply wraps a
 * given indexer directly. The encoding methods cast the indexer's untyped results to the caller's
 * type parameter.
 */
package io.cyteno.geohiker.index.disk

import io.cyteno.geohiker.index.disk.zcurve.{ZCurve2D, ZCurve3D, ZCurve4D}

import scala.util.Try

object DiskIndexManager extends Serializable {
    def apply(diskIndexConf: Map[String, String]) = new DiskIndexManager(diskIndexConf, new EmptyIndex).selectIndex()
    def apply(diskIndexConf: Map[String, String], indexer: DiskIndex) = new DiskIndexManager(diskIndexConf, indexer)
}

/**
 * DiskIndexManager를 통해 다양한 Indexing 기법을 관리
 * @param diskIndexConf Indexing을 위한 설정정보
 * @param indexer Indexing 기법을 수행할 Indexer 인스턴스
 */
class DiskIndexManager(diskIndexConf: Map[String, String], private val indexer: DiskIndex)  extends Serializable {
    /**
     * DiskIndexer 설정과 Geometry options를 참고로 적절한 indexer를 선택하여 DiskIndexManager에 설정하는 메서드
     */
    def selectIndex(): DiskIndexManager = {
        // A missing key falls back to its default. A timestamp value that is not a boolean string
        // also yields false, because the toBoolean failure is caught by Try.
        val indexAlgorithm = Try {
            /** Currently Z-curve is only supported. */
            diskIndexConf("indexer")
        }.getOrElse("zcurve")

        val indexDimension = Try {
            diskIndexConf("dimension")
        }.getOrElse("2D").toUpperCase()

        val useTimeStamp = Try {
            diskIndexConf("timestamp").toBoolean
        }.getOrElse(false)

        // A timestamp adds one axis: dimension "2d" with timestamp "true" becomes ("zcurve", "2D")
        // and selects ZCurve3D.
        val newIndexer = (indexAlgorithm, indexDimension) match {
            case ("zcurve", "2D") => if (useTimeStamp) new ZCurve3D(diskIndexConf) else new ZCurve2D(diskIndexConf)
            case ("zcurve", "3D") => if (useTimeStamp) new ZCurve4D(diskIndexConf) else new ZCurve3D(diskIndexConf)
            case ("hilbert", "2D") => throw new Exception(s"Hilbert curve 2D is yet supported.")
            case ("hilbert", "3D") => throw new Exception(s"Hilbert curve 3D is yet supported.")
            case _ => throw new Exception(
                s"""
          | Failed to find target Disk Indexer. Check your configurations again.
          | Indexer: ${indexAlgorithm}
          | Dimension: ${indexDimension}
          | Use time stamp: ${useTimeStamp}
          |""".stripMargin)
        }
        // The current manager keeps its old indexer, so callers must use the returned manager.
        DiskIndexManager(diskIndexConf, newIndexer)
    }

    /**
     * The cast to T is unchecked, so a wrong T fails only where the result is later used as that
     * type.
     */
    def encode[T](param: Any): T = {
        indexer.encode(param).asInstanceOf[T]
    }

    def encodeRange[T](param: Any): List[T] = {
        indexer.encodeRange(param).asInstanceOf[List[T]]
    }

    def indexerName: String = indexer.indexName
    def indexDimension: Int = indexer.dimension
}
