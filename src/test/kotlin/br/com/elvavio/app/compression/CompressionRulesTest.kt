/*
 * Rules the compression session rests on: the firmware parser, the session state's link rules and
 * voltage trace, the simulator's state machine (and the simulated API's time and silence), and
 * the verdicts.
 */
package br.com.elvavio.app.compression

import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.compression.protocol.CompressionParser
import br.com.elvavio.app.compression.protocol.Verdict
import br.com.elvavio.app.compression.protocol.absoluteVerdict
import br.com.elvavio.app.compression.protocol.relativeVerdict
import br.com.elvavio.app.compression.session.CompLink
import br.com.elvavio.app.compression.session.CompressionSessionState
import br.com.elvavio.app.compression.session.CompressionSource
import br.com.elvavio.app.compression.sim.CompressionSimulator
import br.com.elvavio.app.compression.transport.SimulatedCompressionApi
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Drives one CompressionSimulator through its get, post and tick calls and reads every reply back
 * through CompressionParser, so each assertion covers both the simulator's rules and the parser's
 * handling of its JSON. JUnit builds a new instance for each test, so every test starts from a
 * fresh simulator. Within a test, steps depend on earlier ones: commands are refused or accepted
 * according to the capture left running, and advance moves simulated time only in whole 50 ms
 * ticks. CompressionSessionState and the verdict functions are checked as pure functions of their
 * inputs.
 */
@RunWith(AndroidJUnit4::class)
class CompressionRulesTest {

    private val sim = CompressionSimulator()
    /**
     * The !! makes a /status body the parser rejects fail the test right here, not at a later
     * field read.
     */
    private fun status() = CompressionParser.status(sim.get("/status"))!!
    private fun post(path: String, vararg p: Pair<String, String>) = CompressionParser.command(sim.post(path, mapOf(*p)))
    private fun msg(path: String, vararg p: Pair<String, String>) = post(path, *p).message
    /**
     * Whole 50 ms ticks only, and the remainder is dropped: advance(4500) runs 90 ticks, and
     * advance(30) runs none.
     */
    private fun advance(ms: Long) = repeat((ms / 50).toInt()) { sim.tick(50) }

    @Test fun parser() {
        // Missing fields fall back to cylinder 1 of 4, absStop "none" and relCode "idle". A
        // non-numeric bar and a null psi both parse to null.
        val s = CompressionParser.status("""{"fw":"2.4","ads":true,"bar":"x","psi":null}""")!!
        assertEquals("2.4", s.firmware); assertTrue(s.adsConnected)
        assertEquals(1, s.cylinder); assertEquals(4, s.total); assertEquals("none", s.absStop); assertEquals("idle", s.relCode)
        assertNull(s.bar); assertNull(s.psi)
        // With only fw present, the body is rejected, unlike the one above, which also carries
        // ads.
        assertNull(CompressionParser.status("""{"fw":"2.4"}"""))
        assertNull(CompressionParser.status("<html>"))
        assertEquals(emptyList<Any>(), CompressionParser.absoluteResults("[]"))
        assertNull(CompressionParser.absoluteResults("[1]"))
        val r = CompressionParser.relativeResults("""{"code":"ok","events":[{"percent":82.0},{"n":5}]}""")!!
        assertEquals(listOf('A', 'F'), r.events.map { it.letter })
        assertNull(r.rpm)
        // An object without events gives an empty list, while a top-level array is rejected
        // outright.
        assertEquals(emptyList<Any>(), CompressionParser.relativeResults("{}")!!.events)
        assertNull(CompressionParser.relativeResults("[]"))
        assertTrue(CompressionParser.command("""{"ok":true}""").ok)
        assertEquals("não", CompressionParser.command("""{"ok":false,"msg":"não"}""").message)
        // An unparseable command reply becomes a failed result with a fixed message instead of an
        // exception.
        assertEquals("Resposta inválida do aparelho.", CompressionParser.command("oops").message)
    }

    @Test fun sessionState() {
        val st = status()
        var s = CompressionSessionState(CompressionSource.SIMULATION)
        // Three foreign replies before any STATUS give INCOMPATIBLE. The check below shows the
        // same three cannot undo CONNECTED.
        s = s.onForeign().onForeign().onForeign()
        assertEquals(CompLink.INCOMPATIBLE, s.link)
        // The second STATUS has no battery, so the trace keeps only the first reading.
        s = s.onStatus(st, 1000).onStatus(st.copy(battery = null), 1100)
        assertEquals(CompLink.CONNECTED, s.link); assertEquals(listOf(st.battery), s.voltageTrace)
        assertEquals(CompLink.CONNECTED, s.onForeign().onForeign().onForeign().link)
        // Three failures count only once the last STATUS is older than TIMEOUT_MS.
        assertEquals(CompLink.CONNECTED, s.onFailure(2000).onFailure(2100).onFailure(2200).link)
        // Here even the first failure comes 1900 ms after the STATUS at 1100, while above, the
        // last failure was only 1100 ms after it.
        assertEquals(CompLink.NO_RESPONSE, s.onFailure(3000).onFailure(3500).onFailure(4200).link)
        // CLOSED stays put whatever failures follow.
        assertEquals(CompLink.CLOSED, s.copy(link = CompLink.CLOSED).onFailure(9000).onFailure(9001).onFailure(9002).link)
        // The 200 STATUS calls have distinct times, and the trace stops growing at TRACE_SIZE.
        repeat(200) { s = s.onStatus(st, 5000L + it) }
        assertEquals(CompressionSessionState.TRACE_SIZE, s.voltageTrace.size)
    }

