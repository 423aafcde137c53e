/*
 * Waits 1.5 seconds, then reloads the three states through the passed refresh callback, whatever
 * the value of on.
 */
package br.com.elvavio.app.wifi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Espera um pouco antes do refresh; com o Wi-Fi ligado, inicia nova busca. */
internal suspend fun delayedRefresh(
    on: Boolean,
    wifi: ShopWifi,
    enabled: MutableState<Boolean>,
    current: MutableState<String>,
    networks: MutableState<List<WifiNetwork>>,
    refresh: (ShopWifi, MutableState<Boolean>, MutableState<String>, MutableState<List<WifiNetwork>>) -> Unit,
) {
    delay(1500)
    refresh(wifi, enabled, current, networks)
    // The scan starts only after refresh returns, and only when on is true.
    if (on) wifi.startScan()
}
