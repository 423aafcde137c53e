/*
 * Holds the OBD command strings. enable and disable build per-category commands by appending the
 * category's wireName, for example disableTemp.
 */
package br.com.elvavio.app.obd.protocol

/**
 * Comandos do protocolo OBD.
 */
object ObdCommand {
    const val GET_DATA = "getData"
    const val READ_DTC = "readDTC"
    const val CLEAR_DTC = "clearDTC"
    const val RECONNECT = "reconnect"

    fun enable(c: ObdCategory) = "enable${c.wireName}"   // ex.: enableMotor
    fun disable(c: ObdCategory) = "disable${c.wireName}"
}
