package io.galderia.kmp.pmtiles

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

/**
 * [PmTilesRangeReader] backed by a Ktor client. Used by [rememberRemotePmTilesSource].
 *
 * Sends an explicit `Range: bytes=…` header. Servers that ignore Range still work via subrange slicing.
 */
internal class HttpPmTilesRangeReader(
    private val client: HttpClient,
    private val url: String,
) : PmTilesRangeReader {

    override suspend fun read(offset: Long, length: Int): ByteArray {
        // HTTP ranges are inclusive, so offset 0 with length 127 requests bytes=0-126.
        val end = offset + length - 1
        val response: HttpResponse = client.get(url) {
            header(HttpHeaders.Range, "bytes=$offset-$end")
        }
        val raw = response.body<ByteArray>()
        // Anything other than a 206 of exactly length bytes is treated as the whole file and
        // sliced at offset; near the end the result can be shorter than length.
        return if (response.status == HttpStatusCode.PartialContent && raw.size == length) {
            raw
        } else {
            val start = offset.toInt().coerceIn(0, raw.size)
            val stop = (start + length).coerceAtMost(raw.size)
            raw.copyOfRange(start, stop)
        }
    }
}
