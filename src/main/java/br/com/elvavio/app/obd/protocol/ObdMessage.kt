/*
 * The parser's closed set of results: one case per known message type, Unknown for a decodable
 * message whose type is unrecognised or absent, and Invalid for text or fields that fail to
 * decode.
 */
package br.com.elvavio.app.obd.protocol

/** Mensagem recebida do protocolo OBD. */
sealed interface ObdMessage {
    data class Status(
        val firmware: String,
        val canChipOk: Boolean,
        val vehicleConnected: Boolean,
        val protocol: String,
        val vin: String,
        val ecus: List<String>,
        val busOff: Int
    ) : ObdMessage

    /**
     * values has an entry for every LiveField. A field that is missing, JSON null or non-finite
     * maps to null.
     */
    data class Live(
        val values: Map<LiveField, Double?>,
        val messages: Long,
        val vehicleConnected: Boolean
    ) : ObdMessage

    /** Resposta de leitura de DTC. [items] vem vazia quando a mensagem não traz a lista. */
    data class Dtc(
        val milKnown: Boolean,
        val mil: Boolean,
        val reported: Int,
        val message: String,
        val items: List<DtcItem>
    ) : ObdMessage
    /**
     * ok is false whenever the message omits it.
     */
    data class ClearResult(val ok: Boolean, val message: String) : ObdMessage

    data class Busy(val message: String) : ObdMessage

    /** Mensagem válida, mas de um tipo que este app não conhece. */
    data class Unknown(val type: String?) : ObdMessage

    /** JSON inválido ou campos inesperados. */
    data class Invalid(val reason: String) : ObdMessage
}
