/*
 * Defines two case-class exceptions for geometry analysis errors. Each one carries a message from
 * the caller plus fixed code, name, description, cause and action strings that ExceptionFormat
 * requires.
 */
package io.cyteno.geohiker.exception

case class GeometryAnalysisException(message: String)
  extends Exception(message) with ExceptionFormat {
  /**
   * These fields hold the same values for every instance. Only message varies, and it is also
   * passed to Exception as the Throwable message.
   */
  override val code: String = "FRE-00100"
  override val name: String = "GeometryAnalysisException"
  override val desc: String = "illegal geometry analysis operation"
  override val cause: String = "Illegal geometry analysis occurs, but not defined."
  override val action: String = "None"
}

case class InvalidGeometryException(message: String)
  extends Exception(message) with ExceptionFormat {
  override val code: String = "FRE-00101"
  override val name: String = "InvalidGeometryException"
  override val desc: String = "'operation is not applicable for this geometry"
  override val cause: String = "Not applicable operation."
  override val action: String = "Apply the operation to the right geometry."
}
