/*
 * Wraps WifiManager for the shop network panel. Scan results, saved configurations and the current
 * connection are each read inside runCatching, cleaned with WifiLogic.cleanSsid, and combined by
 * WifiLogic.merge into the panel list. To connect, any saved entry with the same SSID is removed,
 * then a new WifiConfiguration is added, enabled and reconnected. Framework failures become false,
 * null or empty results instead of exceptions. In kit mode, prepare should run before scanning,
 * because it grants the location permissions that scan results depend on.
 */
package br.com.elvavio.app.wifi

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import br.com.elvavio.app.core.link.EquipmentProfile
import br.com.elvavio.app.kit.KitMode

/**
 * Painel de rede da oficina, usando só APIs públicas (via WifiManager).
 */
class ShopWifi(context: Context) {

    /**
     * The application context is kept so that the instance holds no reference to an Activity.
     */
    private val app = context.applicationContext
    private val wm = app.getSystemService(WifiManager::class.java)

    /**
     * Concede ao próprio app as permissões de local exigidas pelo varredor
     * (e NEARBY_WIFI_DEVICES no Android 13+) como admin do kit, e liga a
     * localização no Android 11+. Só age em modo kit.
     */
    fun prepare() {
        // Returns before DevicePolicyManager is touched whenever available is false.
        if (!available) return
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = KitMode.admin(app)
        val perms = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        // Falhas ao conceder são ignoradas, uma permissão por vez.
        perms.forEach {
            // Each grant has its own runCatching, so one refused or throwing grant does not stop
            // the remaining permissions.
            runCatching { dpm.setPermissionGrantState(admin, app.packageName, it, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            // setLocationEnabled only exists from API 30, which is the reason for the R check.
            runCatching { dpm.setLocationEnabled(admin, true) }
    }

    /**
     * Evaluated on every read, so a change in kit mode is seen without creating a new instance.
     */
    val available get() = KitMode.isKit(app)

    val isEnabled get() = wm.isWifiEnabled
    /**
     * Returns false both when the framework refuses and when the call throws.
     */
    fun setEnabled(on: Boolean) = runCatching { wm.setWifiEnabled(on) }.getOrDefault(false)

    /** Varredura ativa; erros são ignorados. */
    fun startScan() { runCatching { @Suppress("DEPRECATION") wm.startScan() } }

    /**
     * Entries whose SSID cleans to null are dropped. A failed read gives an empty list.
     */
    fun scan(): List<ScanEntry> = runCatching {
        wm.scanResults.mapNotNull { sr ->
            WifiLogic.cleanSsid(sr.SSID)?.let { ScanEntry(it, sr.level, sr.capabilities.orEmpty()) }
        }
    }.getOrDefault(emptyList())

    /**
     * A null list from the framework and a thrown exception both become an empty list.
     */
    private fun configured(): List<WifiConfiguration> =
        runCatching { @Suppress("DEPRECATION") wm.configuredNetworks ?: emptyList() }
            .getOrDefault(emptyList())

    fun savedSsids(): Set<String> =
        configured().mapNotNull { WifiLogic.cleanSsid(it.SSID) }.toSet()

    fun currentSsid(): String? = runCatching {
        // A networkId of -1 means no network is attached, so the result is null.
        wm.connectionInfo?.takeIf { it.networkId != -1 }?.let { WifiLogic.cleanSsid(it.ssid) }
    }.getOrNull()

    /** Lista do painel: scan cruzado com redes salvas, atual e de equipamento. */
    fun networks(): List<WifiNetwork> =
        WifiLogic.merge(scan(), savedSsids(), currentSsid(), EQUIPMENT_SSIDS)

    /**
     * Conecta a uma rede com a segurança indicada. Esquece a mesma rede se já
     * salva antes de adicioná-la de novo.
     */
    fun connect(ssid: String, security: WifiSecurity, password: String): Boolean {
        // Returns false for unsupported security before any saved network is touched.
        if (!security.supported) return false
        // Removing first avoids duplicate configurations for one SSID. The old credential is lost
        // even if addNetwork then fails.
        forget(ssid)
        @Suppress("DEPRECATION")
        val cfg = WifiConfiguration().apply {
            SSID = WifiLogic.quoted(ssid)
            // From API 30, setSecurityParams is used. Older levels clear the key-management bits
            // and set exactly one. Any security value without its own branch is configured as
            // open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setSecurityParams(
                    when (security) {
                        WifiSecurity.WPA -> WifiConfiguration.SECURITY_TYPE_PSK
                        WifiSecurity.WPA3 -> WifiConfiguration.SECURITY_TYPE_SAE
                        WifiSecurity.OWE -> WifiConfiguration.SECURITY_TYPE_OWE
                        else -> WifiConfiguration.SECURITY_TYPE_OPEN
                    }
                )
            } else {
                allowedKeyManagement.clear()
                allowedKeyManagement.set(
                    when (security) {
                        WifiSecurity.WPA -> WifiConfiguration.KeyMgmt.WPA_PSK
                        WifiSecurity.WPA3 -> WifiConfiguration.KeyMgmt.SAE
                        WifiSecurity.OWE -> WifiConfiguration.KeyMgmt.OWE
                        else -> WifiConfiguration.KeyMgmt.NONE
                    }
                )
            }
            // preSharedKey is left unset when the security needs no password.
            if (security.needsPassword) preSharedKey = WifiLogic.quoted(password)
        }
        @Suppress("DEPRECATION")
        val netId = wm.addNetwork(cfg)
        // -1 is the framework's failure id, so nothing is enabled in that case.
        if (netId == -1) return false
        @Suppress("DEPRECATION")
        val ok = wm.enableNetwork(netId, true)
        @Suppress("DEPRECATION")
        wm.reconnect()
        return ok
    }

    /** Reconecta uma rede já salva (credencial guardada, sem pedir senha). */
    fun connectSaved(ssid: String): Boolean {
        // Matching uses the cleaned SSID, so a stored "\"Shop\"" equals the panel's Shop. The
        // first match wins.
        val cfg = configured().firstOrNull { WifiLogic.cleanSsid(it.SSID) == ssid } ?: return false
        @Suppress("DEPRECATION")
        val ok = wm.enableNetwork(cfg.networkId, true)
        @Suppress("DEPRECATION")
        wm.reconnect()
        return ok
    }

    /**
     * Every matching configuration is removed, including duplicates. The removal results are
     * ignored.
     */
    fun forget(ssid: String) {
        configured().filter { WifiLogic.cleanSsid(it.SSID) == ssid }
            .forEach { @Suppress("DEPRECATION") wm.removeNetwork(it.networkId) }
    }

    companion object {
        /**
         * Built once from the EquipmentProfile entries. merge uses it to flag equipment networks.
         */
        val EQUIPMENT_SSIDS = EquipmentProfile.entries.map { it.ssid }.toSet()
        /**
         * Returns null when no profile has this SSID.
         */
        fun equipmentPassword(ssid: String) = EquipmentProfile.entries.firstOrNull { it.ssid == ssid }?.password
    }
}
