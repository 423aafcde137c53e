/*
 * Sends CompressionApi calls through OkHttp by appending each path to the base string, and returns
 * the response body as text or throws on failure.
 */
package br.com.elvavio.app.compression.transport

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpCompressionApi(private val client: OkHttpClient, private val base: String) :
    CompressionApi {

    override suspend fun get(path: String) = call(Request.Builder().url("$base$path").get().build())

    /**
     * The params are sent as URL query parameters with an empty POST body, and a malformed
     * combined URL makes toHttpUrl throw.
     */
    override suspend fun post(path: String, params: Map<String, String>): String {
        val url = "$base$path".toHttpUrl().newBuilder().apply {
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        return call(
            Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()
        )
    }

    /**
     * The blocking execute runs on the IO dispatcher, use closes the response, and any non-2xx
     * status becomes an IOException carrying the code.
     */
    private suspend fun call(req: Request): String = withContext(Dispatchers.IO) {
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            r.body.string()
        }
    }
}
