/*
 * Stand-in for the RR Compression Pro device: an HTTP server on this machine (the device listens
 * on port 80) answering the paths of CompressionEndpoints, GET /status, /absolute/results,
 * /relative/results and the POST commands with query parameters, through the app's own
 * SimulatedCompressionApi, whose CompressionSimulator is advanced by real elapsed time.
 */
package br.com.elvavio.stubs

import br.com.elvavio.app.compression.transport.SimulatedCompressionApi
import java.io.Closeable
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

class CompressionStandIn(private val port: Int = 80) : Closeable {
    private val api = SimulatedCompressionApi()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.url
                val params = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
                return try {
                    val body = runBlocking {
                        if (request.method == "POST") api.post(url.encodedPath, params) else api.get(url.encodedPath)
                    }
                    MockResponse.Builder().addHeader("Content-Type", "application/json").body(body).build()
                } catch (e: IllegalArgumentException) {
                    // The simulator names an unknown path "404 <path>".
                    MockResponse.Builder().code(404).body(e.message.orEmpty()).build()
                }
            }
        }
    }

    /** Listens on every interface of this machine. */
    fun start() = server.start(InetAddress.getByName("0.0.0.0"), port)

    override fun close() = server.close()
}
