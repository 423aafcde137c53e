/*
 * Turns JSON text from the compression firmware into the app's data classes, with one function per
 * response kind: status, absolute results, relative results and command replies. Each wraps its
 * parse in a try that catches JSONException, so bad text gives null, or for commands a failed
 * CommandResult with a fixed message. Missing fields get defaults through opt* calls. Optional
 * numbers go through num, so absent, null or non-finite values become null.
 */
package br.com.elvavio.app.compression.protocol

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Parses the firmware JSON into plain models. Malformed input yields null
 *  (or a failed CommandResult). */
object CompressionParser {

    fun status(text: String): CompressionStatus? = try {
        val o = JSONObject(text)
        // Valid JSON lacking fw or ads is rejected as null; otherwise absent fields fall back to
        // defaults such as cylinder 1, total 4, absStop none and relCode idle.
        if (!o.has("fw") || !o.has("ads")) null else CompressionStatus(
            firmware = o.optString("fw"),
            adsConnected = o.optBoolean("ads"),
            mode = o.optInt("mode"),
            absRunning = o.optBoolean("absRunning"),
            absHasCapture = o.optBoolean("absHasCapture"),
            absStable = o.optBoolean("absStable"),
            absAllDone = o.optBoolean("absAllDone"),
            absStop = o.optString("absStop", "none"),
            bar = num(o, "bar"),
            psi = num(o, "psi"),
            maxBar = num(o, "maxBar"),
            maxPsi = num(o, "maxPsi"),
            sensorV = num(o, "sensorV"),
            sensorFault = o.optBoolean("sensorFault"),
            pressurePeaks = o.optInt("pressurePeaks"),
            cylinder = o.optInt("cylinder", 1),
            total = o.optInt("total", 4),
            absTime = num(o, "absTime"),
            relRunning = o.optBoolean("relRunning"),
            relFinished = o.optBoolean("relFinished"),
            relReady = o.optBoolean("relReady"),
            relCode = o.optString("relCode", "idle"),
            relInitialReady = o.optBoolean("relInitialReady"),
            cranking = o.optBoolean("cranking"),
            battery = num(o, "battery"),
            batteryMin = num(o, "batteryMin"),
            batteryMax = num(o, "batteryMax"),
            relInitial = num(o, "relInitial"),
            relRpm = num(o, "relRpm"),
            relTime = num(o, "relTime"),
            liveSps = num(o, "liveSps"),
        )
    } catch (e: JSONException) { null }

    /** null = malformed; empty list = valid but empty array. */
    fun absoluteResults(text: String): List<AbsoluteCylinder>? = try {
        // Text that is not a JSON array, or any element that is not an object, throws and makes
        // the whole list null; "[]" gives an empty list.
        val a = JSONArray(text)
        (0 until a.length()).map { i ->
            val j = a.getJSONObject(i)
            AbsoluteCylinder(
                n = j.optInt("n"),
                saved = j.optBoolean("saved"),
                bar = j.optDouble("bar", 0.0),
                psi = j.optDouble("psi", 0.0),
                diff = j.optDouble("diff", 0.0),
            )
        }
    } catch (e: JSONException) { null }

    /** null = malformed. `rpm` null = not reported. */
    fun relativeResults(text: String): RelativeResults? = try {
        val o = JSONObject(text)
        // A missing or non-array events field is treated as no events rather than as malformed.
        val events = o.optJSONArray("events") ?: JSONArray()
        RelativeResults(
            ready = o.optBoolean("ready"),
            code = o.optString("code", "idle"),
            usable = o.optInt("usable"),
            minUsable = o.optInt("minUsable"),
            rpm = num(o, "rpm"),
            events = (0 until events.length()).map { i ->
                val e = events.getJSONObject(i)
                // An event without n takes its array index, so the first one defaults to 0.
                RelativeEvent(
                    index = e.optInt("n", i),
                    percent = e.optDouble("percent", 0.0),
                    samples = e.optInt("samples"),
                )
            },
        )
    } catch (e: JSONException) { null }

    fun command(text: String): CommandResult = try {
        val o = JSONObject(text)
        CommandResult(ok = o.optBoolean("ok"),
            message = if (o.has("msg")) o.optString("msg") else null)
    } catch (e: JSONException) {
        // Unparseable replies never throw to the caller; they become a failure with a fixed
        // user-facing message.
        CommandResult(ok = false, message = "Resposta inválida do aparelho.")
    }

    /** null unless the key is present, non-null and finite (JSONObject.NULL →
     *  null). */
    private fun num(o: JSONObject, key: String): Double? {
        if (!o.has(key) || o.isNull(key)) return null
        // optDouble returns NaN when the value cannot be read as a number, so e.g. "bar": "x"
        // yields null here.
        val v = o.optDouble(key)
        return if (v.isNaN() || v.isInfinite()) null else v
    }
}
