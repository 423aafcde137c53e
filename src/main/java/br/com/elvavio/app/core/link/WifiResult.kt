/*
 * Outcomes of reaching a device over Wi-Fi; only Connected carries a link, and the other three say
 * why none was made.
 */
package br.com.elvavio.app.core.link

/** Resultado de tentar falar com o aparelho pela rede Wi-Fi. */
sealed interface WifiResult {
    data class Connected(val link: EquipmentLink) : WifiResult
    data object NoWifi : WifiResult        // nenhuma rede Wi-Fi conectada
    data object Unavailable : WifiResult   // a rede não apareceu / não se conectou
    data object Unsupported : WifiResult   // Android antigo demais para rede automática
}
