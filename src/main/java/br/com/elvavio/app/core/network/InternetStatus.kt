/*
 * Exposes to Compose whether the default network currently has validated internet. It seeds a
 * state from the active network and then updates it from a default-network callback that lives
 * only while the composable is composed. The initial value and every later update use the same
 * two-capability test in isValidatedInternet.
 */
package br.com.elvavio.app.core.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Se o celular tem internet de verdade AGORA ([NetworkCapabilities.NET_CAPABILITY_VALIDATED]),
 * acompanhando as mudanças da rede padrão enquanto estiver na composição.
 */
@Composable
fun rememberInternetAvailable(): State<Boolean> {
    val context = LocalContext.current
    val cm = remember { context.getSystemService(ConnectivityManager::class.java) }
    // remember keeps one state object across recompositions, so the initial capability query runs
    // only on first composition.
    val available = remember { mutableStateOf(hasValidatedInternet(cm)) }
    DisposableEffect(cm) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                available.value = isValidatedInternet(caps)
            }

            override fun onLost(network: Network) {
                // Sem a rede padrão, não há internet validada.
                available.value = false
            }
        }
        cm.registerDefaultNetworkCallback(callback)
        // Unregistering on dispose stops callbacks from writing to a state nobody reads any more.
        onDispose { cm.unregisterNetworkCallback(callback) }
    }
    return available
}

/**
 * A null active network or null capabilities falls through to false via == true.
 */
private fun hasValidatedInternet(cm: ConnectivityManager): Boolean =
    cm.getNetworkCapabilities(cm.activeNetwork)?.let(::isValidatedInternet) == true

/**
 * Both INTERNET and VALIDATED are required, so a network with INTERNET that failed validation
 * counts as offline.
 */
internal fun isValidatedInternet(caps: NetworkCapabilities): Boolean =
    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
