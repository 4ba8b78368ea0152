/*
 * Draws a list of (Envelope, level) pairs as coloured rectangles and writes them as an image.
 * saveTo builds the image, then draws each pair in order, mapping it from maxView coordinates to
 * pixels. Implementers supply the size, the tree, the pairs and the view.
 */
package io.cyteno.geohiker.index.memory.visualizer

import java.awt.image.BufferedImage
import java.awt.{ AlphaComposite, BasicStroke, Color, Graphics2D }
import java.io.File

import io.cyteno.geohiker.core.operator.EnvelopeOps._
import io.cyteno.geohiker.index.memory.MemoryIndex
import javax.imageio.ImageIO
import org.locationtech.jts.geom.Envelope

trait Visualizer[T] {
  val width: Int
  val height: Int
  val tree: MemoryIndex[T]

  def nodeDepth: Vector[(Envelope, Int)]
  def maxView: Envelope
  val maxDepth: Int = tree.depth

  private def createImage = {
    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g = image.getGraphics.asInstanceOf[Graphics2D]
    g.setBackground(Color.white)
    g.clearRect(0, 0, width, height)
    // At 0.75 alpha, overlapping rectangles stay visible through each other.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f))
    nodeDepth.foreach(rd => drawNode(g, rd))
    image
  }

  private def drawNode(g: Graphics2D, rd: (Envelope, Int)): Unit = {
    // The hue is level/(maxDepth+1), so levels 0..maxDepth never wrap back to red. With maxDepth
    // 3, level 2 gives 0.5.
    val color = Color.getHSBColor(rd._2 / (maxDepth.toFloat + 1.0f), 1.0f, 1.0f)
    // Lines get thinner with depth, down to 0.5: with maxDepth 3, level 0 is 3 wide.
    g.setStroke(new BasicStroke(Math.max(0.5f, maxDepth - rd._2)))
    g.setColor(color)
    drawRectangle(g, rd._1, maxView)
  }

  private def drawRectangle(g: Graphics2D, r: Envelope, v: Envelope): Unit = {
    // Linear map from the view to pixels: with a view of -5..5 and width 100, x = 0 gives 50.
    val x1 = (r.getMinX - v.getMinX) / v.width * width
    val y1 = (r.getMinY - v.getMinY) / v.height * height
    val x2 = (r.getMaxX - v.getMinX) / v.width * width
    val y2 = (r.getMaxY - v.getMinY) / v.height * height
    // Image rows grow downward, so y is flipped.
    val transformedY1 = height - y1
    val transformedY2 = height - y2
    val (newY1, newY2) = if (transformedY1 > transformedY2) {
      // swap
      (transformedY2, transformedY1)
    } else {
      (transformedY1, transformedY2)
    }
    // A width and height of at least 1 pixel keep tiny envelopes visible.
    g.drawRect(x1.round.toInt, newY1.round.toInt, Math.max((x2 - x1).round.toInt, 1), Math.max((newY2 - newY1).round.toInt, 1))
  }

  def saveTo(file: File, imageFormat: String): Unit = {
    val image = createImage
    // ImageIO.write returns false when no writer handles the format.
    if (!ImageIO.write(image, imageFormat, file))
      throw new IllegalArgumentException(s"No image writer for the format $imageFormat")
  }
}
