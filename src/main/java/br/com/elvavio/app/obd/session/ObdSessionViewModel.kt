/*
 * Runs one diagnostic session over any ObdTransport. A collector turns each transport event into a
 * new ObdSessionState, with text parsed by ObdParser, and then republishes the device identity. A
 * second loop moves the state forward every 500 ms using the injectable clock. Screen changes go
 * through select, which sends commands only for the category difference. end releases the shared
 * ConnectedDevice and ActiveLink and also runs from onCleared.
 */
package br.com.elvavio.app.obd.session

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.elvavio.app.core.device.ConnectedDevice
import br.com.elvavio.app.core.device.DeviceIdentity
import br.com.elvavio.app.core.link.ActiveLink
import br.com.elvavio.app.obd.protocol.ObdCategory
import br.com.elvavio.app.obd.protocol.ObdCommand
import br.com.elvavio.app.obd.protocol.ObdParser
import br.com.elvavio.app.obd.sim.SimInput
import br.com.elvavio.app.obd.sim.SimulatedObdTransport
import br.com.elvavio.app.obd.transport.ObdTransport
import br.com.elvavio.app.obd.transport.TransportEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Orquestra uma sessão de diagnóstico qualquer que seja o transporte.
 */
class ObdSessionViewModel(
    private val transport: ObdTransport,
    source: ObdSource,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : ViewModel() {

    private val _state = MutableStateFlow(ObdSessionState(source = source))
    val state: StateFlow<ObdSessionState> = _state.asStateFlow()

    private val _view = MutableStateFlow(ObdView.PANEL)
    val view: StateFlow<ObdView> = _view.asStateFlow()

    /** Controles de simulação; nulo em sessão com o aparelho. */
    val simulation: SimulatedObdTransport? = transport as? SimulatedObdTransport

    init {
        viewModelScope.launch {
            transport.events.collect { event ->
                when (event) {
                    is TransportEvent.Opened -> {
                        _state.update { it.onOpened(clock()) }
                        // On opening, the diff starts from the empty set, so every category of the
                        // current screen is enabled; for PANEL that means three enables: MOTOR,
                        // TEMP and ELECTRIC.
                        applyCategories(emptySet(), _view.value.categories)
                    }
                    is TransportEvent.Text -> _state.update { it.onMessage(ObdParser.parse(event.text), clock()) }
                    is TransportEvent.Closed -> _state.update { it.onClosed(event.reason, event.error) }
                }
                // Runs after every event type, so the shared device entry follows link and
                // firmware changes and is cleared when the link drops.
                publishDevice()
            }
        }

        // Relógio: avança o estado a cada 500 ms.
        viewModelScope.launch {
            while (isActive) {
                delay(500)
                // Passing the clock lets the state advance with time even when no transport event
                // arrives.
                _state.update { it.onTick(clock()) }
            }
        }
    }

    /** Troca a tela e sincroniza só a diferença de assinaturas com a central. */
    fun select(view: ObdView) {
        val previous = _view.value
        // Reselecting the current screen returns here and sends no commands.
        if (previous == view) return
        _view.value = view
        // For example, going from PANEL to MOTOR disables TEMP and ELECTRIC, leaves MOTOR
        // untouched and enables nothing.
        applyCategories(previous.categories, view.categories)
    }

    /**
     * Envia só a diferença: desliga as categorias que saem e liga as que entram,
     * sem mexer nas que as duas telas compartilham.
     */
    private fun applyCategories(old: Set<ObdCategory>, new: Set<ObdCategory>) {
        (old - new).forEach { transport.send(ObdCommand.disable(it)) }
        (new - old).forEach { transport.send(ObdCommand.enable(it)) }
        // The new set is recorded even when no command was sent, as when both sets are equal.
        _state.update { it.copy(activeCategories = new) }
    }

    /** Lê os códigos de falha gravados. */
    fun readDtc() = transport.send(ObdCommand.READ_DTC)

    /** Apaga os códigos de falha. Só deve ser chamado após confirmação. */
    fun clearDtcConfirmed() = transport.send(ObdCommand.CLEAR_DTC)

    fun reconnectVehicle() = transport.send(ObdCommand.RECONNECT)

    /** Fecha o aviso atual. */
    fun dismissNotice() = _state.update { it.copy(notice = null) }

    // Does nothing in a device session, where simulation is null.
    fun simulate(input: SimInput) { simulation?.control(input) }

    fun end() {
        transport.close()
        ConnectedDevice.set(null)
        ActiveLink.release()
    }

    private fun publishDevice() {
        val s = _state.value
        // NO_RESPONSE still counts as linked, so the device stays published while the vehicle is
        // silent. Without a firmware value, nothing is published.
        val linked = s.link == LinkState.CONNECTED || s.link == LinkState.NO_RESPONSE
        ConnectedDevice.set(
            if (linked && s.firmware != null) DeviceIdentity(
                model = if (s.source == ObdSource.SIMULATION) "RR OBD PRO (simulação)" else "RR OBD PRO",
                firmware = s.firmware,
            ) else null,
        )
    }

    override fun onCleared() = end()
}
