package br.com.elvavio.app.wifi

/** Uma rede WiFi vista num scan. */
data class ScanEntry(val ssid: String, val rssi: Int, val capabilities: String)
