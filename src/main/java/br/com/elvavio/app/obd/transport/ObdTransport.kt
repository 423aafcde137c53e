/*
 * Callers collect events, write text with send, and finish with close.
 */
package br.com.elvavio.app.obd.transport

import kotlinx.coroutines.flow.Flow

/**
 * Abstracao do meio de conexao com o dispositivo OBD2: um Flow de eventos de texto,
 * `send` e `close`.
 */
interface ObdTransport {
    val events: Flow<TransportEvent>
    fun send(text: String): Boolean
    fun close()
}
