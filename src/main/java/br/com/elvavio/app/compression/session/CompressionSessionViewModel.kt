/*
 * Runs a compression-device session over HTTP polling and exposes its state to the UI as a
 * StateFlow. On creation, a coroutine in viewModelScope sets the device to absolute mode and then
 * loops: it polls status every tick and fetches results once at least 1500 ms have passed on the
 * injected clock. Public actions go through post, which sets sending, turns a refusal or timeout into
 * a message, and re-polls status and results at once. Status polls publish a device identity to
 * ConnectedDevice, and end and onCleared clear it and release ActiveLink.
 */
package br.com.elvavio.app.compression.session

import android.os.SystemClock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.elvavio.app.compression.protocol.CompressionEndpoints
import br.com.elvavio.app.compression.protocol.CompressionMode
import br.com.elvavio.app.compression.protocol.CompressionParser
import br.com.elvavio.app.compression.transport.CompressionApi
import br.com.elvavio.app.compression.transport.SimulatedCompressionApi
import br.com.elvavio.app.core.device.ConnectedDevice
import br.com.elvavio.app.core.device.DeviceIdentity
import br.com.elvavio.app.core.link.ActiveLink

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Sessão com o aparelho de compressão por polling HTTP.
 *
 * Ao entrar: coloca o aparelho no modo absoluto, depois consulta /status a cada
 * 250 ms e os resultados a cada 1,5 s enquanto a sessão estiver aberta.
 */
