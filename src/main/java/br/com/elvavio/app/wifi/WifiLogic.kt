/*
 * Pure helpers with no Android state: SSID cleaning and quoting, password length checks,
 * signal-to-bar mapping, and the merge and sort behind the panel list. merge receives the raw data
 * ShopWifi reads and returns one WifiNetwork per SSID.
 */
package br.com.elvavio.app.wifi

/**
 * Lógica pura do painel de Wi-Fi.
 */
object WifiLogic {

    /** Nome de rede válido vindo do framework (sem aspas, sem "<unknown ssid>"). */
    fun cleanSsid(raw: String?): String? =
        raw?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }

    /** SSID ou senha entre aspas, como o WifiConfiguration espera. */
    fun quoted(value: String): String = "\"$value\""

    /** WPA/WPA3 pedem 8..63 caracteres; OWE não usa senha. */
    fun passwordOk(security: WifiSecurity, password: String) = when (security) {
        WifiSecurity.OWE -> true
        // Length is counted in characters, so 8 passes and 7 fails. Security values without a
        // branch accept any password.
        WifiSecurity.WPA, WifiSecurity.WPA3 -> password.length in 8..63
        else -> true
    }

    /**
     * Cruza scan × redes salvas × rede atual: um item por SSID (o sinal mais
     * forte do scan), marcado salvo/conectado/equipamento.
     * Ordem: conectado primeiro → equipamentos depois dos demais → salvo → sinal → nome.
     */
    fun merge(
        scan: List<ScanEntry>,
        saved: Set<String>,
        current: String?,
        equipmentSsids: Set<String>
    ): List<WifiNetwork> = scan
        .filter { it.ssid.isNotBlank() }
        .groupBy { it.ssid }
        .map { (ssid, aps) ->
            val best = aps.maxBy { it.rssi }
            // RSSI and security both come from the strongest access point. With APs at -70 and
            // -50, the -50 capabilities decide the security. In the sort, false comes before true,
            // so equipment networks come after the others unless connected.
            WifiNetwork(
                ssid = ssid,
                rssi = best.rssi,
                security = WifiSecurity.fromCapabilities(best.capabilities),
                saved = ssid in saved,
                connected = ssid == current,
                equipment = ssid in equipmentSsids
            )
        }
        .sortedWith(
            compareByDescending<WifiNetwork> { it.connected }
                .thenBy { it.equipment }
                .thenByDescending { it.saved }
                .thenByDescending { it.rssi }
                .thenBy { it.ssid.lowercase() }
        )

    /** 4 barras ≥ -55, 3 ≥ -66, 2 ≥ -77, 1 ≥ -88, 0 abaixo. */
    fun bars(rssi: Int) = when {
        // The thresholds are inclusive: -55 gives 4, -56 gives 3, -88 gives 1 and -89 gives 0.
        rssi >= -55 -> 4
        rssi >= -66 -> 3
        rssi >= -77 -> 2
        rssi >= -88 -> 1
        else -> 0
    }
}
