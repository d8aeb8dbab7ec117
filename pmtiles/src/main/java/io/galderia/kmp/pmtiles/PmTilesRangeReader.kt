/*
 * Declares a single suspending byte-range fetch that any transport can implement; because it is a
 * fun interface, a caller can supply it as a lambda.
 */
package io.galderia.kmp.pmtiles

/**
 * Fetches [length] bytes starting at absolute archive [offset]. Returns the bytes, or null if they
 * aren't there / can't be read.
 *
 * The caller supplies the transport — an HTTP GET with a `Range` header, a database read, an
 * in-memory buffer, a file.
 */
public fun interface PmTilesRangeReader {
    public suspend fun read(offset: Long, length: Int): ByteArray?
}
