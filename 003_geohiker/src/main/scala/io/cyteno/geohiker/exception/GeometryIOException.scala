/*
 * Four exception case classes for geometry and WKT I/O failures; each passes the given message to
 * Exception and fixes its own code, name, description, cause and action through ExceptionFormat.
 */
package io.cyteno.geohiker.exception

/**
 * Code FRE-00600 heads the group, and the classes below number upward to 00603.
 */
case class GeometryIOException(message: String) extends Exception(message) with ExceptionFormat {
  override val code: String = "FRE-00600"
  override val name: String = "GeometryIOException"
  override val desc: String = "illegal geometry I/O operation"
  override val cause: String = "Illegal geometry I/O operation, but not defined."
  /**
   * The literal string None, not Scala's None value.
   */
  override val action: String = "None"
}

/**
 * Covers WKT text breaking format rules, separate from unsupported types (00602) and parse
 * failures (00603).
 */
case class IllegalWKTFormatException(message: String) extends Exception(message) with ExceptionFormat {
  override val code: String = "FRE-00601"
  override val name: String = "IllegalWKTFormatException"
  override val desc: String = "not follow the WKT format regulations"
  override val cause: String = "Not compatible for WKT format."
  override val action: String = "Follow the WKT format regulations."
}

case class InvalidWKTGeomTypeException(message: String) extends Exception(message) with ExceptionFormat {
  override val code: String = "FRE-00602"
  override val name: String = "InvalidWKTGeomTypeException"
  override val desc: String = "not supported WKT geometry type"
  override val cause: String = "Not supported WKT geometry type."
  override val action: String = "Apply the system supported geometry type."
}

/**
 * As case classes, instances with equal messages compare equal.
 */
case class WKTParseException(message: String) extends Exception(message) with ExceptionFormat {
  override val code: String = "FRE-00603"
  override val name: String = "WKTParseException"
  override val desc: String = "failed to parse WKT string"
  override val cause: String = "Failed to parse WKT."
  override val action: String = "Correct the string to follow the WKT format."
}
