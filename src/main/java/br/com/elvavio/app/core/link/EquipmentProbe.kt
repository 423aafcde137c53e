/*
 * Finds out which device answers on a link's host by asking in each device's own way: the
 * compression device through GET /status over HTTP, the scanner through the status message it
 * sends on its WebSocket. The expected profile is asked first and then the other one, so a wrong
 * device is named. Everything goes through the link's OkHttp client and its timeouts.
 */
package br.com.elvavio.app.core.link

import br.com.elvavio.app.compression.protocol.CompressionEndpoints
import br.com.elvavio.app.compression.protocol.CompressionParser
import br.com.elvavio.app.obd.protocol.ObdMessage
import br.com.elvavio.app.obd.protocol.ObdParser
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Identifica o aparelho que responde no endereço do link. */
object EquipmentProbe {

    /**
     * Found for the first profile recognised; Unknown when something answered in another format;
     * NoResponse when nothing answered. Runs on the IO dispatcher, where the HTTP call may block.
     */
    suspend fun identify(link: EquipmentLink, profile: EquipmentProfile): ProbeResult = withContext(Dispatchers.IO) {
        var answered = false
        for (p in listOf(profile) + EquipmentProfile.entries.filter { it != profile }) {
            val result = when (p) {
                EquipmentProfile.OBD_PRO -> askScanner(link)
                EquipmentProfile.COMPRESSION -> askCompression(link)
            }
            if (result is ProbeResult.Found) return@withContext result
            if (result == ProbeResult.Unknown) answered = true
        }
        if (answered) ProbeResult.Unknown else ProbeResult.NoResponse
    }

    /** GET /status: the compression firmware answers with its status JSON. */
    private fun askCompression(link: EquipmentLink): ProbeResult {
        val request = Request.Builder().url(link.httpBase + CompressionEndpoints.STATUS).get().build()
        return try {
            link.client.newCall(request).execute().use { r ->
                // Any HTTP reply counts as an answer; only a status the parser reads names the device.
                val status = if (r.isSuccessful) CompressionParser.status(r.body.string()) else null
                if (status != null) ProbeResult.Found(EquipmentProfile.COMPRESSION, status.firmware)
                else ProbeResult.Unknown
            }
        } catch (e: IOException) {
            ProbeResult.NoResponse
        }
    }

    /** The scanner sends its status message as soon as the WebSocket opens. */
    private suspend fun askScanner(link: EquipmentLink): ProbeResult {
        val result = CompletableDeferred<ProbeResult>()
        // Set by any message or HTTP reply that is not the scanner's status.
        val answered = AtomicBoolean(false)
        val socket = link.client.newWebSocket(
            Request.Builder().url(link.wsUrl).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val msg = ObdParser.parse(text)
                    if (msg is ObdMessage.Status) result.complete(ProbeResult.Found(EquipmentProfile.OBD_PRO, msg.firmware))
                    else answered.set(true)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    result.complete(if (answered.get()) ProbeResult.Unknown else ProbeResult.NoResponse)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A reply without the upgrade (an ordinary HTTP server) is an answer in another format.
                    if (response != null) answered.set(true)
                    result.complete(if (answered.get()) ProbeResult.Unknown else ProbeResult.NoResponse)
                }
            },
        )
        // Connecting is bounded by the client's connect timeout; the status then gets its read timeout.
        val wait = (link.client.connectTimeoutMillis + link.client.readTimeoutMillis).toLong()
        val found = withTimeoutOrNull(wait) { result.await() }
            ?: if (answered.get()) ProbeResult.Unknown else ProbeResult.NoResponse
        // A recognised scanner gets a clean close; anything else is dropped at once.
        if (found is ProbeResult.Found) socket.close(1000, null) else socket.cancel()
        return found
    }
}
