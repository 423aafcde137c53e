/*
 * Simulates a compression-test sensor that answers path-style requests with JSON strings, driven
 * by a clock that only `tick` advances. `post` commands change a single shared state machine and
 * report success or a message, and `get` serializes that state. Two kinds of capture share the
 * state: the absolute capture records peak pressure per cylinder, and the relative capture follows
 * battery voltage during cranking. Only one capture can run at a time, and the mode is locked
 * while it runs. Given the same seed and the same sequence of ticks and commands, every curve
 * repeats exactly.
 */
package br.com.elvavio.app.compression.sim

import br.com.elvavio.app.compression.protocol.CompressionEndpoints
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Motor funcional do sensor de compressão.
 * Máquina de estados global com exclusividade mútua; curvas de pressão/partida
 * determinísticas por semente.
 */
class CompressionSimulator(private val random: Random = Random(11)) {
    companion object {
        const val BAR_TO_PSI = 14.5038
        /**
         * Indexed by `cylinder - 1`. The peaks of the absolute capture converge toward these
         * values, and only the first `total` entries are read.
         */
        private val TARGET_BAR = doubleArrayOf(12.6, 12.3, 10.4, 12.5, 12.1, 12.4, 12.2, 12.5)
        /**
         * Base percentage for each cylinder in the relative analysis. Entries below 100 get noise
         * added, while entries of exactly 100 are reported unchanged.
         */
        private val RELATIVE_PERCENT = doubleArrayOf(99.0, 100.0, 82.0, 98.5, 97.0, 99.5, 98.0, 99.0)
    }
    // estado global
    private var mode = 0                 // 1 absoluta, 2 relativa
    private var absRunning = false
    private var relRunning = false
    private var relFinished = false
    private var absAllDone = false
    /**
     * Set only through `stopAbsolute`, or back to "none" by `startAbsolute` and `redo`.
     */
    private var absStop = "none"          // none|manual|timeout|saved

    /**
     * Every start and end timestamp is taken from this clock, so durations depend only on the
     * `dtMs` values passed to `tick`.
     */
    private var timeMs = 0L               // relógio do simulador

    // captura absoluta
    private var total = 4
    /**
     * One-based index into `saved` and `pressure`.
     */
    private var cylinder = 1
    private val saved = BooleanArray(8)
    private val pressure = DoubleArray(8)
    private var absHasCapture = false
    private var absTimerValid = false
    private var absStartMs = 0L
    private var absEndMs = 0L
    private val peaks = mutableListOf<Double>()
    private var maxBar = 0.0
    /**
     * Updated exactly like `maxBar`, but `statusJson` reports it as the live reading whenever a
     * capture exists.
     */
    private var heldBar = 0.0
    /**
     * The first peak is due 1000 ms after start, and each later peak 500 ms after the previous
     * one.
     */
    private var nextPeakAt = 0L

    // captura relativa
    private var relStartMs = 0L
    private var relEndMs = 0L
    private var relTimerValid = false
    private var relReady = false
    private var relCode = "idle"
    private var battery = 12.62
    private var batteryMin: Double? = null
    private var batteryMax: Double? = null
    private var relInitial: Double? = null
    private var cranking = false
    private var relRpm: Double? = null
    private var relEvents = DoubleArray(8)
    private var relSamples = IntArray(8)

    /** Chamar periodicamente; avança as curvas determinísticas. */
    fun tick(dtMs: Long) {
        timeMs += dtMs
        if (absRunning) absoluteStep()
        if (relRunning) relativeStep()
        if (!relRunning) battery = 12.62 + noise(0.01)
    }

    // ---- Endpoints simulados ----
    fun get(path: String): String = when (path) {
        CompressionEndpoints.STATUS -> statusJson()
        CompressionEndpoints.ABS_RESULTS -> absoluteResultsJson()
        CompressionEndpoints.REL_RESULTS -> relativeResultsJson()
        else -> throw IllegalArgumentException("404 $path")
    }

    /**
     * Each command returns null on success or a message on failure, and `result` wraps that into
     * JSON. A missing `n` for select becomes 0, which the range check then rejects.
     */
    fun post(path: String, params: Map<String, String> = emptyMap()): String = result(when (path) {
        CompressionEndpoints.MODE -> setMode(params["mode"]?.toIntOrNull())
        CompressionEndpoints.CYLINDERS -> setCylinders(params["count"]?.toIntOrNull())
        CompressionEndpoints.ABS_START -> startAbsolute()
        CompressionEndpoints.ABS_FINISH -> if (absRunning) { stopAbsolute("manual"); null } else "Nenhuma captura absoluta em andamento."
        CompressionEndpoints.ABS_SELECT -> select(params["n"]?.toIntOrNull() ?: 0)
        CompressionEndpoints.ABS_REDO -> redo()
        CompressionEndpoints.ABS_SAVE -> saveCylinder()
        CompressionEndpoints.REL_START -> startRelative()
        CompressionEndpoints.REL_FINISH -> finishRelative()
        CompressionEndpoints.REL_RESET -> { relRunning = false; clearRelative(); null }
        else -> throw IllegalArgumentException("404 $path")
    })

