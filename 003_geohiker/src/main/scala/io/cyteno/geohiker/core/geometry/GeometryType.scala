/*
 * Geometry kinds are ordered by their numeric id, compared for equality by that id alone, and
 * printed as their name.
 */
package io.cyteno.geohiker.core.geometry

abstract class GeometryType(val id: Int, val name: String, val prefix: String) extends Ordered[GeometryType] {

  override def compare(other: GeometryType): Int = id - other.id;

  /**
   * Kinds sharing an id are equal even if their name or prefix differ.
   */
  override def equals(other: Any): Boolean = other.isInstanceOf[GeometryType] && id == other.asInstanceOf[GeometryType].id

  override def toString(): String = name

}
