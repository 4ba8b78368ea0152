package io.cyteno.geohiker.index.disk

import io.cyteno.geohiker.core.geometry.{Point, PointZ}
import io.cyteno.geohiker.index.format.Box
import org.locationtech.jts.geom.Envelope

trait DiskIndex3D extends DiskIndex {
    /**
     * Disk Index에 Snapping 하는 메소드
     * @param param Spatial 정보로 사용될 수 있는 공간정보 (주로 2D Point 등)
     * @return Disk Index로 Snapping 된 정보 (e.g. Z-curve 2D -> 2D points -> 1D point)
     */
    override def encode(param: Any): Any = {
        param match {
            case ptz:PointZ => encode(ptz)
            case (pt:Point, timeStamp:String) => encode(pt, timeStamp)
            case _ => throw new Exception("Unsupported parameter.")
        }
    }

    def encode(pointZ: PointZ): Any
    def encode(point: Point, timeStamp: String): Any

    /**
     * Range Query 등을 위해 주어진 좌표 집합을 Disk Index로 Snapping 하는 메소드
     * @param param Spatial 정보로 사용될 수 있는 좌표 집합 (e.g. Envelope.get4Corners for range query)
     * @return Disk Index로 Snapping 된 정보
     */
    override def encodeRange(param: Any): List[Any] = {
        // There is no default case, so any other input throws scala.MatchError rather than the
        // Exception used by the other dispatchers.
        param match {
            case box: Box => encodeRange(box)
            // The type arguments of timeInfo are erased, so any pair whose second element is a
            // Tuple2 matches.
            case (envelope: Envelope, timeInfo: Tuple2[String, String]) => encodeRange(envelope, timeInfo)
            // The element type is erased, so any List, including a List[Point], goes to the PointZ
            // overload.
            case listPointZ:List[PointZ] => encodeRange(listPointZ)
            case (pointList: List[Point], timestamps: List[String]) => encodeRange(pointList, timestamps)
        }
    }

    def encodeRange(box: Box): List[Any]
    def encodeRange(envelope: Envelope, timeInfo: (String, String)): List[Any]
    /** Need to make T to align return types of function!*/
    def encodeRange(listPointZ: List[PointZ]): List[Any]
    def encodeRange(listPointT: List[Point], timeStamps: List[String]): List[Any]
}
