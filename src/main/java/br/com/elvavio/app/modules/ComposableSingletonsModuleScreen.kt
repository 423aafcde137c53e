package br.com.elvavio.app.modules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Trechos de conteúdo fixos usados pela tela de módulo.
 */
internal object ComposableSingletonsModuleScreenKt {
  /**
   * Conteúdo do botão de voltar: ícone e texto.
   */
  internal val backHomeContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Home, contentDescription = null)
    Text(text = "Voltar à Home", modifier = Modifier.padding(start = 8.dp))
  }

  /**
   * Conteúdo vazio de coluna.
   */
  internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}

  /**
   * Ícone que leva à tela de seleção.
   */
  internal val homeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Home, contentDescription = "Tela de seleção")
  }
}