    /**
     * The message is inserted into the JSON as is.
     */
    private fun result(msg: String?) = if (msg == null) "{\"ok\":true}" else "{\"ok\":false,\"msg\":\"$msg\"}"

    // ---- Comandos ----
    private fun setMode(m: Int?): String? {
        // Mode 0 is accepted. While a capture runs, only that capture's own mode may be set.
        m ?: return "Parâmetro ausente."
        if (m !in 0..2) return "Modo inválido."
        if (absRunning && m != 1) return "Finalize a captura absoluta antes de sair desta tela."
        if (relRunning && m != 2) return "Aguarde ou finalize a captura relativa antes de sair desta tela."
        mode = m
        return null
    }

    private fun setCylinders(n: Int?): String? {
        // Resubmitting the current count keeps all results. A different count clears both absolute
        // and relative data.
        if (absRunning || relRunning) return "Não é possível alterar durante uma captura."
        n ?: return "Parâmetro ausente."
        if (!CompressionEndpoints.CYLINDER_OPTIONS.contains(n)) return "Quantidade inválida."
        if (n != total) {
            total = n
            clearAbsolute()
            clearRelative()
        }
        return null
    }

    private fun startAbsolute(): String? {
        if (relRunning) return "Há uma captura relativa em andamento."
        if (absRunning) return "A captura já está em andamento."
        // Once every cylinder is saved, a `select` call is needed to clear this flag before
        // another capture can start.
        if (absAllDone) return "Todos os cilindros já foram salvos. Toque em um cilindro na tabela para refazê-lo."
        if (cylinder !in 1..total) return "Cilindro inválido."
        mode = 1
        resetCapture()
        absRunning = true
        absHasCapture = true
        absTimerValid = true
        absStop = "none"
        absStartMs = timeMs
        absEndMs = timeMs
        nextPeakAt = timeMs + 1000L
        return null
    }

    private fun stopAbsolute(reason: String) {
        absRunning = false
        absStop = reason
        absEndMs = timeMs
    }

    /**
     * Saving is allowed mid-capture: it stops the capture with reason "saved". If the maximum
     * stays below 1.0 bar, the capture is already stopped, nothing is stored, and `absHasCapture`
     * stays true.
     */
    private fun saveCylinder(): String? {
        if (cylinder !in 1..total) return "Cilindro inválido."
        if (!absHasCapture) return "Nenhuma captura para salvar. Inicie o teste deste cilindro."
        if (absRunning) stopAbsolute("saved")
        if (maxBar < 1.0)
            return "Captura sem pressão válida (máxima abaixo de 1,0 bar). Refaça o cilindro."
        pressure[cylinder - 1] = maxBar
        saved[cylinder - 1] = true
        absHasCapture = false
        // Searches cyclically, starting after the current cylinder. Example: with total 4,
        // cylinder 3 just saved and cylinder 1 already saved, the candidates are 4, 1, 2, 3, so
        // the next cylinder is 4.
        val next = (1..total).map { ((cylinder - 1 + it) % total) + 1 }.firstOrNull { !saved[it - 1] }
        if (next != null) { cylinder = next; absAllDone = false } else absAllDone = true
        resetCapture()
        absTimerValid = false
        return null
    }

    /**
     * Discards the unsaved capture but keeps the cylinder selection and any saved values.
     */
    private fun redo(): String? {
        if (absRunning) stopAbsolute("manual")
        absHasCapture = false
        absTimerValid = false
        absStop = "none"
        resetCapture()
        return null
    }

    private fun select(n: Int): String? {
        if (absRunning) return "Finalize a captura antes de trocar de cilindro."
        if (n !in 1..total) return "Cilindro inválido."
        // Moving to another cylinder discards its unsaved capture, while reselecting the same
        // cylinder keeps it. Saving again later overwrites the stored pressure.
        if (absHasCapture && n != cylinder) { absHasCapture = false; absTimerValid = false; resetCapture() }
        cylinder = n
        absAllDone = false
        return null
    }

