/*
 * Classifies a trouble code's status and gives each constant a readable label. Matching in
 * fromWire is exact, so any differently cased input becomes OTHER.
 */
package br.com.elvavio.app.obd.protocol

/**
 * Tipo de um DTC.
 */
enum class DtcKind(val label: String) {
    CONFIRMED("Confirmado"),
    PENDING("Pendente"),
    PERMANENT("Permanente"),
    OTHER("Outro");

    companion object {
        /** Converte o valor recebido; valores desconhecidos ou nulos viram [OTHER]. */
        fun fromWire(k: String?): DtcKind = when (k) {
            "confirmado" -> CONFIRMED
            "pendente" -> PENDING
            "permanente" -> PERMANENT
            else -> OTHER
        }
    }
}
