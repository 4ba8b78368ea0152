/*
 * Models a nine-cell matrix relating the interiors, boundaries and exteriors of two geometries,
 * storing each cell as an Int code from MatrixDomain in the order given by MatrixLocation. A
 * matrix is built from a nine-character pattern string. The spatial predicates test it against
 * patterns from IntersectionMatrixSimplePattern through the overridden equals, where '*' matches
 * any cell and 'T' matches any dimension. Several predicates first choose a pattern from the two
 * Dimension values. merge and transpose build new matrices by re-encoding cells as a pattern
 * string.
 */
package io.cyteno.geohiker.core.geometry

/**
 * isEmpty is true only for the no-argument form; such a matrix keeps every cell MD_FALSE and never
 * equals anything, yet isDisjoint still reports true for it.
 */
private[geohiker] class IntersectionMatrix (val isEmpty: Boolean = true) extends Serializable {
  import io.cyteno.geohiker.core.geometry.MatrixDomain._
  import io.cyteno.geohiker.core.geometry.MatrixLocation._
  import io.cyteno.geohiker.core.geometry.IntersectionMatrixSimplePattern._

  def this(pattern: String) = {
    this(false)
    // Character i sets cell i, so a pattern longer than nine characters throws an index error, a
    // shorter one leaves later cells MD_FALSE, and an unknown character throws a MatchError;
    // matrix is already initialised because this(false) runs first.
    pattern.zipWithIndex.foreach(p => { matrix.update(p._2, matrixDomainCharToInt(p._1)) })
  }

  def this(matrixPatternCharSequence: Seq[Char]) = this(matrixPatternCharSequence.mkString(""))

  /**
   * Cells start as MD_FALSE, so unset cells read as no intersection.
   */
  private val matrix: Array[Int] = Array.fill[Int](9)(MD_FALSE)

  def isIntersects: Boolean = {
    !isDisjoint
  }

  def isContains: Boolean = {
    equals(IMSP_CONTAINS)
  }

  def isWithin: Boolean = {
    equals(IMSP_WITHIN)
  }

  /**
   * Point or line against a higher dimension needs the interiors to meet and A's interior to reach
   * B's exterior; the mirrored pairs need B's interior to reach A's exterior; two lines need
   * interiors meeting in a point. Point–point and area–area give false.
   */
  def isCrosses(dimensionOfA: Int, dimensionOfB: Int): Boolean = {
    import io.cyteno.geohiker.core.geometry.Dimension.{AREA, LINE, POINT}
    if ((dimensionOfA == POINT && dimensionOfB == LINE) || (dimensionOfA == POINT && dimensionOfB == AREA) || (dimensionOfA == LINE && dimensionOfB == AREA)) {
      equals("T*T******")
    } else if ((dimensionOfA == LINE && dimensionOfB == POINT) || (dimensionOfA == AREA && dimensionOfB == LINE) || (dimensionOfA == AREA && dimensionOfB == POINT)) {
      equals("T*****T**")
    } else if (dimensionOfA == LINE && dimensionOfB == LINE) {
      equals(IMSP_CROSSES_LINESTRING)
    } else {
      false
    }
  }

  def isEquals(dimensionOfA: Int, dimensionOfB: Int): Boolean = {
    if (dimensionOfA != dimensionOfB) return false
    equals(IMSP_EQUALS)
  }

  /**
   * Only same-dimension pairs can overlap; two lines additionally need their interiors to meet in
   * a line, and any mixed pair gives false.
   */
  def isOverlaps(dimensionOfA: Int, dimensionOfB: Int): Boolean = {
    import io.cyteno.geohiker.core.geometry.Dimension.{AREA, LINE, POINT}
    if ((dimensionOfA == POINT && dimensionOfB == POINT) || (dimensionOfA == AREA && dimensionOfB == AREA)) {
      equals(IMSP_OVERLAPS_DIM_0_2)
    } else if (dimensionOfA == LINE && dimensionOfB == LINE) {
      equals(IMSP_OVERLAPS_DIM_1)
    } else {
      false
    }
  }

  def isTouches(dimensionOfA: Int, dimensionOfB: Int): Boolean = {
    import io.cyteno.geohiker.core.geometry.Dimension.{AREA, LINE, POINT}
    // Putting the lower dimension first lets the pair list name each mixed pair once; point–point
    // is not listed, so it never touches.
    if (dimensionOfA > dimensionOfB) {
      return isTouches(dimensionOfB, dimensionOfA)
    }
    (((dimensionOfA == AREA && dimensionOfB == AREA) ||
      (dimensionOfA == LINE && dimensionOfB == LINE) ||
        (dimensionOfA == LINE && dimensionOfB == AREA) ||
          (dimensionOfA == POINT && dimensionOfB == AREA) ||
            (dimensionOfA == POINT && dimensionOfB == LINE))) &&
    (equals(IMSP_TOUCHES_IB) ||
      equals(IMSP_TOUCHES_BI) ||
        equals(IMSP_TOUCHES_BB))
  }

  def isDisjoint: Boolean = {
    // Only the interior and boundary cells count; exterior cells are ignored.
    matrix(II) == MD_FALSE && matrix(IB) == MD_FALSE && matrix(BI) == MD_FALSE && matrix(BB) == MD_FALSE
  }

  // Takes the higher dimension where the other matrix holds a dimension value, else keeps this matrix's value
  def merge(other: IntersectionMatrix): IntersectionMatrix = {
    val allowList = List(MatrixDomain.MD_POINT, MatrixDomain.MD_LINE, MatrixDomain.MD_AREA)
    val mergeResult = MatrixLocation.LOCATION_LIST.map {
      // For example this 0 and other 2 give 2; a non-dimension cell in other keeps this cell;
      // since codes compare as Ints, a T here outranks any dimension.
      case l if allowList.contains(other.matrix(l)) => {
        if (matrix(l) > other.matrix(l)) matrix(l) else other.matrix(l)
      }
      case l => matrix(l)
    }
    IntersectionMatrix(mergeResult.map(matrixDomainIntToChar(_)).mkString(""))
  }

  def transpose: IntersectionMatrix = {
    // Reads the cells column by column so the result relates B to A; for example FT******* becomes
    // F**T*****.
    IntersectionMatrix(List(matrix(II), matrix(BI), matrix(EI), matrix(IB), matrix(BB), matrix(EB),
      matrix(IE), matrix(BE), matrix(EE)).map(matrixDomainIntToChar(_)).mkString(""))
  }

  override def toString(): String = {
    matrix.map(matrixDomainIntToChar(_)).mkString("")
  }

  override def equals(obj: Any): Boolean = {
    val other = obj match {
      case s: String => {
        IntersectionMatrix(s)
      }
      case i: IntersectionMatrix => i
      // Any other type compares as an empty matrix and is therefore never equal.
      case _ => IntersectionMatrix()
    }
    // An empty side makes the result false, even when compared with itself.
    if (isEmpty || other.isEmpty) return false
    val matrixPair = matrix.zip(other.matrix)
    val checkResult = matrixPair.map {
      // The argument is the pattern: '*' accepts any cell, 'T' accepts T or dimension 0, 1 or 2,
      // and every other code, F included, must match exactly.
      case (target, expected) if expected == MD_DONT_CARE => true
      case (target, expected) if expected == MD_TRUE => {
        target == expected ||
          (target == MD_POINT || target == MD_LINE || target == MD_AREA)
      }
      case (target, expected) => target == expected
    }
    !checkResult.contains(false)
  }
}

