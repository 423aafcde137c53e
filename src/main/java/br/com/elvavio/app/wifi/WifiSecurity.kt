/*
 * Maps a capabilities string, in any letter case, to a security kind with a display label, and
 * flags which kinds need a password or are supported.
 */
package br.com.elvavio.app.wifi

enum class WifiSecurity(val label: String) {
    OPEN("Aberta"),
    OWE("Aberta protegida"),
    WPA("WPA/WPA2"),
    WPA3("WPA3"),
    WEP("WEP"),
    ENTERPRISE("Corporativa");

    val needsPassword get() = this == WPA || this == WPA3 || this == WEP
    val supported get() = this != WEP && this != ENTERPRISE

    companion object {
        fun fromCapabilities(caps: String): WifiSecurity {
            val c = caps.uppercase()
            // The first match wins, so a string holding both PSK and SAE yields WPA.
            return when {
                "EAP" in c -> ENTERPRISE
                "PSK" in c -> WPA
                "SAE" in c -> WPA3
                "OWE" in c -> OWE
                "WEP" in c -> WEP
                else -> OPEN
            }
        }
    }
}
