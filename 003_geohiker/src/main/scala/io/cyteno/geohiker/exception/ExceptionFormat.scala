/*
 * Any Throwable that mixes this in prints its five fields as a four-line code, description, cause
 * and action report.
 */
package io.cyteno.geohiker.exception

trait ExceptionFormat {
  this: Throwable =>
  val code: String
  val name: String
  val desc: String
  val cause: String
  val action: String

  override def toString(): String = {
    s"${code}: ${name}\nDesc: ${desc}\nCause: ${cause}\nAction: ${action}\n"
  }
}
