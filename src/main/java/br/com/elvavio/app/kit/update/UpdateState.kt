/*
 * Sealed set of update states. UpToDate carries a Long at value, Ready holds the parsed manifest,
 * Downloading reports a percent, and Failed carries a message.
 */
package br.com.elvavio.app.kit.update

/** Estado da atualização. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class UpToDate(val at: Long) : UpdateState
    data class Ready(val manifest: UpdateManifest) : UpdateState
    data class Downloading(val versionName: String, val percent: Int) : UpdateState
    data class Installing(val versionName: String) : UpdateState
    data class Failed(val message: String) : UpdateState
}
