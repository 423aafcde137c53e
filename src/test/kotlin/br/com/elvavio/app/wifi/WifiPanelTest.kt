/*
 * The shop Wi-Fi panel opened from Home's Wi-Fi icon in kit mode, with the scan, saved networks
 * and connection given through Robolectric's WifiManager; plus the rules of WifiLogic and
 * WifiSecurity.
 */
package br.com.elvavio.app.wifi

import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.kit.KitMode
import br.com.elvavio.app.kit.RrDeviceAdminReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Drives the Wi-Fi panel end to end on a landscape 1280x800 Robolectric screen. Shadows of
 * WifiManager, DevicePolicyManager and KeyguardManager supply the scan results, saved networks,
 * current connection, device owner and a locked keyguard before the activity starts. Assertions
 * read both the Compose tree and the state the panel writes back into the WifiManager shadow. A
 * second test calls the pure rules of WifiLogic and WifiSecurity directly. Small helpers build
 * scan entries, read saved configurations, poll for text and open a network's dialog to press one
 * of its buttons.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class WifiPanelTest {
    /**
     * An empty rule launches nothing, so the test can set up every shadow before it starts
     * MainActivity itself with ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val wm = app.getSystemService(WifiManager::class.java)

    /**
     * The public fields of ScanResult are filled in directly: level is the RSSI in dBm, and
     * capabilities is the bracketed flag string that WifiSecurity.fromCapabilities reads.
     */
    private fun ap(ssid: String, rssi: Int, caps: String) =
        @Suppress("DEPRECATION") ScanResult().apply { SSID = ssid; level = rssi; capabilities = caps }

    /**
     * WifiConfiguration stores the SSID wrapped in double quotes, so the keys of this map, and
     * every lookup in it, carry the quotes.
     */
    @Suppress("DEPRECATION")
    private fun saved() = wm.configuredNetworks.associate { it.SSID to it }

    /**
     * Nodes are fetched without asserting, so this returns false and can be polled inside
     * waitUntil instead of throwing.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun top(tag: String) = rule.onNodeWithTag(tag).fetchSemanticsNode().positionInRoot.y
    /**
     * The row is scrolled into view first because the network list can run past the screen, and
     * waitForIdle lets the button's effect settle before the next check.
     */
    private fun dialog(network: String, button: String) {
        rule.onNodeWithTag("rede_$network").performScrollTo().performClick()
        rule.onNodeWithTag(button).performClick()
        rule.waitForIdle()
    }

    /**
     * kioskPaused lives on KitMode for the whole process, so it is reset after each test.
     */
    @After fun reset() { KitMode.kioskPaused = false }

    @Test fun shopWifiPanel() {
        // The update URL is aimed at this machine so that any update request made during the test
        // stays local.
        System.setProperty("rr.update.url", "http://127.0.0.1:9/atualizacao.json")
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, RrDeviceAdminReceiver::class.java))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Oficina appears twice, at -80 and -50, so the merge must keep the stronger entry.
        // Vizinho, at -40, is stronger than Oficina but unsaved. Cafe is open and will be the
        // current network. The equipment network is the strongest of all but must still sort last.
        shadowOf(wm).setScanResults(listOf(
            ap("Oficina", -80, "[WPA2-PSK-CCMP][ESS]"), ap("Oficina", -50, "[WPA2-PSK-CCMP][ESS]"),
            ap("Vizinho", -40, "[WPA2-PSK-CCMP][ESS]"), ap("Cafe", -60, "[ESS]"),
            ap("RR OBD Pro", -30, "[WPA2-PSK-CCMP][ESS]"),
        ))
        @Suppress("DEPRECATION")
        val oficinaId = wm.addNetwork(WifiConfiguration().apply { SSID = "\"Oficina\"" })
        shadowOf(wm).setConnectionInfo(WifiInfo.Builder().setSsid("Cafe".toByteArray()).setNetworkId(7).build())

        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("btn_wifi").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("btn_wifi").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("rede_Oficina").fetchSemanticsNodes().isNotEmpty() }

        // Connected first, equipment after the others, saved before a stronger unsaved one; one
        // row per SSID with the strongest signal.
        val order = listOf("Cafe", "Oficina", "Vizinho", "RR OBD Pro").map { top("rede_$it") }
        // The tops are listed in the expected order, so the list equals its sorted copy only if
        // each row lies below the one before it.
        assertEquals(order.sorted(), order)
        // Four bars prove the -50 Oficina entry won over the -80 one, since wifiRules maps -55 to
        // four bars but -56 already drops to three.
        rule.onNode(hasTestTag("barras_4") and hasAnyAncestor(hasTestTag("rede_Oficina")), useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Conectado a Cafe").assertExists()
        // Cafe must carry two marks, Conectada and Aberta, because its capabilities hold only
        // [ESS].
        listOf("Conectada" to "Cafe", "Salva" to "Oficina", "Equipamento RR" to "RR OBD Pro", "Aberta" to "Cafe").forEach { (mark, net) ->
            rule.onNode(hasText(mark) and hasAnyAncestor(hasTestTag("rede_$net")), useUnmergedTree = true).assertExists()
        }

        // Wi-Fi off and on again.
        rule.onNodeWithTag("wifi_switch").performClick()
        rule.waitUntil(10_000) { shown("Wi-Fi desligado.") }
        // Besides the message on screen, the switch must really have turned the WifiManager off.
        assertFalse(wm.isWifiEnabled)
        rule.onNodeWithTag("wifi_switch").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("rede_Vizinho").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(wm.isWifiEnabled)

        // Scan again: a new network shows up.
        shadowOf(wm).setScanResults(wm.scanResults + ap("Nova", -70, "[SAE]"))
        rule.onNodeWithTag("wifi_procurar").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("rede_Nova").fetchSemanticsNodes().isNotEmpty() }

        // WPA asks for a password of at least 8 characters.
        dialog("Vizinho", "wifi_conectar")
        // Seven characters keep the button disabled, and adding "8" makes "12345678", the
        // eight-character minimum for WPA.
        rule.onNodeWithTag("wifi_senha").performTextInput("1234567")
        rule.onNodeWithTag("wifi_senha_conectar").assertIsNotEnabled()
        rule.onNodeWithTag("wifi_senha").performTextInput("8")
        rule.onNodeWithTag("wifi_senha_conectar").assertIsEnabled().performClick()
        rule.waitUntil(5_000) { shown("Conectando a Vizinho…") }
        // The pre-shared key is stored in quotes, just as the SSID is.
        assertEquals("\"12345678\"", saved()["\"Vizinho\""]!!.preSharedKey)

        // An equipment network's password comes filled in.
        dialog("RR OBD Pro", "wifi_conectar")
        // The button is enabled without anything typed, and WPA rejects an empty password, so this
        // shows that a password was filled in for the equipment network.
        rule.onNodeWithTag("wifi_senha_conectar").assertIsEnabled()
        rule.onNodeWithTag("wifi_senha_cancelar").performClick()

        // A saved network connects without a password.
        dialog("Oficina", "wifi_conectar")
        // A saved network opens no password field; the panel enables the configuration that
        // addNetwork created.
        assertEquals(0, rule.onAllNodesWithTag("wifi_senha").fetchSemanticsNodes().size)
        assertEquals(oficinaId, shadowOf(wm).lastEnabledNetwork.first)
        rule.waitUntil(5_000) { shown("Conectando a Oficina…") }

        // Forget.
        dialog("Oficina", "wifi_esquecer")
        rule.waitUntil(5_000) { shown("Rede Oficina esquecida.") }
        assertNull(saved()["\"Oficina\""])

        // The system panel.
        rule.onNodeWithTag("wifi_android").performClick()
        // The system panel is checked through the intent the application started.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun wifiRules() {
        assertEquals("Oficina", WifiLogic.cleanSsid("\"Oficina\""))
        assertNull(WifiLogic.cleanSsid("<unknown ssid>"))
        assertNull(WifiLogic.cleanSsid("\"\""))
        assertNull(WifiLogic.cleanSsid(null))
        // The table pins the bar thresholds: -55 gives 4 but -56 gives 3, and -88 gives 1 but -89
        // gives 0.
        assertEquals(listOf(4, 3, 3, 2, 1, 0), listOf(-55, -56, -66, -77, -88, -89).map(WifiLogic::bars))
        assertFalse(WifiLogic.passwordOk(WifiSecurity.WPA, "1234567"))
        assertTrue(WifiLogic.passwordOk(WifiSecurity.WPA3, "12345678"))
        // Length is capped as well: 64 characters fail for WPA, while OWE and open networks accept
        // an empty password.
        assertFalse(WifiLogic.passwordOk(WifiSecurity.WPA, "x".repeat(64)))
        assertTrue(WifiLogic.passwordOk(WifiSecurity.OWE, ""))
        assertTrue(WifiLogic.passwordOk(WifiSecurity.OPEN, ""))

        // This input holds one empty SSID, two "b" entries with different security, and "eq",
        // which is both saved and equipment.
        val list = WifiLogic.merge(
            listOf(
                ScanEntry("b", -70, "[WPA2-PSK]"), ScanEntry("b", -50, "[ESS]"), ScanEntry("", -10, ""),
                ScanEntry("A", -60, ""), ScanEntry("eq", -20, "[WPA2-PSK]"), ScanEntry("c", -30, ""),
                ScanEntry("s", -90, ""), ScanEntry("eq2", -20, ""),
            ),
            saved = setOf("s", "eq"), current = "eq2", equipmentSsids = setOf("eq", "eq2"),
        )
        // The empty SSID is dropped, and the rest sort as follows. eq2 comes first because it is
        // current. s comes next because it is saved, despite -90. The unsaved networks follow by
        // signal: c at -30, b at -50, A at -60. eq is last even though it is saved, so equipment
        // outranks saved.
        assertEquals(listOf("eq2", "s", "c", "b", "A", "eq"), list.map { it.ssid })
        val b = list.first { it.ssid == "b" }
        // The merged row takes both its RSSI and its security from the stronger entry: [ESS] at
        // -50 gives OPEN, not the WPA2 of the -70 entry.
        assertEquals(-50, b.rssi); assertEquals(WifiSecurity.OPEN, b.security)

        // "[wpa2-psk][SAE]" gives WPA, so matching ignores case and WPA wins when SAE is also
        // present.
        assertEquals(
            listOf(WifiSecurity.ENTERPRISE, WifiSecurity.WPA, WifiSecurity.WPA3, WifiSecurity.OWE, WifiSecurity.WEP, WifiSecurity.OPEN),
            listOf("[WPA2-EAP-CCMP]", "[wpa2-psk][SAE]", "[SAE]", "[OWE]", "[WEP]", "[ESS]").map(WifiSecurity::fromCapabilities),
        )
        assertEquals(listOf(WifiSecurity.WPA, WifiSecurity.WPA3, WifiSecurity.WEP), WifiSecurity.entries.filter { it.needsPassword })
        // WEP needs a password but is unsupported, while ENTERPRISE is unsupported and needs none
        // by this flag.
        assertEquals(listOf(WifiSecurity.WEP, WifiSecurity.ENTERPRISE), WifiSecurity.entries.filterNot { it.supported })
    }
}