/**
 * The overloads mirror the constructors; apply() gives the empty matrix.
 */
private[geohiker] object IntersectionMatrix {
  def apply(): IntersectionMatrix = {
    new IntersectionMatrix()
  }

  def apply(pattern: String): IntersectionMatrix = {
    new IntersectionMatrix(pattern)
  }

  def apply(matrixPatternCharSequence: Seq[Char]): IntersectionMatrix = {
    new IntersectionMatrix(matrixPatternCharSequence)
  }
}

object MatrixLocation {
  /**
   * Rows are A's interior, boundary and exterior and columns are B's, so an index is row times
   * three plus column.
   */
  final val II: Int = 0
  final val IB: Int = 1
  final val IE: Int = 2
  final val BI: Int = 3
  final val BB: Int = 4
  final val BE: Int = 5
  final val EI: Int = 6
  final val EB: Int = 7
  final val EE: Int = 8

  /**
   * merge walks these indices in storage order to build its result string.
   */
  final val LOCATION_LIST = List(II, IB, IE, BI, BB, BE, EI, EB, EE)
}

object MatrixDomain {
  /**
   * Dimension codes equal Dimension's values and F sorts below them, which merge relies on when
   * comparing cells by size.
   */
  final val MD_POINT: Int = 0      // 0
  final val MD_LINE: Int = 1       // 1
  final val MD_AREA: Int = 2       // 2
  final val MD_FALSE: Int = -1     // F
  final val MD_TRUE: Int = 70      // T
  final val MD_DONT_CARE: Int = 42 // *

  def matrixDomainCharToInt(c: Char): Int = {
    // There is no fallback case, so any other character throws a MatchError; matrixDomainIntToChar
    // does the same for unknown codes.
    c match {
      case '0' => MD_POINT
      case '1' => MD_LINE
      case '2' => MD_AREA
      case 'F' => MD_FALSE
      case 'T' => MD_TRUE
      case '*' => MD_DONT_CARE
    }
  }

  def matrixDomainIntToChar(v: Int): Char = {
    v match {
      case MD_POINT => '0'
      case MD_LINE => '1'
      case MD_AREA => '2'
      case MD_FALSE => 'F'
      case MD_TRUE => 'T'
      case MD_DONT_CARE => '*'
    }
  }
}

object IntersectionMatrixSimplePattern {
  /**
   * equals reads position i of each pattern as the test for cell i.
   */
  final val IMSP_EQUALS: String = "T*F**FFF*"
  final val IMSP_DISJOINT: String = "FF*FF****"
  final val IMSP_TOUCHES_IB: String = "FT*******"
  final val IMSP_TOUCHES_BI: String = "F**T*****"
  final val IMSP_TOUCHES_BB: String = "F***T****"
  final val IMSP_CONTAINS: String = "T*****FF*"
  final val IMSP_INTERSECTS_II: String = "T********"
  final val IMSP_INTERSECTS_IB: String = "*T*******"
  final val IMSP_INTERSECTS_BI: String = "***T*****"
  final val IMSP_INTERSECTS_BB: String = "****T****"
  final val IMSP_WITHIN: String = "T*F**F***"
  final val IMSP_CROSSES_DIMA_GT_DIMB = "T*T******"
  final val IMSP_CROSSES_DIMA_LT_DIMB = "T*****T**"
  final val IMSP_CROSSES_LINESTRING = "0********"
  final val IMSP_OVERLAPS_DIM_0_2: String = "T*T***T**"
  final val IMSP_OVERLAPS_DIM_1: String = "1*T***T**"
}

object Dimension {
  final val POINT: Int = 0
  final val LINE: Int = 1
  final val AREA: Int = 2
}
