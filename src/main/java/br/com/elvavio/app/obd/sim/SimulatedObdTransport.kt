/*
 * Simulates an OBD link without a network by turning queued inputs into transport events produced
 * by an ObdSimulator. Callers push commands and controls through send, control and close into one
 * unbounded channel. Collecting events emits the handshake and then runs a loop over that channel.
 * The flow is cold, so each new collection repeats the handshake against the same simulator and
 * channel.
 */
package br.com.elvavio.app.obd.sim

import br.com.elvavio.app.obd.transport.ObdTransport
import br.com.elvavio.app.obd.transport.TransportEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Transporte OBD simulado (sem rede): os eventos vêm de um [ObdSimulator]. Ao conectar envia
 * `Opened` e as linhas iniciais do simulador; depois um evento periódico empurra os frames do
 * simulador e o JSON ao vivo, e os comandos recebidos são respondidos pelo simulador.
 */
class SimulatedObdTransport(
    private val simulator: ObdSimulator = ObdSimulator(),
    /** Intervalo do evento periódico (push de frames + live). */
    private val pushMs: Long = 200L,
) : ObdTransport {

    /** Entrada: comandos e controles do simulador (ignição, motor, scanner, fechamento). */
    private val inputs = Channel<SimInput>(Channel.UNLIMITED)

    override val events: Flow<TransportEvent> =
        channelFlow {
            // Conexão: handshake + estado inicial direto no fluxo; o laço de entradas roda até Close.
            delay(600)
            send(TransportEvent.Opened)
            // This starts as true. While a ScannerResponding input has set it to false, command
            // replies and tick output are dropped, but ignition and engine changes still apply.
            var responding = true
            // The initial lines are sent before the loop starts, so they always come before any
            // tick output.
            simulator.onClientConnected().forEach { send(TransportEvent.Text(it)) }
            launch {
            while (true) {
                when (val input = select<SimInput?> {
                    inputs.onReceive { it }
                    // The timeout restarts on every turn, so inputs arriving more often than
                    // pushMs postpone the ticks.
                    onTimeout(pushMs) { null } // evento periódico
                }) {
                    SimInput.Close -> {
                        send(TransportEvent.Closed("Sessão encerrada", false))
                        // Closing the producer channel completes the flow for its collector.
                        channel.close()
                        return@launch
                    }

                    null -> {
                        // Tick periódico: empurra frames acumulados + live de JSON.
                        val lines = simulator.tick(pushMs)
                        // The tick runs even when the scanner is not responding, so simulator time
                        // keeps advancing while its output is discarded.
                        if (responding) {
                            lines.forEach { send(TransportEvent.Text(it)) }
                            send(TransportEvent.Text(simulator.liveJson()))
                        }
                    }

                    is SimInput.Command ->
                        if (responding) simulator.handle(input.text)
                            .forEach { send(TransportEvent.Text(it)) }

                    is SimInput.Ignition -> simulator.setIgnition(input.on)

                    is SimInput.Engine -> simulator.setEngine(input.on)

                    is SimInput.ScannerResponding -> responding = input.on
                }
            }
            }
        }

    /**
     * This returns true once the command is queued. Whether a reply is emitted is decided later by
     * the responding flag.
     */
    override fun send(text: String): Boolean = inputs.trySend(SimInput.Command(text)).isSuccess

    /** Controles do simulador: ignição, motor e estado do scanner. */
    fun control(input: SimInput) { inputs.trySend(input) }

    override fun close() { inputs.trySend(SimInput.Close) }
}
