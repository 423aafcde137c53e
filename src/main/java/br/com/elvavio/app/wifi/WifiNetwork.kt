/*
 * Holds one scanned Wi-Fi network's state; bars is recomputed from rssi on every read.
 */
package br.com.elvavio.app.wifi

data class WifiNetwork(
    val ssid: String,
    val rssi: Int,
    val security: WifiSecurity,
    val saved: Boolean,
    val connected: Boolean,
    val equipment: Boolean,
) {
    val bars: Int get() = WifiLogic.bars(rssi)
}
