/*
 * Interface for path-based calls that return text, implemented over HTTP and by a simulator.
 */
package br.com.elvavio.app.compression.transport

interface CompressionApi {
    suspend fun get(path: String): String
    suspend fun post(path: String, params: Map<String, String> = emptyMap()): String
}
