/*
 * The app's root composable: the brand theme around the navigation graph.
 */
package br.com.elvavio.app

import androidx.compose.runtime.Composable
import br.com.elvavio.app.navigation.RrNavHost
import br.com.elvavio.app.ui.theme.RrTheme

@Composable
fun App() {
    RrTheme {
        RrNavHost()
    }
}
