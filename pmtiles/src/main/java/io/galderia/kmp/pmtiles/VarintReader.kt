/*
 * Decodes unsigned LEB128 varints from a byte array with one cursor, so each call continues where
 * the last one stopped.
 */
package io.galderia.kmp.pmtiles

/** Reads the unsigned LEB128 varints of a PMTiles directory from [bytes], one after another. */
internal class VarintReader(private val bytes: ByteArray) {
    private var position = 0

    /** The next varint; throws [PmTilesException] when the bytes end inside it. */
    @Suppress("MagicNumber") // seven payload bits and a continuation bit per byte
    fun read(): Long {
        var value = 0L
        var shift = 0
        while (true) {
            if (position >= bytes.size) throw PmTilesException("PMTiles directory is truncated")
            val byte = bytes[position++].toInt() and 0xFF
            // Byte n contributes its low seven bits at shift 7n: 0x96 0x01 gives 0x16 or (1 shl 7)
            // = 150.
            value = value or ((byte and 0x7F).toLong() shl shift)
            if (byte and 0x80 == 0) return value
            shift += 7
        }
    }
}
