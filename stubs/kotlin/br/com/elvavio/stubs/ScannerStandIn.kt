/*
 * Stand-in for the RR OBD PRO scanner: a WebSocket server on this machine (the device listens on
 * port 81, ws://HOST:81/) speaking the scanner's JSON text messages. Each app connection gets the
 * app's own SimulatedObdTransport over one shared ObdSimulator (the vehicle): on connect it sends
 * the status, then answers the commands of ObdCommand and pushes live data with that timing.
 */
package br.com.elvavio.stubs

import br.com.elvavio.app.obd.sim.ObdSimulator
import br.com.elvavio.app.obd.sim.SimulatedObdTransport
import br.com.elvavio.app.obd.transport.TransportEvent
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class ScannerStandIn(private val port: Int = 81) : Closeable {
    // One thread runs every connection's transport, so the shared simulator is never touched twice at once.
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "scanner-stand-in").apply { isDaemon = true } }
    private val scope = CoroutineScope(SupervisorJob() + thread.asCoroutineDispatcher())
    private val simulator = ObdSimulator()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                MockResponse.Builder().webSocketUpgrade(Client()).build()
        }
    }

    /** One app connection, relayed to and from its simulated transport. */
    private inner class Client : WebSocketListener() {
        private val transport = SimulatedObdTransport(simulator)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            scope.launch {
                transport.events.collect { e ->
                    when (e) {
                        is TransportEvent.Text -> webSocket.send(e.text)
                        is TransportEvent.Closed -> webSocket.close(1000, e.reason)
                        TransportEvent.Opened -> Unit
                    }
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) { transport.send(text) }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = transport.close()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = transport.close()
    }

    /** Listens on every interface of this machine. */
    fun start() = server.start(InetAddress.getByName("0.0.0.0"), port)

    override fun close() {
        scope.cancel()
        server.close()
        thread.shutdown()
    }
}
