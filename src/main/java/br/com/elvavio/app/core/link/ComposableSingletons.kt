/*
 * Holds fixed button-label lambdas for RowScope content slots such as a button's content; as
 * object fields, each lambda is created once and the same instance is reused on every
 * recomposition.
 */
package br.com.elvavio.app.core.link

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Rotulos dos botoes da tela de conexao. */
internal object ComposableSingletons {
    val autoConnectLabel: @Composable RowScope.() -> Unit = {
        Text("Conectar automaticamente")
    }

    val androidWifiLabel: @Composable RowScope.() -> Unit = {
        Text("Conectar pelo Wi-Fi do Android")
    }

    val manualCheckLabel: @Composable RowScope.() -> Unit = {
        Text("J\u00e1 conectei: verificar")
    }

    val pcTestLabel: @Composable RowScope.() -> Unit = {
        Text("Teste: aparelho falso no PC")
    }
}
