/*
 * Gets a Wi-Fi network for talking to a device and wraps it in a link tagged with how it was
 * obtained. The automatic path suspends until the system reports the profile's network or gives
 * up, and resumes once. The manual path takes whichever Wi-Fi network is already up. Automatic
 * links keep the network callback registered until they are released.
 */
package br.com.elvavio.app.core.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Conecta ao Wi-Fi dos aparelhos — AUTOMÁTICO (WifiNetworkSpecifier, Android 10+) ou MANUAL.
 *
 * Automático: pede ao sistema a rede do aparelho. Manual: usa a primeira rede Wi-Fi
 * já conectada.
 */
class WifiConnector(context: Context) {
    private val cm = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)

    /** Pede ao sistema a rede Wi-Fi do aparelho. */
    suspend fun requestNetwork(profile: EquipmentProfile, timeoutMs: Int = 45_000): WifiResult {
        // Below Android 10 the specifier API is missing, so callers get Unsupported instead of an
        // attempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return WifiResult.Unsupported
        return request(profile, timeoutMs)
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private suspend fun request(profile: EquipmentProfile, timeoutMs: Int): WifiResult =
        suspendCancellableCoroutine { cont ->
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(profile.ssid)
                .setWpa2Passphrase(profile.password)
                .build()

            // Requests include the internet capability by default; removing it lets this one match
            // an access point that has none.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) // rede do aparelho não tem internet
                .setNetworkSpecifier(specifier)
                .build()

            // Makes the coroutine resume only once: whichever callback fires first wins, and later
            // calls return early.
            var done = false
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (done) return
                    done = true
                    // The callback stays registered while the link lives, and its release lambda
                    // unregisters it, so the caller must call release to let the system drop the
                    // network.
                    val link = EquipmentLink(
                        profile = profile,
                        kind = LinkKind.WIFI_APP,
                        host = profile.host,
                        network = network,
                        onRelease = { runCatching { cm.unregisterNetworkCallback(this) } },
                    )
                    cont.resume(WifiResult.Connected(link))
                }

                override fun onUnavailable() {
                    if (done) return
                    done = true
                    // Nothing is handed out on failure, so the callback is unregistered here;
                    // runCatching swallows any error from unregistering.
                    runCatching { cm.unregisterNetworkCallback(this) }
                    cont.resume(WifiResult.Unavailable)
                }
            }

            // With a timeout, the system calls onUnavailable if no match appears within timeoutMs,
            // which is 45 seconds by default.
            cm.requestNetwork(request, callback, timeoutMs)
            // Only cancellation before any outcome unregisters here; after an outcome, the link or
            // onUnavailable has already taken care of it.
            cont.invokeOnCancellation { if (!done) runCatching { cm.unregisterNetworkCallback(callback) } }
        }

    /** Modo manual: usa a primeira rede Wi-Fi já existente. */
    fun findManualNetwork(profile: EquipmentProfile): WifiResult {
        // Any network with Wi-Fi transport qualifies, whatever its SSID, and the profile supplies
        // only the host.
        val wifi = cm.allNetworks.firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
            ?: return WifiResult.NoWifi

        // No callback is registered on this path, so no release action is passed.
        val link = EquipmentLink(
            profile = profile,
            kind = LinkKind.WIFI_MANUAL,
            host = profile.host,
            network = wifi,
        )
        return WifiResult.Connected(link)
    }

    /** Caminho de teste: aparelho rodando no PC, visto do emulador em 10.0.2.2 (ou rr.equipment.host). */
    fun pcTest(profile: EquipmentProfile) = WifiResult.Connected(
        EquipmentLink(profile = profile, kind = LinkKind.PC_TEST,
            host = System.getProperty("rr.equipment.host", "10.0.2.2"), network = null),
    )
}
