package io.cyteno.geohiker.index.disk

import io.cyteno.geohiker.core.geometry.PointZ
import io.cyteno.geohiker.index.format.Box

trait DiskIndex4D extends DiskIndex {
    /**
     * Disk Index에 Snapping 하는 메소드
     * @param param Spatial 정보로 사용될 수 있는 공간정보 (주로 2D Point 등)
     * @return Disk Index로 Snapping 된 정보 (e.g. Z-curve 2D -> 2D points -> 1D point)
     */
    override def encode(param: Any): Any = {
        param match {
            case (ptz:PointZ, timeStamp:String) => encode(ptz, timeStamp)
            case _ => throw new Exception(s"${param} is not supported in this Index. ${indexName}")
        }
    }

    def encode(pointZ: PointZ, timeStamp: String): Any

    /**
     * Range Query 등을 위해 주어진 좌표 집합을 Disk Index로 Snapping 하는 메소드
     * @param param Spatial 정보로 사용될 수 있는 좌표 집합 (e.g. Envelope.get4Corners for range query)
     * @return Disk Index로 Snapping 된 정보
     */
    override def encodeRange(param: Any): List[Any] =  {
        param match {
            // Only the shape is checked, since the String type arguments are erased; any Tuple2 as
            // the second element matches.
            case (box: Box, timeStamp: (String, String)) => encodeRange(box, timeStamp)
            // Both list element types are erased, so any pair of Lists matches; wrong elements
            // fail later with ClassCastException when the overload uses them.
            case (listPointZ:List[PointZ], timeStamp: List[String]) => encodeRange(listPointZ, timeStamp)
            case _ => throw new Exception(s"${param} is not supported in this Index. ${indexName}")
        }
    }

    def encodeRange(box: Box, timeStamp: (String, String)): List[Any]
    def encodeRange(listPointZ: List[PointZ], timeStamp: List[String]): List[Any]
}
