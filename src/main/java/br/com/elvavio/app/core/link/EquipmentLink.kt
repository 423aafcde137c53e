/*
 * Wraps one connection to an equipment host: an OkHttp client, bound to the given Network's socket
 * factory when one is set, plus derived HTTP and WebSocket URLs; release tears it down once.
 */
package br.com.elvavio.app.core.link

import android.net.Network
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class EquipmentLink(
    val profile: EquipmentProfile,
    val kind: LinkKind,
    val host: String,
    val network: Network?,
    private val httpPort: Int = 80,
    private val wsPort: Int = 81,
    private val onRelease: () -> Unit = {},
) {
    private var released = false
    val client: OkHttpClient = OkHttpClient.Builder()
        .apply { network?.let { socketFactory(it.socketFactory) } }
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    val httpBase: String get() = if (httpPort == 80) "http://$host" else "http://$host:$httpPort"

    val wsUrl: String get() = "ws://$host:$wsPort/"

    fun release() {
        // The flag turns repeat calls into no-ops, so onRelease runs at most once.
        if (released) return
        released = true
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
        onRelease()
    }
}
