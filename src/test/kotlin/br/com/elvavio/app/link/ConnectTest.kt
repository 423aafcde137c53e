/*
 * From MainActivity, with the device stand-ins up on this machine (rr.equipment.host=
 * 127.0.0.1; the app's links use the devices' own ports, 80 and 81): the PC test, the automatic
 * connection (the network request answered as Android would) and the manual route, each verified
 * by the probe and leading into the live session against the stand-in, and every Problem card.
 * The main looper's clock moves only when asked, so each step sleeps and idles it alike.
 */
package br.com.elvavio.app.link

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.compression.protocol.CompressionParser
import br.com.elvavio.app.core.device.ConnectedDevice
import br.com.elvavio.app.core.link.ActiveLink
import br.com.elvavio.app.core.link.LinkKind
import br.com.elvavio.app.core.link.WifiConnector
import br.com.elvavio.app.obd.sim.ObdSimulator
import br.com.elvavio.app.waitForHome
import br.com.elvavio.app.waitForTag
import br.com.elvavio.stubs.CompressionStandIn
import br.com.elvavio.stubs.ScannerStandIn
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The activity starts with the rule, and each test starts the servers it needs on 127.0.0.1. down
 * closes them and clears the shared link and device, so the next test starts with none.
 */
@RunWith(AndroidJUnit4::class)
class ConnectTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Everything started through up is kept here and closed after each test.
     */
    private val running = mutableListOf<Closeable>()
    /**
     * A getter, so each use reads the ConnectivityManager shadow of the current activity.
     */
    private val cm get() = shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java))
    private val wifi = ShadowNetwork.newInstance(7)

    @Before fun host() { System.setProperty("rr.equipment.host", "127.0.0.1") }

    @After fun down() {
        running.forEach { it.close() }
        ActiveLink.release()
        ConnectedDevice.set(null)
        System.clearProperty("rr.equipment.host")
    }

    /**
     * Runs the start block on s, records s for closing and returns it, so the test can keep a
     * handle.
     */
    private fun <T : Closeable> up(s: T, start: T.() -> Unit) = s.also { it.start(); running += it }
    private fun scanner() = up(ScannerStandIn(81)) { start() }
    private fun compression() = up(CompressionStandIn(80)) { start() }

    /**
     * Sleeps 50 ms of real time for the socket threads, then moves the main looper's clock by the
     * same 50 ms and lets Compose settle.
     */
    private fun step() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.waitForIdle()
    }
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun hasTag(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Checks up to 400 times with a step between, about 20 s of real sleep, and fails naming what
     * never showed. By default the condition is that some node's text contains what.
     */
    private fun until(what: String, cond: () -> Boolean = { has(what) }) {
        repeat(400) { if (cond()) return; step() }
        fail("nunca apareceu: $what")
    }
    /**
     * Waits for the tag to exist before clicking. Callers pass scroll = false for btn_back.
     */
    private fun tap(tag: String, scroll: Boolean = true) {
        until(tag) { hasTag(tag) }
        rule.onNodeWithTag(tag).run { if (scroll) performScrollTo() else this }.performClick()
        step()
    }

    private fun connect(card: String) {
        rule.waitForHome()
        rule.onNodeWithTag("card_$card").performScrollTo().performClick()
        rule.waitForTag("module_$card")
        tap("btn_conectar")
    }

    /** The scanner sends its status 600 ms after the socket opens: long enough to see the probe at work. */
    private fun scannerSession(kind: LinkKind) {
        // Waits first for the probe's text, then for the scanner session with its model and
        // firmware.
        until("Verificando o aparelho…")
        session("obd_session", "RR OBD PRO", ObdSimulator.FIRMWARE, kind)
    }

    /** Waits for the session with the device published as [model] over a link made by [kind]. */
    private fun session(tag: String, model: String, firmware: String, kind: LinkKind) {
        until(tag) { hasTag(tag) }
        // The model is polled on ConnectedDevice itself. Once it matches, the firmware and the
        // active link's kind must match at once.
        until(model) { ConnectedDevice.current.value?.model == model }
        assertEquals(firmware, ConnectedDevice.current.value?.firmware)
        assertEquals(kind, ActiveLink.current?.kind)
    }

    private fun wifiUp() {
        // Leaves a single connected Wi-Fi network with a Wi-Fi transport, which the manual route's
        // already-connected button finds.
        cm.clearAllNetworks()
        cm.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
    }

    /** The callback of WifiConnector's network request, once registered. */
    private fun request(): ConnectivityManager.NetworkCallback {
        // Waits for the app to register its request, then single() fails if more than one of
        // WifiConnector's callbacks is registered.
        until("pedido de rede") { ours().isNotEmpty() }
        return ours().single()
    }
    /**
     * Keeps only callbacks whose class name starts with WifiConnector's, which also covers its
     * nested and anonymous classes.
     */
    private fun ours() = cm.networkCallbacks.filter { it.javaClass.name.startsWith(WifiConnector::class.java.name) }

    /** The stand-in's own status, as the device reports it. */
    private fun deviceMode() = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1/status").build())
        .execute().use { CompressionParser.status(it.body.string())?.mode }

    @Test fun pcTestOpensTheScannerSession() {
        scanner()
        connect("obd")
        tap("btn_teste_pc")
        scannerSession(LinkKind.PC_TEST)
        tap("tab_DIAG")
        tap("btn_ler_dtc")
        // Reading codes in the diagnostic tab must show P0302.
        until("P0302")
    }

    @Test fun automaticConnectionOpensTheCompressionSessionAndEndsInModeZero() {
        compression()
        connect("compression")
        tap("btn_conectar_auto")
        until("Procurando a rede \"RR COMPRESSION\"")
        // The network request is answered as available with the shadow Wi-Fi network, on the UI
        // thread.
        request().let { rule.runOnUiThread { it.onAvailable(wifi) } }
        session("compression_session", "RR Compression Pro", "2.4", LinkKind.WIFI_APP)
        until("Aparelho conectado · firmware 2.4")
        // During the session the device reports mode 1. Leaving with back must bring it to mode 0
        // and release the active link.
        assertEquals(1, deviceMode())
        tap("btn_back", scroll = false)
        until("modo 0") { deviceMode() == 0 && ActiveLink.current == null }
        // Releasing the link gave the network request back.
        assertTrue(ours().isEmpty())
    }

    /** A socket on the scanner's port that never answers keeps the probe at work until back is tapped. */
    @Test fun backDuringTheProbeGivesTheNetworkBack() {
        // A plain socket accepts on port 81 and never replies, so the probe stays waiting.
        up(ServerSocket(81, 50, InetAddress.getByName("127.0.0.1"))) {}
        connect("obd")
        tap("btn_conectar_auto")
        request().let { rule.runOnUiThread { it.onAvailable(wifi) } }
        until("Verificando o aparelho…")
        tap("btn_back", scroll = false)
        until("pedido de rede devolvido") { ours().isEmpty() }
    }

    @Test fun manualRouteOpensTheScannerSession() {
        scanner()
        wifiUp()
        connect("obd")
        tap("btn_conectar_manual")
        tap("btn_ja_conectei")
        scannerSession(LinkKind.WIFI_MANUAL)
        // A bound socket count above zero shows the connection was bound to the Wi-Fi network.
        assertTrue(shadowOf(wifi).boundSocketCount() > 0)
    }

    @Test fun problemCards() {
        // With nothing listening, the PC test gets no answer. Next, an HTTP server on port 80 that
        // answers with HTML makes the device unrecognized.
        connect("obd")
        tap("btn_teste_pc")
        until("O aparelho não respondeu")
        up(MockWebServer()) {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse.Builder().body("<html>roteador</html>").build()
            }
            start(80)
        }
        tap("btn_teste_pc")
        until("Aparelho não reconhecido")
        // The HTTP server is closed and removed from running, so the compression device can take
        // port 80 and down does not close it twice.
        running.removeAt(running.lastIndex).close()
        compression()
        tap("btn_teste_pc")
        until("Equipamento errado")
        assertTrue(has("Você está conectado ao RR Compression Pro (firmware 2.4)"))
        tap("btn_conectar_auto")
        // Reporting the request as unavailable gives the network-not-found card. With no network
        // at all, the already-connected button gives the no-Wi-Fi card and stays on screen for
        // another try.
        request().let { rule.runOnUiThread { it.onUnavailable() } }
        until("Rede \"RR OBD Pro\" não encontrada")
        cm.clearAllNetworks()
        tap("btn_ja_conectei")
        until("Nenhuma rede Wi-Fi conectada")
        assertTrue(hasTag("btn_ja_conectei"))
    }
}
