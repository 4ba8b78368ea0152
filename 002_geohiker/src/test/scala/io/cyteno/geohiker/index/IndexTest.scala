package io.cyteno.geohiker.index

import java.io.File
import javax.imageio.ImageIO

import io.cyteno.geohiker.core.geometry.{ Geometry, Point }
import io.cyteno.geohiker.core.repr.WktReader
import io.cyteno.geohiker.index.disk.DiskIndexManager
import io.cyteno.geohiker.index.format.{ Entry, IndexMetaInfo }
import io.cyteno.geohiker.index.memory.MemoryIndexManager
import io.cyteno.geohiker.index.memory.quadtree.QuadTree2D
import io.cyteno.geohiker.index.memory.visualizer.QuadTreeVisualizer
import org.junit.Assert._
import org.junit.Test
import org.locationtech.jts.geom.Envelope

class IndexTest {

  private val random = new scala.util.Random(7)
  private val entries: List[Entry[Int]] =
    (0 until 60).map { i =>
      val (x, y) = (random.nextInt(200) - 100 + 0.5, random.nextInt(200) - 100 + 0.5)
      val geom: Geometry =
        if (i % 3 == 0) WktReader.readText(s"POLYGON(($x $y,${x + 4} $y,${x + 4} ${y + 3},$x $y))")
        else Point(x, y)
      Entry(geom, i)
    }.toList

  private def meets(range: Envelope): List[Entry[Int]] =
    entries.filter(_.geom.getEnvelopeInternal.intersects(range))

  private def ids(found: Seq[Entry[Int]]): List[Int] = found.map(_.values).toList.sorted

  @Test def memoryIndexInsertQueryDelete(): Unit = {
    val manager = entries.foldLeft(MemoryIndexManager[Int](Map("maxDepth" -> "12")))(_ insert _)
    assertEquals(entries.size, manager.size)

    val range = new Envelope(-40, 30, -25, 60)
    assertFalse(meets(range).isEmpty)
    assertEquals(ids(meets(range)), ids(manager.query(range)))

    val ranges = List(range, new Envelope(0, 90, 0, 90))
    assertEquals(ids((meets(ranges.head) ++ meets(ranges(1))).distinct), ids(manager.query(ranges)))
    assertEquals(ids(meets(range)).filter(_ % 2 == 0), ids(manager.query(range, (e: Entry[Int]) => e.values % 2 == 0)))

    val gone = meets(range).head
    val after = manager.delete(gone)
    assertEquals(entries.size - 1, after.size)
    assertEquals(ids(meets(range)).filterNot(_ == gone.values), ids(after.query(range)))
    assertEquals(ids(entries).filterNot(_ == gone.values), ids(after.query(new Envelope(-200, 200, -200, 200))))
    // every node keeps its own bounds, so the entries away from the deleted one are still found
    assertTrue(entries.filterNot(_ == gone).forall(e => after.query(e.geom.getEnvelopeInternal).contains(e)))
  }

  @Test def quadTreeDepthAndPicture(): Unit = {
    val tree = entries.foldLeft(QuadTree2D[Int](Map("maxDepth" -> "12")): io.cyteno.geohiker.index.memory.MemoryIndex[Int])(_ insert _)
    assertEquals(1, QuadTree2D[Int](Map[String, String]()).depth)
    assertTrue(tree.depth > 2)
    val file = File.createTempFile("quadtree", ".png")
    new QuadTreeVisualizer[Int](320, 240, tree, 2, 12).saveTo(file, "png")
    val image = ImageIO.read(file)
    assertEquals(320, image.getWidth)
    assertEquals(240, image.getHeight)
    file.delete()
  }

  @Test def diskIndexEncodesZCurve(): Unit = {
    val manager = DiskIndexManager(Map("boundary" -> "ENV[0:16, 0:16]", "maxBit" -> "4"))
    assertEquals(7L, manager.encode[Long](Point(3, 1)))
    assertEquals(255L, manager.encode[Long](Point(15.5, 15.5)))
    assertEquals(List(0L, 2L, 1L, 3L), manager.encodeRange[Long](new Envelope(0, 1, 0, 1)))
    assertEquals(List(7L, 0L), manager.encodeRange[Long](List(Point(3, 1), Point(0, 0))))
    assertEquals(3L, DiskIndexManager(Map("maxBit" -> "1")).encode[Long](Point(10, 10)))
    assertEquals("Z-Curve 2D", manager.indexerName)
  }

  @Test def diskIndexRejects(): Unit = {
    def rejected(block: => Any): Unit = try { block; fail() } catch { case _: Exception => }
    val manager = DiskIndexManager(Map("boundary" -> "ENV[0:16, 0:16]", "maxBit" -> "4"))
    rejected(manager.encode[Long](Point(16, 0)))
    rejected(manager.encode[Long]((1.0, 2.0)))
    rejected(DiskIndexManager(Map("indexer" -> "hilbert")))
    rejected(DiskIndexManager(Map("indexer" -> "rtree")))
    rejected(MemoryIndexManager[Int](Map("indexer" -> "rtree")))
  }

  @Test def indexMetaInfoByTable(): Unit = {
    val meta = Map("a" -> IndexMetaInfo(Map("indexer" -> "zcurve")), "b" -> IndexMetaInfo(Map("indexer" -> "quadtree")))
    val manager = new IndexManager[Int](Map(), meta)
    assertEquals(meta, manager.getIndexMetaInfo())
    assertEquals(Map("b" -> meta("b")), manager.getIndexMetaInfo(List("b", "c")))
    assertEquals(Map.empty, manager.getIndexMetaInfo(List("c")))
  }
}
