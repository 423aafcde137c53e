/*
 * Three outcomes of probing a device: recognised with its profile and firmware, silent, or
 * answering but unrecognised.
 */
package br.com.elvavio.app.core.link

sealed interface ProbeResult {
    data class Found(val profile: EquipmentProfile, val firmware: String) : ProbeResult
    data object NoResponse : ProbeResult   // não respondeu
    data object Unknown : ProbeResult      // respondeu, mas não é um aparelho reconhecido
}
