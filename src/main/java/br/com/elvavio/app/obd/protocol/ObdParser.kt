/*
 * Turns one JSON text into an ObdMessage by dispatching on its type field. Every decoding failure
 * is returned as Invalid rather than thrown. Absent fields fall back to the defaults given to the
 * opt getters.
 */
package br.com.elvavio.app.obd.protocol

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Decodifica uma mensagem JSON do protocolo OBD. */
object ObdParser {

    fun parse(text: String): ObdMessage {
        val obj: JSONObject = try {
            JSONObject(text)
        } catch (e: JSONException) {
            // Text that is not a JSON object stops here, before any type is read.
            return ObdMessage.Invalid("JSON inválido")
        }
        // A missing or JSON null type stays null, so it reaches the else branch as Unknown(null).
        val type = if (obj.has("type") && !obj.isNull("type")) obj.optString("type") else null

        // Any JSONException raised while building a branch is reported as Invalid naming the type,
        // instead of propagating.
        return try {
            when (type) {
                "status" -> ObdMessage.Status(
                    firmware = obj.optString("fw", ""),
                    canChipOk = obj.optBoolean("chip", false),
                    vehicleConnected = obj.optBoolean("conn", false),
                    protocol = obj.optString("proto", ""),
                    vin = obj.optString("vin", ""),
                    ecus = strings(obj.optJSONArray("ecus")),
                    busOff = obj.optInt("busOff", 0)
                )

                "live" -> ObdMessage.Live(
                    values = LiveField.entries.associateWith { numberOrNull(obj, it.key) },
                    messages = obj.optLong("messages", 0),
                    vehicleConnected = obj.optBoolean("conn", false)
                )

                "dtc" -> ObdMessage.Dtc(
                    milKnown = obj.optBoolean("milKnown", false),
                    mil = obj.optBoolean("mil", false),
                    reported = obj.optInt("reported", 0),
                    message = obj.optString("msg", ""),
                    items = obj.optJSONArray("items").let { arr ->
                        (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                            val o = arr?.optJSONObject(i) ?: return@mapNotNull null
                            // Entries of items that are not objects are skipped. A missing code
                            // becomes "?", and the kind comes from DtcKind.fromWire applied to k.
                            DtcItem(
                                o.optString("c", "?"),
                                DtcKind.fromWire(o.optString("k", "")),
                                o.optString("e", "")
                            )
                        }
                    }
                )

                "clear" -> ObdMessage.ClearResult(
                    ok = obj.optBoolean("ok", false),
                    message = obj.optString("msg", "")
                )

                "busy" -> ObdMessage.Busy(message = obj.optString("msg", ""))

                else -> ObdMessage.Unknown(type)
            }
        } catch (e: JSONException) {
            ObdMessage.Invalid("Campos inesperados na mensagem \"$type\"")
        }
    }

    /** Valor ausente, nulo, NaN ou infinito vira null. */
    private fun numberOrNull(obj: JSONObject, key: String): Double? {
        if (!obj.has(key) || obj.isNull(key)) return null
        // A non-numeric value such as "abc" gives NaN from optDouble, so it becomes null here like
        // NaN or infinite values.
        val v = obj.optDouble(key)
        return if (v.isNaN() || v.isInfinite()) null else v
    }

    /**
     * Yields an empty list when the array is absent, so ecus is never null.
     */
    private fun strings(arr: JSONArray?): List<String> =
        (0 until (arr?.length() ?: 0)).map { arr?.optString(it, "").orEmpty() }
}