    @Test fun simulatorAbsolute() {
        assertEquals("Nenhuma captura para salvar. Inicie o teste deste cilindro.", msg("/absolute/save"))
        assertEquals("Nenhuma captura absoluta em andamento.", msg("/absolute/finish"))
        assertEquals("Quantidade inválida.", msg("/cylinders", "count" to "7"))
        assertEquals("Modo inválido.", msg("/mode", "mode" to "3"))
        // A save before the first peak keeps nothing.
        assertTrue(post("/absolute/start").ok)
        // The save comes right after the start, with no tick in between, so no peak has been seen
        // yet.
        assertTrue(msg("/absolute/save")!!.startsWith("Captura sem pressão válida"))
        assertTrue(post("/absolute/start").ok)
        assertEquals("Finalize a captura absoluta antes de sair desta tela.", msg("/mode", "mode" to "2"))
        assertEquals("Há uma captura absoluta em andamento.", msg("/relative/start"))
        assertEquals("Não é possível alterar durante uma captura.", msg("/cylinders", "count" to "6"))
        assertEquals("Finalize a captura antes de trocar de cilindro.", msg("/absolute/select", "n" to "2"))
        // After 80 ticks the pressure is stable. After 10 s in all the capture stops by itself
        // with "timeout", yet the save below still succeeds.
        advance(4000)
        assertTrue(status().absStable)
        advance(6000)
        assertEquals("timeout", status().absStop)
        // Saving every cylinder walks to the next unsaved one, then all are done.
        for (n in 1..4) { if (n > 1) { post("/absolute/start"); advance(4500) }; assertTrue(post("/absolute/save").ok) }
        assertTrue(status().absAllDone)
        assertTrue(msg("/absolute/start")!!.startsWith("Todos os cilindros já foram salvos"))
        val abs = CompressionParser.absoluteResults(sim.get("/absolute/results"))!!
        // Only cylinder 3's diff lands in CHECK.
        assertEquals(listOf(Verdict.GOOD, Verdict.GOOD, Verdict.CHECK, Verdict.GOOD), abs.map { absoluteVerdict(it.diff) })
        assertEquals("Cilindro inválido.", msg("/absolute/select", "n" to "5"))
        assertTrue(post("/absolute/select", "n" to "3").ok)
        assertEquals(3, status().cylinder); assertFalse(status().absAllDone)
        // Switching to 6 cylinders leaves no saved result.
        assertTrue(post("/cylinders", "count" to "6").ok)
        assertTrue(CompressionParser.absoluteResults(sim.get("/absolute/results"))!!.none { it.saved })
    }

    @Test fun simulatorCurvesIgnoreStatusPolls() {
        val polled = CompressionSimulator()
        repeat(3) { polled.get("/status") }
        // Both simulators get the same start and 40 ticks of 100 ms. The raw /status texts must
        // match, so the three earlier polls must not move the curves.
        listOf(sim, polled).forEach { s -> s.post("/absolute/start"); repeat(40) { s.tick(100) } }
        assertEquals(sim.get("/status"), polled.get("/status"))
    }

    @Test fun simulatorRelative() {
        assertEquals("Nenhuma captura relativa em andamento.", msg("/relative/finish"))
        // Finishing after 1000 ms gives the no_crank result code.
        post("/relative/start"); advance(1000); post("/relative/finish")
        assertEquals("no_crank", CompressionParser.relativeResults(sim.get("/relative/results"))!!.code)
        post("/relative/start")
        assertEquals(2, status().mode)
        assertEquals("Aguarde ou finalize a captura relativa antes de sair desta tela.", msg("/mode", "mode" to "1"))
        advance(2000)
        assertTrue(status().cranking); assertTrue(status().battery!! < 11.0)
        // The extra 6000 ms bring the capture to 8 s. Results are ready with no finish call: 32
        // usable samples at 205 rpm.
        advance(6000)
        val r = CompressionParser.relativeResults(sim.get("/relative/results"))!!
        assertEquals("ok", r.code); assertEquals(32, r.usable); assertEquals(205.0, r.rpm!!, 0.0)
        assertEquals(listOf(Verdict.OK, Verdict.OK, Verdict.WARN, Verdict.OK), r.events.map { relativeVerdict(it.percent) })
        // Finishing after the capture has ended on its own is still accepted.
        assertTrue(post("/relative/finish").ok)
        post("/relative/reset")
        assertEquals("idle", status().relCode)
    }

    @Test fun simulatedApiTimeAndSilence(): Unit = runBlocking {
        var now = 0L
        // The API reads time from this lambda, so setting now to 4000 lets the next get advance
        // the simulator by 4 s.
        val api = SimulatedCompressionApi(sim, clock = { now })
        api.post("/absolute/start")
        now = 4000
        assertTrue(CompressionParser.status(api.get("/status"))!!.pressurePeaks >= 6)
        api.responding = false
        // The inner runBlocking is needed because assertThrows takes a plain, non-suspending
        // block.
        assertThrows(IOException::class.java) { runBlocking { api.get("/status") } }
    }

    @Test fun verdicts() {
        // For absolute diffs, ±5 is GOOD, -7.5 and 10 are WARN, and 12 is CHECK.
        assertEquals(listOf(Verdict.GOOD, Verdict.GOOD, Verdict.WARN, Verdict.WARN, Verdict.CHECK),
            listOf(5.0, -5.0, -7.5, 10.0, 12.0).map(::absoluteVerdict))
        // 80 is still WARN, and 79.9 already falls to CHECK.
        assertEquals(listOf(Verdict.OK, Verdict.WARN, Verdict.CHECK),
            listOf(90.0, 80.0, 79.9).map(::relativeVerdict))
    }
}
