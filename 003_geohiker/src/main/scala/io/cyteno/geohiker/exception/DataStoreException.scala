/*
 * Defines five data-store error types. Each is an Exception that carries the caller's message and
 * mixes in ExceptionFormat by supplying fixed code, name, desc, cause and action strings. Codes
 * run from FRE-01000 to FRE-01004 in declaration order, so a new type would take the next unused
 * number.
 */
package io.cyteno.geohiker.exception

/**
 * The message goes to Exception, so getMessage returns it, but the formatted toString text is
 * built only from the five fields below.
 */
case class DataStoreException(message: String) extends Exception(message) with ExceptionFormat {
  val code   = "FRE-01000"
  val name   = "DataStoreException"
  val desc   = "illegal data store operation"
  val cause  = "illegal data store operation occurs, but not defined."
  val action = "None"
}
case class IllegalRowOrderException(message:String) extends Exception(message) with ExceptionFormat {
  val code   = "FRE-01001"
  val name   = "IllegalRowOrderException"
  val desc   = "defined row order is not in support"
  val cause  = "Defined row order contains illegal strings."
  val action = "Check a string length and each character."
}
case class NoSuchConfigurationException(message: String) extends Exception(message) with ExceptionFormat {
  val code   = "FRE-01002"
  val name   = "NoSuchConfigurationException"
  val desc   = "the configuration key is not in support"
  val cause  = "The configuration is yet in support or not correct."
  val action = "Check whether a key is correct. If correct, the key is yet in support."
}
case class NoEssentialConfigurationException(message: String) extends Exception(message) with ExceptionFormat {
  val code   = "FRE-01003"
  val name   = "NoEssentialConfigurationException"
  val desc   = "some essential configurations are absent"
  val cause  = "The list is short of essential configurations."
  val action = "Check the list contains all essential configurations."
}
case class UnsupportedDataSourceException(message: String) extends Exception(message) with ExceptionFormat {
  val code   = "FRE-01004"
  val name   = "UnsupportedDataSourceException"
  /**
   * Unlike the other types, desc repeats the message, so the formatted text includes the caller's
   * detail here.
   */
  val desc   = message
  val cause  = "The target DataSource is not supported, please check."
  val action:String = "None"
}
