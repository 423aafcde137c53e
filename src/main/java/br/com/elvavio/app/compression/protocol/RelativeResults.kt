package br.com.elvavio.app.compression.protocol

/** Resultado do modo relativo: status dos cursores + eventos de detecção. */
data class RelativeResults(
    val ready: Boolean,
    val code: String,
    val usable: Int,
    val minUsable: Int,
    val rpm: Double?,
    val events: List<RelativeEvent>,
)
