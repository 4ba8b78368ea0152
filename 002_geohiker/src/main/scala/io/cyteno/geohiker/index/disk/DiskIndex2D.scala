package io.cyteno.geohiker.index.disk

import io.cyteno.geohiker.core.geometry.Point
import org.locationtech.jts.geom.Envelope

trait DiskIndex2D extends DiskIndex {
    /**
     * Disk Index에 Snapping 하는 메소드
     * @param param Spatial 정보로 사용될 수 있는 공간정보 (주로 2D Point 등)
     * @return Disk Index로 Snapping 된 정보 (e.g. Z-curve 2D -> 2D points -> 1D point)
     */
    override def encode(param: Any): Any = {
        param match {
            case pt:Point => encode(pt)
            // Only a pair whose elements are both Ints matches, so a (Double, Double) pair falls
            // through to the exception.
            case (x:Int, y:Int) => encode(x, y)
            case _ => throw new Exception(s"${param} is not supported in this Index. ${indexName}")
        }
    }

    def encode(pt: Point): Any
    def encode(x: Int, y: Int): Any

    /**
     * Range Query 등을 위해 주어진 좌표 집합을 Disk Index로 Snapping 하는 메소드
     * @param param Spatial 정보로 사용될 수 있는 좌표 집합 (e.g. Envelope.get4Corners for range query)
     * @return Disk Index로 Snapping 된 정보
     */
    override def encodeRange(param: Any): List[Any] = {
        param match {
            case envelope:Envelope => encodeRange(envelope)
            // The element type is erased at runtime, so any List, including an empty one, takes
            // this branch.
            case pointList:List[Point] => encodeRange(pointList)
            case _ => throw new Exception(s"${param} is not supported in this Index. ${indexName}")
        }
    }
    def encodeRange(envelope: Envelope): List[Long]
    /** Need to make T to align return types of function!*/
    def encodeRange(pointList: List[Point]): List[Long]
}
