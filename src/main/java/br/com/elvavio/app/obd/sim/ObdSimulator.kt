/*
 * Simulates a vehicle behind an OBD scanner: text commands passed to handle come back as JSON
 * notification strings, and tick advances a clock that carries out delayed connection changes and
 * regenerates live values. setIgnition only schedules a connect after 2000 ms or a disconnect
 * after 4000 ms, so these take effect as later tick calls use up that time. Live values refresh
 * only while connected, and only for categories switched on by earlier enable commands. DTC reads
 * and clears depend on the same connection flag and on engine state, and all JSON is assembled by
 * hand through str and num.
 */
package br.com.elvavio.app.obd.sim

import br.com.elvavio.app.obd.protocol.DtcItem
import br.com.elvavio.app.obd.protocol.DtcKind
import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.protocol.ObdCategory
import br.com.elvavio.app.obd.protocol.ObdCommand
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Simulador que responde aos mesmos comandos de texto e emite as mesmas
 * notificações (live/status/busy/dtc/clear) em JSON.
 *
 * Estado: ignição, motor, conexão com o veículo, categorias ativas vindas
 * do app (enable<X>/disable<X>) e DTCs.
 */
class ObdSimulator(private val random: Random = Random(7)) {

    var ignitionOn = true
        private set
    var engineRunning = true
        private set

    // ---- estado do "veículo" ----
    private var vehicleConnected = true
    /**
     * Decides whether onClientConnected includes a dtc snapshot: a successful read or clear sets
     * it, and a read without connection resets it.
     */
    private var dtcRead = false       // true depois de uma leitura de DTC com o veículo conectado
    /**
     * Grows once per tick that wrote at least one field, by dtMs / 30 but never less than 1;
     * tick(100) adds 3 and tick(20) adds 1.
     */
    private var messages = 0L

    private val active = mutableSetOf<ObdCategory>()   // vindas do app
    /**
     * Every field starts null, so liveJson prints null until its category is enabled and a
     * connected tick writes it; fields in unsupported are never written and stay null.
     */
    private val values = mutableMapOf<LiveField, Double?>().also { m ->
        LiveField.entries.forEach { m[it] = null }
    }
    private var coolant = 62.0
    private var dtcs: List<DtcItem> = DEFAULT_DTCS
    private var mil = true
    private val unsupported = setOf(LiveField.OIL_TEMP)  // campos que o veículo simulado não suporta

    // atrasos da conexão com o veículo, agendados por setIgnition.
    private var timeMs = 0L
    /**
     * Remaining countdowns consumed by tick; null means nothing is scheduled, and setIgnition
     * clears one whenever it sets the other.
     */
    private var msToConnect: Long? = null
    private var msToDisconnect: Long? = null

    /** Snapshot ao conectar o app: status + (se leu DTC antes) o último dtc. */
    fun onClientConnected(): List<String> {
        val out = mutableListOf<String>()
        out.add(statusJson())
        if (dtcRead) out.add(dtcJson())
        return out
    }

    /** Processa UM comando de texto; devolve as notificações a emitir. */
    fun handle(command: String): List<String> {
        // The category must match wireName exactly after the prefix is removed; an unknown name
        // changes nothing, and neither command produces a notification.
        if (command.startsWith("enable")) {
            ObdCategory.entries.find { it.wireName == command.removePrefix("enable") }
                ?.let { active.add(it) }
            return emptyList()
        }
        if (command.startsWith("disable")) {
            ObdCategory.entries.find { it.wireName == command.removePrefix("disable") }
                ?.let { active.remove(it) }
            return emptyList()
        }
        // "reconnect" only reports the current status, because the connection itself follows the
        // ignition delays.
        return when (command) {
            ObdCommand.GET_DATA -> listOf(liveJson(), statusJson())
            ObdCommand.READ_DTC -> listOf(busyJson("Lendo códigos de falha...")) + readDtc()
            ObdCommand.CLEAR_DTC -> listOf(busyJson("Apagando códigos...")) + clearDtc()
            ObdCommand.RECONNECT -> listOf(busyJson("Procurando o veículo..."), statusJson())
            else -> emptyList()
        }
    }

    /** Avança o relógio: máquina de conexão + atualização dos valores.
     *  Devolve só as notificações de mudança de status. */
    fun tick(dtMs: Long): List<String> {
        timeMs += dtMs
        val out = mutableListOf<String>()
        // After setIgnition(false), tick(3000) leaves 1000 ms, and a following tick(1500)
        // disconnects and emits one status.
        msToDisconnect?.let {
            val left = it - dtMs
            if (left <= 0L) {
                msToDisconnect = null
                // A status is emitted only when the flag actually changes.
                if (vehicleConnected) {
                    vehicleConnected = false
                    out.add(statusJson())
                }
            } else {
                msToDisconnect = left
            }
        }
        msToConnect?.let {
            val left = it - dtMs
            if (left <= 0L) {
                msToConnect = null
                if (!vehicleConnected) {
                    vehicleConnected = true
                    out.add(statusJson())
                }
            } else {
                msToConnect = left
            }
        }
        // While disconnected the stored values are not touched, so liveJson keeps showing the last
        // readings.
        if (vehicleConnected) updateValues(dtMs)
        return out
    }

