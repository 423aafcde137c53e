/*
 * Effect cleanup that tells KitUpdater the home has left the screen, by setting atHome to false
 * when disposed.
 */
package br.com.elvavio.app.home

import androidx.compose.runtime.DisposableEffectResult
import br.com.elvavio.app.kit.update.KitUpdater

/** DisposableEffectResult que avisa o [KitUpdater] que a home saiu da tela. */
class HomeScreenDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {
        KitUpdater.atHome = false
    }
}
