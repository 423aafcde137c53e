/*
 * Talks to the RR OBD PRO scanner over its WebSocket: collecting events opens the socket and turns
 * its callbacks into transport events, send queues a text message and close closes the socket.
 */
package br.com.elvavio.app.obd.transport

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Transporte OBD pelo WebSocket do scanner (ex.: ws://192.168.4.1:81/). */
class WebSocketObdTransport(
    private val client: OkHttpClient,
    private val url: String,
) : ObdTransport {

    /** The open socket; null until the connection opens. */
    @Volatile private var socket: WebSocket? = null

    override val events: Flow<TransportEvent> = callbackFlow {
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                trySend(TransportEvent.Opened)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                trySend(TransportEvent.Text(text))
            }

            // The scanner asked to close: answer it, and report Closed once the socket is closed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                trySend(TransportEvent.Closed(reason.ifEmpty { "Conexão encerrada" }, false))
                channel.close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                trySend(TransportEvent.Closed(t.message ?: "Falha na conexão com o scanner", true))
                channel.close()
            }
        })
        // A collector that stops drops the socket with it.
        awaitClose { ws.cancel() }
    }.buffer(Channel.UNLIMITED)

    /** True when the text was queued on the open socket. */
    override fun send(text: String): Boolean = socket?.send(text) ?: false

    override fun close() {
        socket?.close(1000, "Sessão encerrada")
    }
}