    // ---- eventos externos ----

    fun setIgnition(on: Boolean) {
        // A repeated state returns early, so a pending countdown is not restarted.
        if (on == ignitionOn) return
        ignitionOn = on
        if (!on) {
            // Turning the ignition off also stops the engine, while the vehicle stays connected
            // until the 4000 ms have elapsed.
            engineRunning = false
            msToConnect = null                 // cancela conexão pendente
            msToDisconnect = 4_000             // desconecta com atraso
        } else {
            msToDisconnect = null              // cancela desconexão pendente
            msToConnect = 2_000                // conecta com atraso
        }
    }

    /** Liga/desliga o motor; ligar só funciona com a ignição ligada. */
    fun setEngine(on: Boolean) {
        // Stopping the engine is always accepted.
        if (on && !ignitionOn) return
        engineRunning = on
    }

    // ---- dinâmica dos sinais ----

    private fun updateValues(dtMs: Long) {
        // Total simulated seconds, used as the phase of the sine terms so the waveforms continue
        // smoothly across ticks.
        val t = timeMs / 1000.0
        val rpm: Double
        if (engineRunning) {
            // Coolant warms 0.5 per second up to 90 while running and cools 0.05 per second down
            // to 25 otherwise; from 62, two running seconds give 63.
            coolant = (coolant + (dtMs / 1000.0) * 0.5).coerceAtMost(90.0)
            // RPM oscillates around 820 by ±18 plus noise of ±12 and is snapped to steps of 0.25;
            // 823.37 becomes round(3293.48) × 0.25 = 823.25.
            rpm = quantize(820.0 + sin(t * 0.7) * 18.0 + noise(12.0), 0.25)
        } else {
            coolant = (coolant - (dtMs / 1000.0) * 0.05).coerceAtLeast(25.0)
            rpm = 0.0
        }

        val all = mapOf(
            LiveField.RPM to rpm,
            LiveField.SPEED to 0.0,
            LiveField.ENGINE_LOAD to if (engineRunning) 21.6 + noise(1.2) else 0.0,
            LiveField.THROTTLE_A to if (engineRunning) 14.1 + noise(0.3) else 13.7,
            LiveField.IGNITION_ADVANCE to if (engineRunning) 11.5 + noise(1.0) else 0.0,
            LiveField.DEMAND_TORQUE to if (engineRunning) 18.0 + noise(2.0) else 0.0,
            LiveField.ACTUAL_TORQUE to if (engineRunning) 16.0 + noise(2.0) else 0.0,
            LiveField.COOLANT to kotlin.math.round(coolant),
            LiveField.INTAKE to 38.0 + noise(0.6),
            LiveField.AMBIENT_TEMP to 27.0,
            LiveField.O2S1_VOLT to if (engineRunning) 0.45 + 0.38 * sin(t * (2 * PI * 1.1)) + noise(0.03) else 0.44,
            LiveField.O2S2_VOLT to if (engineRunning) 0.68 + noise(0.02) else 0.44,
            LiveField.BATTERY to if (engineRunning) 14.12 + noise(0.04) else 12.41 + noise(0.02)
        )

        // Counts the fields written in this tick, which drives the messages increment below.
        var updated = 0
        for ((field, v) in all) {
            if (field.category !in active || field in unsupported) continue
            values[field] = v
            // CONTROL_VOLTAGE has no entry in all, so it mirrors BATTERY whenever BATTERY's
            // category is active.
            if (field == LiveField.BATTERY) values[LiveField.CONTROL_VOLTAGE] = v
            updated++
        }
        if (updated > 0) messages += maxOf(1L, dtMs / 30)
    }

    /**
     * Uniform in [-amp, amp), since nextDouble lies in [0, 1).
     */
    private fun noise(amp: Double): Double = (random.nextDouble() * 2.0 - 1.0) * amp
    private fun quantize(v: Double, step: Double): Double = kotlin.math.round(v / step) * step

    // ---- DTC ----

    private fun readDtc(): List<String> {
        if (!vehicleConnected) {
            // Resetting here keeps a later client connection from receiving a stale DTC snapshot.
            dtcRead = false
            return listOf(
                dtcJson(
                    msg = "Sem comunicação com o veículo. Ligue a ignição.",
                    items = emptyList(), milKnown = false
                )
            )
        }
        dtcRead = true
        return listOf(dtcJson())
    }

