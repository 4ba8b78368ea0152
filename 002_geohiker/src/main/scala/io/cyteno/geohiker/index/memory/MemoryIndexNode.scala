/*
 * Empty trait declaring no members; extending it adds only a shared type.
 */
package io.cyteno.geohiker.index.memory

trait MemoryIndexNode {
}