class CompressionSessionViewModel(
    private val api: CompressionApi,
    source: CompressionSource,
    /** Relógio em ms. Padrão: SystemClock.elapsedRealtime(). */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : ViewModel() {

    // Every change goes through update, so the loop and the launched commands merge their copies
    // atomically instead of overwriting each other.
    private val _state = MutableStateFlow(CompressionSessionState(source = source))
    val state: StateFlow<CompressionSessionState> = _state.asStateFlow()

    /** Presente só quando a API é a simulação. */
    val simulation: SimulatedCompressionApi? = api as? SimulatedCompressionApi

    // Set by end or onCleared. The loop checks it once per iteration, and publishDevice reads it,
    // so a poll that finishes after end publishes null instead of an identity.
    private var closed = false

    init {
        viewModelScope.launch {
            // Modo absoluto na entrada, sem mostrar erro ao usuário.
            post(CompressionEndpoints.MODE, mapOf("mode" to CompressionMode.ABSOLUTE.wire.toString()), reportFailure = false)
            // Starting at 0 makes the first iteration fetch results immediately, because elapsed
            // clock values are already well above 1500.
            var lastResults = 0L
            while (isActive && !closed) {
                pollStatus()
                val now = clock()
                // For example, if results were fetched at now=10000, later ticks at about 10250
                // and 10500 skip them until a tick reads now ≥ 11500. Each tick also waits for its
                // poll, so the real spacing can exceed 1500 ms.
                if (now - lastResults >= CompressionSessionState.RESULTS_MS) { refreshResults(); lastResults = now }
                delay(CompressionSessionState.POLL_MS) // cadência de status
            }
        }
    }

    // ── Polling ─────────────────────────────────────────────────────────────

    private suspend fun pollStatus() {
        try {
            // A hung request costs at most 1500 ms before it counts as a failure.
            val report = withTimeout(1500) { api.get(CompressionEndpoints.STATUS) }
            val s = CompressionParser.status(report)
            // A null parse means the reply was not recognized as this device's status, so it is
            // recorded as foreign rather than as a failure.
            _state.update { if (s == null) it.onForeign() else it.onStatus(s, clock()) }
            // Runs after the update so that it reads the status just stored.
            publishDevice()
        } catch (cancelled: CancellationException) {
            // Só o estouro do nosso próprio withTimeout conta como falha do poll;
            // cancelamento externo é relançado intacto.
            if (cancelled !is TimeoutCancellationException) throw cancelled
            // A timeout and any other exception both feed onFailure with the current time.
            _state.update { it.onFailure(clock()) }
        } catch (e: Exception) {
            _state.update { it.onFailure(clock()) }
        }
    }

    /** Atualiza os resultados absoluto e relativo; mantém os anteriores quando o parser não devolve nada. */
    private suspend fun refreshResults() {
        try {
            // The two requests run in sequence. If the first throws, the second is never sent and
            // both previous results stay in place.
            val abs = CompressionParser.absoluteResults(
                withTimeout(1500) { api.get(CompressionEndpoints.ABS_RESULTS) })
            val rel = CompressionParser.relativeResults(
                withTimeout(1500) { api.get(CompressionEndpoints.REL_RESULTS) })
            // Keeping the old values on null means one unparseable reply never blanks a shown
            // result.
            _state.update { it.copy(absolute = abs ?: it.absolute, relative = rel ?: it.relative) }
        } catch (cancelled: CancellationException) {
            // mesma regra do pollStatus
            if (cancelled !is TimeoutCancellationException) throw cancelled
        } catch (e: Exception) { /* falha ignorada: o próximo ciclo tenta de novo */ }
    }

    // ── Comandos ────────────────────────────────────────────────────────────

    private suspend fun post(
        path: String,
        params: Map<String, String> = emptyMap(),
        reportFailure: Boolean = true,
    ): Boolean {
        // sending stays true for the whole request, including the failure branches, and is cleared
        // only after the try.
        _state.update { it.copy(sending = true) }
        val ok = try {
            val r = CompressionParser.command(withTimeout(2000) { api.post(path, params) })
            if (!r.ok && reportFailure) _state.update {
                it.copy(error = r.message ?: "O aparelho recusou o comando.")
            }
            r.ok
        } catch (cancelled: CancellationException) {
            if (cancelled !is TimeoutCancellationException) throw cancelled // External: não engole
            if (reportFailure) _state.update { it.copy(error = "O aparelho não respondeu ao comando.") }
            false
        } catch (e: Exception) {
            if (reportFailure) _state.update { it.copy(error = "O aparelho não respondeu ao comando.") }
            false
        }
        _state.update { it.copy(sending = false) }
        // Runs even when the command failed, so the screen reflects what the device actually did.
        // The caller gets ok only after both refreshes finish.
        pollStatus(); refreshResults() // estado real refletido já (não espera o tick)
        return ok
    }

    private fun command(path: String, params: Map<String, String> = emptyMap()) {
        // The Boolean result is dropped, so a failure shows up only through the error field.
        viewModelScope.launch { post(path, params) }
    }

    /** Aba nova → aplica o modo no aparelho; só troca a aba se ele aceitou. */
    fun selectTab(tab: CompTab) {
        // Re-selecting the current tab sends nothing to the device.
        if (tab == _state.value.tab) return
        viewModelScope.launch {
            // The tab changes only after the device accepts the mode. On a refusal or timeout the
            // old tab stays, and post has already set a message.
            if (post(CompressionEndpoints.MODE, mapOf("mode" to tab.mode.wire.toString()))) {
                _state.update { it.copy(tab = tab) }
            }
        }
    }

    // Changes only the local display state; nothing is sent to the device.
    fun setUnit(u: PressureUnit) = _state.update { it.copy(unit = u) }
    fun dismissError() = _state.update { it.copy(error = null) }

    fun setCylinders(n: Int) = command(CompressionEndpoints.CYLINDERS, mapOf("count" to n.toString()))
    fun selectCylinder(n: Int) = command(CompressionEndpoints.ABS_SELECT, mapOf("n" to n.toString()))
    fun startAbsolute() = command(CompressionEndpoints.ABS_START)
    fun finishAbsolute() = command(CompressionEndpoints.ABS_FINISH)
    fun saveCylinder() = command(CompressionEndpoints.ABS_SAVE)
    fun redoCylinder() = command(CompressionEndpoints.ABS_REDO)
    fun startRelative() = command(CompressionEndpoints.REL_START)
    fun finishRelative() = command(CompressionEndpoints.REL_FINISH)
    fun resetRelative() = command(CompressionEndpoints.REL_RESET)

    /** Só na simulação: liga/desliga a resposta do aparelho simulado. */
    fun simulateDeviceResponding(on: Boolean) {
        // Does nothing when the API is not the simulation.
        simulation?.responding = on
    }

    /** Saída da sessão, idempotente: fecha o link, limpa o aparelho publicado e,
     *  sem poder ser cancelado, devolve o aparelho ao modo 0 antes de soltar o link. */
    fun end() {
        // Makes repeated calls harmless; the loop sees closed on its next iteration and stops.
        if (closed) return
        closed = true
        _state.update { it.copy(link = CompLink.CLOSED) }
        // Cleared at once, so readers stop seeing the device before the reset request completes.
        ConnectedDevice.set(null)
        viewModelScope.launch {
            // NonCancellable keeps the reset and the release running even if viewModelScope is
            // cancelled meanwhile, as happens when onCleared follows end.
            withContext(NonCancellable) {
                // Falha do POST é ignorada; o release roda de qualquer forma.
                runCatching { withTimeout(1000) { api.post(CompressionEndpoints.MODE, mapOf("mode" to CompressionMode.HOME.wire.toString())) } }
                ActiveLink.release() // depois do POST
            }
        }
    }

    /** Publica a identidade no ConnectedDevice só com status e sessão aberta; senão limpa. */
    private fun publishDevice() {
        val s = _state.value
        val st = s.status
        // Sets null while no status has arrived yet or once the session is closed. The two names
        // differ only by the simulation suffix.
        ConnectedDevice.set(
            if (!closed && st != null) DeviceIdentity(
                model = if (s.source == CompressionSource.SIMULATION) "RR Compression Pro (simulação)"
                       else "RR Compression Pro",
                firmware = st.firmware,
            ) else null,
        )
    }

    // Runs when the owner goes away. Unlike end, it sends no mode reset to the device and only
    // clears the published identity and releases the link.
    override fun onCleared() {
        closed = true
        ConnectedDevice.set(null)
        ActiveLink.release()
    }
}
