/*
 * The compression session, started from MainActivity as a user would: Home → "RR Compression
 * Pro" → "Abrir simulação". Two clocks drive the session: the view model's polling runs on the main
 * looper, whose clock Robolectric only moves when asked, while SimulatedCompressionApi advances the
 * simulator by real elapsed time (System.nanoTime, which Robolectric does not fake in app code).
 * So each step sleeps and then idles the looper for the same span, and every wait is for a state
 * shown on screen, never for a fixed time: the outcome does not depend on the machine's speed.
 */
package br.com.elvavio.app.compression

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.core.device.ConnectedDevice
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
class CompressionSessionTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun step(ms: Long = 100) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun hasTag(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun until(what: String, ms: Long = 100, cond: () -> Boolean = { has(what) }) {
        repeat(300) { if (cond()) return; step(ms) }
        fail("nunca apareceu: $what")
    }
    private fun tap(tag: String) {
        rule.onNodeWithTag(tag).performScrollTo().performClick()
        step()
    }
    private fun row(tag: String) = rule.onNodeWithTag(tag).performScrollTo()

    private fun open() {
        rule.waitUntil(10_000) { has("RR OBD PRO") }
        rule.onNodeWithTag("card_compression").performScrollTo().performClick()
        tap("btn_simulacao")
        until("Simulador conectado")
    }

    /** Starts a capture and saves it once the pressure steadies. */
    private fun captureAndSave() {
        tap("btn_abs_iniciar")
        until("pressão estável")
        tap("btn_abs_salvar")
        until("Pronto: inicie") { has("Pronto: inicie") || has("Todos os cilindros salvos") }
    }

    @Test fun absoluteCaptureTableReselectRedoFinish() {
        open()
        for (n in 1..4) {
            until("Cilindro $n de 4")
            captureAndSave()
        }
        until("Todos os cilindros salvos")
        until("tabela") { has("VERIFICAR") }
        row("abs_linha_3").assertTextContains("VERIFICAR").assertTextContains("-1", substring = true)
        for (n in listOf(1, 2, 4)) row("abs_linha_$n").assertTextContains("ÓTIMO")
        row("abs_linha_3").performClick()
        until("Cilindro 3 de 4")
        tap("btn_abs_iniciar")
        until("primeiro pico") { has("Capturando") && !has("0,0 bar") }
        tap("btn_abs_refazer")
        until("Pronto: inicie a captura")
        tap("btn_abs_iniciar")
        until("Capturando")
        tap("btn_abs_finalizar")
        until("Captura finalizada")
    }

    @Test fun unitsCylindersAndRefusedCommand() {
        open()
        tap("btn_abs_salvar")
        until("Nenhuma captura para salvar")
        tap("btn_dispensar_erro")
        assertFalse(hasTag("comp_erro"))
        tap("btn_abs_iniciar")
        until("primeiro pico") { has("Capturando") && !has("0,0 bar") }
        tap("btn_abs_salvar")
        until("Cilindro 2 de 4")
        row("abs_linha_1").assertTextContains(" bar", substring = true)
        tap("unit_PSI")
        row("abs_pressao").assertTextContains(" psi", substring = true)
        row("abs_linha_1").assertTextContains(" psi", substring = true)
        assertFalse(has(" bar"))
        tap("cilindros_6")
        until("Cilindro 1 de 6")
        until("6 linhas") { hasTag("abs_linha_6") }
        row("abs_linha_1").assertTextContains("--")
    }

    @Test fun relativeCrankResultsResetAndNoCrank() {
        open()
        tap("tab_RELATIVE")
        until("Pronto: inicie e dê a partida")
        // Finished before the cranking (1,5 s in): no_crank.
        tap("btn_rel_iniciar")
        tap("btn_rel_finalizar")
        until("Sem partida: o motor não girou")
        tap("btn_rel_iniciar")
        until("Partida detectada")
        // No finish: the device ends the capture by itself after 8 s.
        until("Análise concluída")
        until("resultados") { hasTag("rel_resultados") }
        // These rows are not clickable, so their cells stay separate nodes.
        row("rel_linha_C").assert(hasAnyChild(hasText("ATENÇÃO")))
        row("rel_linha_A").assert(hasAnyChild(hasText("OK")))
        row("rel_amostras").assertTextContains("Amostras úteis: 32", substring = true)
        row("rel_rpm").assertTextContains("205 rpm", substring = true)
        tap("btn_rel_zerar")
        until("Pronto: inicie e dê a partida")
        until("sem resultados") { !hasTag("rel_resultados") }
    }

    @Test fun silentDeviceThenBackEndsSession() {
        open()
        until("aparelho publicado") { ConnectedDevice.current.value != null }
        assertEquals("RR Compression Pro (simulação)", ConnectedDevice.current.value?.model)
        tap("sim_aparelho")
        until("Simulador sem resposta", 500)
        tap("sim_aparelho")
        until("Simulador conectado")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until("Abrir simulação")
        assertNull(ConnectedDevice.current.value)
    }
}
