/*
 * Defines the contract a disk indexer fulfils: a name, a dimension count, and two untyped encoders
 * for single values and ranges.
 */
package io.cyteno.geohiker.index.disk

trait DiskIndex extends Serializable {
    def indexName: String
    def dimension: Int
    def encode(param: Any): Any
    def encodeRange(param: Any): List[Any]
}

/**
 * Placeholder indexer with dimension 0; both of its encoders throw on any input.
 */
case class EmptyIndex() extends DiskIndex {
    override def indexName: String = "Empty Index"
    override def dimension: Int = 0
    override def encode(param: Any): Any = throw new Exception("UnsupportedParamException: EmptyIndex can't encode param to index")
    override def encodeRange(param: Any): List[Any] = throw new Exception("UnsupportedParamException: EmptyIndex can't encode param to index")
}