    private fun startRelative(): String? {
        if (absRunning) return "Há uma captura absoluta em andamento."
        if (relRunning) return "A captura já está em andamento."
        mode = 2
        clearRelative()
        relRunning = true
        relTimerValid = true
        relCode = "running"
        relStartMs = timeMs
        relEndMs = timeMs
        return null
    }

    private fun finishRelative(): String? {
        // A second finish after the automatic 8 s finish still returns success, until
        // `clearRelative` resets `relFinished`.
        if (!relRunning) return if (relFinished) null else "Nenhuma captura relativa em andamento."
        relRunning = false
        relFinished = true
        relEndMs = timeMs
        analyzeRelative()
        return null
    }

    // ---- Simulação / análises ----
    private fun absoluteStep() {
        // The 10 s limit is checked before any peak, so no peak is added in the tick that times
        // out.
        if (timeMs - absStartMs >= 10000L) { stopAbsolute("timeout"); return }
        if (timeMs >= nextPeakAt) {
            nextPeakAt += 500L
            val target = TARGET_BAR[cylinder - 1]
            // The factor is 1 − 0.45^(k+1) for the k-th peak. For the 12.6 bar target this gives
            // about 6.93, 10.05, 11.45, 12.08, 12.37 bar, before noise of ±0.04.
            val factor = 1.0 - 0.45.pow(peaks.size + 1.0)
            val v = target * factor + noise(0.04)
            peaks.add(v)
            heldBar = maxOf(heldBar, v)
            maxBar = maxOf(maxBar, v)
        }
    }

    /**
     * True when the last three peaks lie within 0.3 bar of each other. For the 12.6 bar target
     * that happens around the 7th peak (12.37, 12.50, 12.55), about 4 s after start.
     */
    private val absStable: Boolean get() =
        peaks.size >= 3 && (peaks.takeLast(3).maxOrNull()!! - peaks.takeLast(3).minOrNull()!! <= 0.3) && maxBar > 1.0

    private fun relativeStep() {
        val elapsed = timeMs - relStartMs
        // The initial voltage becomes available 100 ms in and is fixed at 12.58.
        if (elapsed >= 100L && relInitial == null) relInitial = 12.58
        if (elapsed >= 1500L) cranking = true
        // Cranking begins 1.5 s in and stays on until `clearRelative`. The voltage then swings
        // ±0.35 V around 10.25 V at 6.8 cycles per second.
        battery = if (cranking) {
            val phase = (elapsed / 1000.0) * 2 * Math.PI * 6.8
            10.25 + sin(phase) * 0.35 + noise(0.03)
        } else 12.58 + noise(0.01)
        batteryMin = minOf(batteryMin ?: battery, battery)
        batteryMax = maxOf(batteryMax ?: battery, battery)
        // Finishes automatically at 8 s through the same path as a manual finish, so the analysis
        // always runs.
        if (elapsed >= 8000L) finishRelative()
    }

    private fun analyzeRelative() {
        // A capture finished before 1.5 s never cranked and is reported as "no_crank" with no
        // results.
        if (!cranking) { relCode = "no_crank"; relReady = false; return }
        relCode = "ok"
        relReady = true
        relRpm = 205.0
        for (i in 0 until total) {
            relEvents[i] = RELATIVE_PERCENT[i] +
                (if (RELATIVE_PERCENT[i] < 100.0) noise(0.4) else 0.0)
            relSamples[i] = 8
        }
    }

    // ---- Helpers ----
    private fun resetCapture() { peaks.clear(); maxBar = 0.0; heldBar = 0.0 }
    private fun clearAbsolute() { saved.fill(false); pressure.fill(0.0); cylinder = 1; absAllDone = false; absHasCapture = false; absTimerValid = false; resetCapture() }
    private fun clearRelative() { relFinished = false; relReady = false; relCode = "idle"; relTimerValid = false; cranking = false; batteryMin = null; batteryMax = null; relInitial = null; relRpm = null; relEvents.fill(0.0); relSamples.fill(0) }
    /**
     * Uniform noise in the range [-a, a), drawn from the seeded generator, so the call order
     * decides the values.
     */
    private fun noise(a: Double) = (random.nextDouble() * 2 - 1) * a
    /**
     * Running gives live seconds, a stopped capture with a valid timer gives its frozen duration,
     * and any other case gives 0.0, never null.
     */
    private fun elapsed(running: Boolean, valid: Boolean, start: Long, end: Long): Double =
        if (running) (timeMs - start) / 1000.0 else if (valid) (end - start) / 1000.0 else 0.0

