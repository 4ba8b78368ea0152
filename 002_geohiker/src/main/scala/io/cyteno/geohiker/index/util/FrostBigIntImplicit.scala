/*
 * Adds toBinaryString to BigInt through an implicit conversion to FrostBigInt, once imported.
 */
package io.cyteno.geohiker.index.util

class FrostBigInt(bigInt: BigInt) {
  /**
   * For example, 5 gives "101" and -5 gives "-101".
   */
  def toBinaryString: String = bigInt.toString(2)
}


object FrostBigIntImplicit {
  implicit def additionalBigIntOperation(bigInt: BigInt): FrostBigInt = new FrostBigInt(bigInt)
}
