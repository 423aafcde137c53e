package br.com.elvavio.app.core.device

/**
 * Identidade que o aparelho se autodeclara ao conectar: modelo, serial,
 * firmware, hardware e protocolo.
 */
data class DeviceIdentity(
    val model: String? = null,
    val serial: String? = null,
    val firmware: String? = null,
    val hardware: String? = null,
    val protocol: String? = null,
)
