/*
 * Defines nine exceptions for geometry relation analysis: one general failure and one for each
 * spatial predicate (intersects, contains, within, crosses, equals, overlaps, touches, disjoint).
 * Each is a case class that passes its caller-supplied message to Exception, mixes in
 * ExceptionFormat, and fixes five string fields whose values never depend on the message. Codes
 * run in order from FRE-00200 to FRE-00208.
 */
package io.cyteno.geohiker
package exception

/**
 * The general case, code 00200, sits apart from the per-predicate classes below; its action is the
 * literal string "None", not a Scala Option.
 */
case class RelationAnalysisException(message: String)
    extends Exception(message) with ExceptionFormat {
  /**
   * Codes are unique across the classes here, so the code alone tells which relation analysis
   * failed.
   */
  val code: String = "FRE-00200"
  val name: String = "RelationAnalysisException"
  val desc: String = "illegal relation analysis operation"
  val cause: String = "Illegal relation analysis occurs, but not defined."
  val action: String = "None"
}

/**
 * Case-class equality compares only the constructor's message, so two instances with the same
 * message are equal; the five fixed fields match anyway.
 */
case class IllegalIntersectsException(message: String)
    extends Exception(message) with ExceptionFormat {
  val code: String = "FRE-00201"
  val name: String = "IllegalIntersectsException"
  val desc: String = "'intersects' is not applicable for the input geometries"
  val cause: String = "Not applicable operation(intersects)."
  val action: String = "Apply right operations to the geometry."
}


case class IllegalContainsException(message: String)
    extends Exception(message) with ExceptionFormat {
  val code: String = "FRE-00202"
  val name: String = "IllegalContainsException"
  val desc: String = "'contains' is not applicable for the input geometries"
  val cause: String = "Not applicable operation(contains)."
  val action: String = "Apply right operations to the geometry."
}

case class IllegalWithinException(message: String)
    extends Exception(message) with ExceptionFormat {
  val code: String = "FRE-00203"
  val name: String = "IllegalWithinException"
  val desc: String = "'within' is not applicable for the input geometries"
  val cause: String = "Not applicable operation(within)."
  val action: String = "Apply right operations to the geometry."
}

case class IllegalCrossesException(message: String)
    extends Exception(message) with ExceptionFormat {
  val code: String = "FRE-00204"
  val name: String = "IllegalCrossesException"
  val desc: String = "'crosses' is not applicable for the input geometries"
  val cause: String = "Not applicable operation(crosses)."
  val action: String = "Apply right operations to the geometry."
}

case class IllegalEqualsException(message: String)
    extends Exception(message) with ExceptionFormat {
  val code: String = "FRE-00205"
  val name: String = "IllegalEqualsException"
  val desc: String = "'equals' is not applicable for the input geometries"
  val cause: String = "Not applicable operation(equals)."
  val action: String = "Apply right operations to the geometry."
}

case class IllegalOverlapsException(message: String)
    extends Exception(message) with ExceptionFormat {
  val code: String = "FRE-00206"
  val name: String = "IllegalOverlapsException"
  val desc: String = "'overlaps' is not applicable for the input geometries"
  val cause: String = "Not applicable operation(overlaps)."
  val action: String = "Apply right operations to the geometry."
}

case class IllegalTouchesException(message: String)
    extends Exception(message) with ExceptionFormat {
  val code: String = "FRE-00207"
  val name: String = "IllegalTouchesException"
  val desc: String = "'touches' is not applicable for the input geometries"
  val cause: String = "Not applicable operation(touches)."
  val action: String = "Apply right operations to the geometry."
}

/**
 * Disjoint has its own code, 00208, even though it is the negation of intersects, so a rejected
 * disjoint test can be told apart from a rejected intersects test.
 */
case class IllegalDisjointException(message: String)
    extends Exception(message) with ExceptionFormat {
  val code: String = "FRE-00208"
  val name: String = "IllegalDisjointException"
  val desc: String = "'disjoint' is not applicable for the input geometries"
  val cause: String = "Not applicable operation(disjoint)."
  val action: String = "Apply right operations to the geometry."
}
