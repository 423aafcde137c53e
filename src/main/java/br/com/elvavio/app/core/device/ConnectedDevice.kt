/*
 * Holds the connected device identity as one process-wide observable value; set publishes it, and
 * collectors of current see each change, or null when cleared.
 */
package br.com.elvavio.app.core.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Estado global do aparelho conectado (singleton in-process). Quando `null`,
 * nao ha aparelho conectado.
 */
object ConnectedDevice {

    private val _current = MutableStateFlow<DeviceIdentity?>(null)
    val current: StateFlow<DeviceIdentity?> = _current.asStateFlow()

    /** Publica a identidade do aparelho conectado (ou `null` para limpar). */
    fun set(identity: DeviceIdentity?) {
        // StateFlow skips a value equal to the current one, so republishing an identical
        // DeviceIdentity notifies no one.
        _current.value = identity
    }

}
