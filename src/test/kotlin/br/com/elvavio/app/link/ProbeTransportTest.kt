/*
 * EquipmentProbe and WebSocketObdTransport against the device stand-ins and an ordinary HTTP
 * server on free ports of this machine (EquipmentLink takes its ports).
 */
package br.com.elvavio.app.link

import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.core.link.EquipmentLink
import br.com.elvavio.app.core.link.EquipmentProbe
import br.com.elvavio.app.core.link.EquipmentProfile.COMPRESSION
import br.com.elvavio.app.core.link.EquipmentProfile.OBD_PRO
import br.com.elvavio.app.core.link.LinkKind
import br.com.elvavio.app.core.link.ProbeResult
import br.com.elvavio.app.obd.protocol.ObdCommand
import br.com.elvavio.app.obd.protocol.ObdMessage
import br.com.elvavio.app.obd.protocol.ObdParser
import br.com.elvavio.app.obd.sim.ObdSimulator
import br.com.elvavio.app.obd.transport.TransportEvent
import br.com.elvavio.app.obd.transport.WebSocketObdTransport
import br.com.elvavio.stubs.CompressionStandIn
import br.com.elvavio.stubs.ScannerStandIn
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProbeTransportTest {
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test fun probeNamesWhoAnswers() = runBlocking {
        val http = freePort()
        val ws = freePort()
        // A fresh link (and connection pool) per server, as the app makes one per attempt.
        fun link(wsPort: Int = ws) = EquipmentLink(OBD_PRO, LinkKind.PC_TEST, "127.0.0.1", null, http, wsPort)
        assertEquals(ProbeResult.NoResponse, EquipmentProbe.identify(link(), OBD_PRO))
        CompressionStandIn(http).use { compression ->
            compression.start()
            // Only the compression device answers: the scanner's probe names it, with its firmware.
            assertEquals(ProbeResult.Found(COMPRESSION, "2.4"), EquipmentProbe.identify(link(), OBD_PRO))
            // The scanner starts inside the compression device's use block, so both devices answer
            // during the next two calls.
            ScannerStandIn(ws).use { scanner ->
                scanner.start()
                // With both devices up, the profile passed as the second argument decides which
                // one is reported: OBD_PRO gives the scanner with the simulator's firmware.
                assertEquals(ProbeResult.Found(OBD_PRO, ObdSimulator.FIRMWARE), EquipmentProbe.identify(link(), OBD_PRO))
                // Here COMPRESSION is passed, so the compression device is reported with its "2.4"
                // firmware.
                assertEquals(ProbeResult.Found(COMPRESSION, "2.4"), EquipmentProbe.identify(link(), COMPRESSION))
            }
        }
        MockWebServer().use { web ->
            web.dispatcher = object : Dispatcher() {
                // Every request gets the same HTML page, which is not a device answer.
                override fun dispatch(request: RecordedRequest) = MockResponse.Builder().body("<html>roteador</html>").build()
            }
            web.start(http)
            // The server answered, but not as a known device, so the result is Unknown rather than
            // NoResponse.
            assertEquals(ProbeResult.Unknown, EquipmentProbe.identify(link(), COMPRESSION))
            // A web server on the scanner's port too: the failed upgrade is also an answer.
            assertEquals(ProbeResult.Unknown, EquipmentProbe.identify(link(wsPort = http), OBD_PRO))
        }
    }

    /**
     * Checks the scanner link end to end: the transport opens, relays the status and DTC messages,
     * closes cleanly on request, and fails cleanly when nothing is listening.
     */
    @Test fun transportRelaysTheScanner() = runBlocking {
        val port = freePort()
        val client = OkHttpClient()
        ScannerStandIn(port).use { scanner ->
            scanner.start()
            val transport = WebSocketObdTransport(client, "ws://127.0.0.1:$port/")
            // send is tried before anything collects the events flow.
            assertFalse(transport.send(ObdCommand.GET_DATA))   // nothing open yet
            // The channel is UNLIMITED, so the collector's send never suspends: events queue here
            // until the test receives them.
            val events = Channel<TransportEvent>(Channel.UNLIMITED)
            // Every transport event is forwarded into the channel. The job only completes when the
            // events flow ends, which is what job.join() below waits for.
            val job = launch(Dispatchers.IO) { transport.events.collect { events.send(it) } }
            // Receives events until a Text event arrives whose parsed message matches p. Non-text
            // events and messages that don't match are dropped, so this waits until a match or the
            // timeout.
            suspend fun next(p: (ObdMessage) -> Boolean) {
                while (true) {
                    val e = events.receive()
                    if (e is TransportEvent.Text && p(ObdParser.parse(e.text))) return
                }
            }
            // This timeout covers the whole exchange, and every receive inside it can be cancelled
            // by it.
            withTimeout(10_000) {
                // Opened has to be the first event, before any text.
                assertEquals(TransportEvent.Opened, events.receive())
                // The test waits for the scanner's status message before sending the DTC request.
                next { it is ObdMessage.Status }
                assertTrue(transport.send(ObdCommand.READ_DTC))
                next { it is ObdMessage.Dtc && it.items.any { d -> d.code == "P0302" } }
                transport.close()
                // After close, any events still queued are skipped until Closed arrives.
                var e: TransportEvent
                do e = events.receive() while (e !is TransportEvent.Closed)
                // A close the client asks for reports the reason "Sessão encerrada" with error set
                // to false.
                assertEquals(TransportEvent.Closed("Sessão encerrada", false), e)
            }
            job.join()
        }
        // Nothing listening: the flow reports a failed close and ends.
        val failed = WebSocketObdTransport(client, "ws://127.0.0.1:${freePort()}/").events.toList()
        // single() checks that exactly one event was emitted, and that it is a Closed with the
        // error flag set.
        assertTrue((failed.single() as TransportEvent.Closed).error)
    }
}
