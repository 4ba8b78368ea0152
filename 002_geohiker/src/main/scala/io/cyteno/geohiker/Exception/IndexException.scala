/*
 * Defines three index error types, each wrapping its message as the exception text and filling the
 * ExceptionFormat fields with fixed code, name, description, cause and action strings, so every
 * index failure reports in one structured shape.
 */
package io.cyteno.geohiker.Exception

import io.cyteno.geohiker.exception.ExceptionFormat

case class IndexException(message: String) extends Exception(message) with ExceptionFormat {
  /**
   * Codes share the FRE-02 prefix, and the hundreds digit tells the kinds apart: 000 general, 100
   * disk, 200 memory.
   */
  override val code: String = "FRE-02000"
  override val name: String = "IndexException"
  override val desc: String = "illegal index operation"
  override val cause: String = "illegal index operation occurs, but not defined."
  override val action: String = "None"
}

case class DiskIndexException(message: String) extends Exception(message) with ExceptionFormat {
  override val code: String = "FRE-02100"
  override val name: String = "DiskIndexException"
  override val desc: String = "illegal disk index operation"
  override val cause: String = "illegal disk index operation occurs, but not defined."
  override val action: String = "None"
}

case class MemoryIndexException(message: String) extends Exception(message) with ExceptionFormat {
  override val code: String = "FRE-02200"
  override val name: String = "MemoryIndexException"
  override val desc: String = "illegal memory index operation"
  override val cause: String = "illegal memory index operation occurs, but not defined."
  override val action: String = "None"
}
