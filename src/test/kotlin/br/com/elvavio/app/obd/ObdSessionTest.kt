/*
 * The OBD session, started from MainActivity as a user would: Home → "RR OBD PRO" →
 * "Abrir simulação" (SimulatedObdTransport + ObdSimulator). The simulator, the session clock and
 * the view model all run on the main looper, so time passes only when the test moves Robolectric's
 * clock: every step idles the looper for 100 ms of simulated time.
 */
package br.com.elvavio.app.obd

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.core.device.ConnectedDevice
import br.com.elvavio.app.core.device.DeviceIdentity
import br.com.elvavio.app.obd.sim.ObdSimulator
import br.com.elvavio.app.waitForHome
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ObdSessionTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs the main looper's tasks due within ms of simulated time, then waits for Compose to
     * settle.
     */
    private fun step(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }
    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so this
     * can be used for checks that should be false.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun hasTag(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Checks cond up to 150 times with a 100 ms step between tries, so there are at most about 15
     * s of simulated time before the test fails with the text it waited for.
     */
    private fun until(what: String, cond: () -> Boolean = { has(what) }) {
        repeat(150) { if (cond()) return; step() }
        fail("nunca apareceu: $what")
    }
    private fun tap(tag: String) {
        // Scrolls first, so buttons below the fold can be clicked.
        rule.onNodeWithTag(tag).performScrollTo().performClick()
        step()
    }

    /**
     * Goes from the home screen to the OBD module, starts the simulation and waits until live data
     * arrives.
     */
    private fun open() {
        rule.waitForHome()
        rule.onNodeWithTag("card_obd").performScrollTo().performClick()
        tap("btn_simulacao")
        until("Recebendo dados")
    }

    /** A text inside the node tagged [tag] (cards and chips do not merge their texts). */
    private fun inTag(tag: String, vararg texts: String) = texts.forEach {
        // The text must be in a descendant of the tagged node. A plain text lookup would also
        // match the same text elsewhere on the screen.
        rule.onNode(hasAnyAncestor(hasTestTag(tag)) and hasText(it, substring = true)).assertExists()
    }

    @Test fun statusChipsAndTabsWithTheirValues() {
        open()
        rule.onNodeWithTag("sim_banner").assertExists()
        inTag("chip_scanner", "Scanner conectado · V15.0")
        inTag("chip_veiculo", "Veículo conectado · CAN 11 bits 500 kbps · 2 módulo(s)")
        // Painel: the four highlights, each a number with its unit.
        for ((key, unit) in listOf("rpm" to "rpm", "speed" to "km/h", "coolant" to "°C", "battery" to "V")) {
            inTag("valor_$key", unit)
            rule.onNode(hasAnyAncestor(hasTestTag("valor_$key")) and hasText("--")).assertDoesNotExist()
        }
        tap("tab_MOTOR")
        until("Torque real")
        // The coolant highlight is not shown on the MOTOR tab.
        assertFalse(hasTag("valor_coolant"))
        tap("tab_TEMP")
        until("Óleo do motor")
        inTag("valor_intake", "°C")
        // The simulated vehicle has no oil temperature: "--" and the note say so.
        inTag("valor_oil_temp", "--", "Sem dado: não lido ou não suportado pelo veículo")
        tap("tab_O2")
        until("Sondas O₂ · últimos 30 s")
        // The probe values arrive only after the O2 category is subscribed, so the test waits
        // until no "Sem dado" is left.
        until("sondas lidas") { !has("Sem dado") }
        inTag("valor_o2s1_volt", "V")
        tap("tab_ELECTRIC")
        until("Tensão do módulo de controle")
        until("tensão lida") { !has("Sem dado") }
        rule.onNodeWithText("Valor informado pela ECU (PID 42)", substring = true).assertExists()
    }

    @Test fun diagnosticReadClearAndSearch() {
        open()
        tap("tab_DIAG")
        // DIAG shows the simulator's VIN, protocol, ECU list and firmware text exactly.
        for (t in listOf("SIMULACAO00000001", "CAN 11 bits 500 kbps", "Motor, Câmbio", "V15.0 - etapa 1 (simulado)")) {
            rule.onNodeWithText(t).assertExists()
        }
        tap("btn_ler_dtc")
        until("P0302")
        inTag("dtc_lista", "Confirmado", "P0171", "Pendente", "Luz de injeção ACESA")
        // Asks first; Cancelar sends nothing.
        tap("btn_apagar_dtc")
        rule.onNodeWithText("Apagar códigos de falha?").assertExists()
        // Cancelar is clicked directly, followed by a step so the dialog can close.
        rule.onNodeWithText("Cancelar").performClick(); step()
        assertFalse(hasTag("dialog_apagar"))
        // Engine running: the scanner refuses.
        tap("btn_apagar_dtc")
        rule.onNodeWithTag("btn_confirmar_apagar").performClick()
        until("Não foi possível")
        rule.onNodeWithText("Motor em funcionamento", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick(); step()
        assertFalse(has("Não foi possível"))
        // Engine off: cleared, and the list comes back empty.
        tap("sim_motor")
        tap("btn_apagar_dtc")
        rule.onNodeWithTag("btn_confirmar_apagar").performClick()
        until("Concluído")
        rule.onNodeWithText("Códigos apagados em 2 módulo(s).").assertExists()
        rule.onNodeWithText("OK").performClick(); step()
        inTag("dtc_lista", "Nenhum código de falha armazenado.", "Luz de injeção apagada")
        assertFalse(has("P0302"))
        // Procurar veículo: the scanner answers with its status, the vehicle stays connected.
        tap("btn_procurar_veiculo")
        // Gives the scanner's status answer time to arrive before the chip is checked.
        step(500)
        inTag("chip_veiculo", "Veículo conectado")
    }

    @Test fun benchIgnitionEngineAndSilentScanner() {
        open()
        tap("sim_ignicao")
        // With the ignition off, the engine toggle is disabled.
        rule.onNodeWithTag("sim_motor").assertIsNotEnabled()
        step(3_000)
        // At 3 000 ms after the ignition was turned off, the loss of the vehicle has not been
        // reported yet.
        assertFalse(has("Sem comunicação com o veículo"))
        until("Sem comunicação com o veículo: ligue a ignição")
        until("Última leitura · sem comunicação com o veículo")
        assertFalse(has("Recebendo dados"))
        tap("sim_ignicao")
        until("Recebendo dados")
        // Turning the ignition back on leaves the engine off, so the toggle offers "Ligar motor".
        rule.onNodeWithTag("sim_motor").assertIsEnabled().assertTextContains("Ligar motor")
        tap("sim_motor")
        rule.onNodeWithTag("sim_motor").assertTextContains("Desligar motor")
        // The first sim_scanner tap silences the scanner, so the session marks it as not answering
        // and the values as last readings. The second tap brings it back.
        tap("sim_scanner")
        until("Scanner sem resposta")
        until("Última leitura · scanner sem resposta")
        tap("sim_scanner")
        until("Recebendo dados")
        inTag("chip_scanner", "Scanner conectado")
        // Once data flows again, the "Última leitura" marks are gone.
        assertFalse(has("Última leitura"))
    }

    @Test fun deviceIsPublishedAndEveryExitEndsTheSession() {
        open()
        // Each exit is tried in turn. The device must be published while the session is open, and
        // cleared after the session ends.
        for (exit in listOf("btn_encerrar", "btn_close", "back", "btn_home_top")) {
            assertEquals(DeviceIdentity(model = "RR OBD PRO (simulação)", firmware = ObdSimulator.FIRMWARE),
                ConnectedDevice.current.value)
            when (exit) {
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                "btn_encerrar" -> tap(exit)
                else -> rule.onNodeWithTag(exit).performClick()
            }
            step()
            assertNull(ConnectedDevice.current.value)
            assertFalse(hasTag("obd_session"))
            // The simulation is reopened for the next exit. btn_home_top is last and leaves the
            // app on the home screen, which is checked after the loop.
            if (exit != "btn_home_top") { tap("btn_simulacao"); until("Recebendo dados") }
        }
        rule.onNodeWithTag("home").assertExists()
    }
}
