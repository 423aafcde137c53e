/*
 * Holds fixed composable lambdas that draw the Wi-Fi screen's Portuguese button and field texts,
 * each built once as an object property so every caller reuses the same instance. Most take a
 * RowScope receiver to fit button content slots, while the password label takes a
 * TextFieldLabelScope.
 */
package br.com.elvavio.app.wifi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrErro

/** Textos fixos dos botões e campos da tela de Wi-Fi. */
internal object ComposableSingletonsWifiScreen {
  internal val openWifiSettingsText: @Composable RowScope.() -> Unit = { Text("Abrir Wi-Fi do Android") }
  
  internal val scanAgainText: @Composable RowScope.() -> Unit = { Text("Procurar de novo", color =
      RrCreme) }
  
  internal val closeText: @Composable RowScope.() -> Unit = { Text("Fechar") }
  
  internal val connectText: @Composable RowScope.() -> Unit = { Text("Conectar") }
  
  /**
   * Only this text and scanAgainText set a theme colour; here it is RrErro.
   */
  internal val forgetText: @Composable RowScope.() -> Unit = { Text("Esquecer", color = RrErro) }
  
  internal val cancelText: @Composable RowScope.() -> Unit = { Text("Cancelar") }
  
  internal val passwordLabel: @Composable TextFieldLabelScope.() -> Unit = { Text("Senha") }
  
  /**
   * These repeat the texts of connectText and cancelText but are separate lambdas.
   */
  internal val passwordConnectText: @Composable RowScope.() -> Unit = { Text("Conectar") }
  
  internal val passwordCancelText: @Composable RowScope.() -> Unit = { Text("Cancelar") }
}