    /**
     * Null or NaN becomes the JSON literal null. `Locale.US` guarantees a dot as the decimal
     * separator.
     */
    private fun formatFixed(v: Double?, dec: Int): String = if (v == null || v.isNaN()) "null"
        else String.format(Locale.US, "%.${dec}f", v)

    // ---- Serialização ----
    private fun statusJson(): String {
        // With no capture, the reading is small non-negative noise of up to 0.02 bar, drawn from
        // the clock and not the seeded generator, so polling leaves the curves as they were.
        val bar = if (absRunning || absHasCapture) heldBar else Random(timeMs).nextDouble() * 0.02
        // `sensorV` maps pressure linearly as 0.5 V plus 4.0 V per 34.47 bar, so 12.6 bar gives
        // about 1.962 V.
        return "{\"fw\":\"2.4\",\"ads\":true," +
            "\"mode\":$mode,\"absRunning\":$absRunning,\"absHasCapture\":$absHasCapture," +
            "\"absStable\":$absStable,\"absAllDone\":$absAllDone,\"absStop\":\"$absStop\",\"absGraphId\":0," +
            "\"bar\":${formatFixed(bar, 3)},\"psi\":${formatFixed(bar * BAR_TO_PSI, 2)},\"maxBar\":${formatFixed(maxBar, 3)},\"maxPsi\":${formatFixed(maxBar * BAR_TO_PSI, 2)}," +
            "\"sensorV\":${formatFixed(0.5 + bar / 34.47 * 4.0, 3)},\"sensorFault\":false,\"pressurePeaks\":${peaks.size},\"cylinder\":$cylinder,\"total\":$total," +
            "\"absTime\":${formatFixed(elapsed(absRunning, absTimerValid, absStartMs, absEndMs), 1)}," +
            "\"relRunning\":$relRunning,\"relFinished\":$relFinished,\"relReady\":$relReady,\"relCode\":\"$relCode\"," +
            "\"relInitialReady\":${relInitial != null},\"cranking\":$cranking,\"relGraphId\":0," +
            "\"battery\":${formatFixed(battery, 2)},\"batteryMin\":${formatFixed(batteryMin, 2)},\"batteryMax\":${formatFixed(batteryMax, 2)}," +
            "\"relInitial\":${formatFixed(relInitial, 2)},\"relativeDrop\":0.0000,\"relativePeaks\":0," +
            "\"relRpm\":${formatFixed(if (relReady) relRpm else null, 0)}," +
            "\"relTime\":${formatFixed(elapsed(relRunning, relTimerValid, relStartMs, relEndMs), 1)}," +
            "\"liveSps\":1750,\"liveMaxGapMs\":9.20,\"capMode\":0,\"capSamples\":0,\"capSps\":0,\"capMaxGapMs\":0.00," +
            "\"adsErrors\":0,\"adsDisconnects\":0,\"heap\":180000,\"uptime\":${timeMs / 1000}}"
    }

    private fun absoluteResultsJson(): String {
        // `diff` is each saved cylinder's percentage below the best one. Example: with a best of
        // 12.6 bar, a cylinder at 10.4 bar gives −17.5%.
        val best = (0 until total).filter { saved[it] }.map { pressure[it] }.maxOrNull() ?: 0.0
        return (0 until total).joinToString(",", "[", "]") { i ->
            val diff = if (best > 0 && saved[i]) (pressure[i] - best) / best * 100.0 else 0.0
            "{\"n\":${i + 1},\"saved\":${saved[i]},\"bar\":${formatFixed(pressure[i], 2)},\"psi\":${formatFixed(pressure[i] * BAR_TO_PSI, 1)},\"diff\":${formatFixed(diff, 1)}}"
        }
    }

    private fun relativeResultsJson(): String {
        // In this list `n` is zero-based, unlike the one-based `n` in the absolute results.
        val events = (0 until total).joinToString(",", "[", "]") { i ->
            "{\"n\":$i,\"percent\":${formatFixed(relEvents[i], 1)},\"samples\":${relSamples[i]}}"
        }
        // `usable` equals `total * 8` because `analyzeRelative` assigns 8 samples to every
        // cylinder.
        return "{\"ready\":$relReady,\"code\":\"$relCode\",\"peakCount\":0,\"usable\":${if (relReady) total * 8 else 0}," +
            "\"minUsable\":${total * 3},\"periodMs\":0.0," +
            "\"rpm\":${formatFixed(if (relReady) relRpm else 0.0, 0)},\"autocorr\":0.00,\"irregularPct\":0,\"missing\":0,\"cvMax\":0,\"events\":$events}"
    }
}
