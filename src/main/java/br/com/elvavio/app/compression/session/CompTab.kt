/*
 * Two test tabs, each pairing the label shown to the user with the CompressionMode it selects, one
 * tab per mode.
 */
package br.com.elvavio.app.compression.session

import br.com.elvavio.app.compression.protocol.CompressionMode

/** Tab ativa do teste: mapeia 1:1 ao CompressionMode. */
enum class CompTab(val label: String, val mode: CompressionMode) {
    ABSOLUTE("Compressão absoluta", CompressionMode.ABSOLUTE),
    RELATIVE("Compressão relativa", CompressionMode.RELATIVE),
}