    private fun clearDtc(): List<String> {
        if (!vehicleConnected) {
            return listOf(clearJson(false, "Sem comunicação com o veículo."))
        }
        // Falls back to 820 when RPM was never stored, so with the engine running the value stays
        // far above CLEAR_MAX_RPM and clearing only succeeds with the engine off.
        val rpm = if (engineRunning) (values[LiveField.RPM] ?: 820.0) else 0.0
        if (rpm > CLEAR_MAX_RPM) {
            return listOf(
                clearJson(
                    false,
                    "Motor em funcionamento. Desligue o motor, deixe a ignição ligada e tente de novo."
                )
            )
        }
        // With dtcs empty and mil off, the dtcJson that follows uses its "no codes stored" default
        // message.
        dtcs = emptyList()
        mil = false
        dtcRead = true
        return listOf(clearJson(true, "Códigos apagados em 2 módulo(s)."), dtcJson())
    }

    // ---- JSONs ----

    fun liveJson(): String = buildString {
        append("{\"type\":\"live\"")
        for (f in LIVE_ORDER) {
            // Fields follow LIVE_ORDER, each printed with its own decimal count.
            append(",\"").append(f.key).append("\":").append(num(values[f], f.decimals))
        }
        append(",\"messages\":").append(messages)
        append(",\"conn\":").append(vehicleConnected)
        append('}')
    }

    private fun statusJson(): String = buildString {
        // When disconnected, the status carries "Sem resposta", an empty VIN and an empty ecus
        // array.
        append("{\"type\":\"status\",\"fw\":").append(str(FIRMWARE))
        append(",\"chip\":true,\"conn\":").append(vehicleConnected)
        append(",\"proto\":").append(str(if (vehicleConnected) "CAN 11 bits 500 kbps" else "Sem resposta"))
        append(",\"vin\":").append(str(if (vehicleConnected) VIN else ""))
        append(",\"ecus\":[")
        if (vehicleConnected) append(str("Motor")).append(',').append(str("Câmbio"))
        append("],\"busOff\":0}")
    }

    /**
     * Default arguments are evaluated at each call, so msg and items reflect the current dtcs.
     */
    private fun dtcJson(
        msg: String =
            if (dtcs.isEmpty()) "Nenhum código de falha armazenado." else "",
        items: List<DtcItem> = dtcs,
        milKnown: Boolean = true
    ): String = buildString {
        append("{\"type\":\"dtc\",\"milKnown\":").append(milKnown)
        // With milKnown false, mil is false and reported is 0; otherwise reported counts only
        // CONFIRMED items, which is 1 for the default codes.
        append(",\"mil\":").append(milKnown && mil)
        append(",\"reported\":").append(if (milKnown) items.count { it.kind == DtcKind.CONFIRMED } else 0)
        append(",\"msg\":").append(str(msg))
        append(",\"items\":[")
        items.forEachIndexed { i, d ->
            if (i > 0) append(',')
            // PENDING and PERMANENT get their own labels, and every other kind is labelled
            // "confirmado".
            val k = when (d.kind) {
                DtcKind.PENDING -> "pendente"
                DtcKind.PERMANENT -> "permanente"
                else -> "confirmado"
            }
            append("{\"c\":").append(str(d.code))
            append(",\"k\":").append(str(k))
            append(",\"e\":").append(str(d.ecu))
            append('}')
        }
        append("]}")
    }

    private fun busyJson(msg: String): String =
        """{"type":"busy","ok":true,"msg":${str(msg)}}"""

    private fun clearJson(ok: Boolean, msg: String): String =
        """{"type":"clear","ok":$ok,"msg":${str(msg)}}"""

    /**
     * Null or NaN becomes JSON null; Locale.US keeps the decimal point regardless of device
     * locale, so 14.126 with 2 decimals gives "14.13".
     */
    private fun num(v: Double?, dec: Int): String =
        if (v == null || v.isNaN()) "null" else "%.${dec}f".format(Locale.US, v)

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled.
     */
    private fun str(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    companion object {
        const val FIRMWARE = "V15.0 - etapa 1 (simulado)"
        const val VIN = "SIMULACAO00000001"

        /** RPM máximo para permitir apagar os códigos. */
        const val CLEAR_MAX_RPM = 300.0

        /** Ordem dos campos no JSON live. */
        private val LIVE_ORDER = listOf(
            LiveField.RPM, LiveField.SPEED, LiveField.ENGINE_LOAD,
            LiveField.THROTTLE_A, LiveField.IGNITION_ADVANCE, LiveField.DEMAND_TORQUE,
            LiveField.ACTUAL_TORQUE, LiveField.COOLANT, LiveField.INTAKE,
            LiveField.AMBIENT_TEMP, LiveField.OIL_TEMP, LiveField.O2S1_VOLT,
            LiveField.O2S2_VOLT, LiveField.BATTERY, LiveField.CONTROL_VOLTAGE
        )

        /**
         * The starting codes are one confirmed and one pending, both on "Motor"; after a clear
         * they are not restored.
         */
        private val DEFAULT_DTCS = listOf(
            DtcItem("P0302", DtcKind.CONFIRMED, "Motor"),
            DtcItem("P0171", DtcKind.PENDING, "Motor")
        )
    }
}
