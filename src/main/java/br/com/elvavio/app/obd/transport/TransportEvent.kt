/*
 * Transport events: connection opened, text received, or closed with a reason and error flag.
 */
package br.com.elvavio.app.obd.transport

sealed interface TransportEvent {
    data object Opened : TransportEvent
    data class Text(val text: String) : TransportEvent
    data class Closed(val reason: String, val error: Boolean) : TransportEvent
}
