/*
 * The top bar of every screen: a title with an optional subtitle, a back arrow when onBack is
 * given, a close mark when onClose is given, and an actions slot at the end.
 */
package br.com.elvavio.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrFundo
import br.com.elvavio.app.ui.theme.RrTextoSuave

/** Barra superior padrão do app. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RrTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletons.RrTopBarKt.noActions,
) {
    TopAppBar(
        title = {
            Column {
                Text(title, style = MaterialTheme.typography.titleLarge, color = RrCreme)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.labelMedium, color = RrTextoSuave)
                }
            }
        },
        navigationIcon = {
            // One button whose content reads onBack: a content lambda that captured nothing would
            // make the compiler generate its own ComposableSingletons$RrTopBarKt, which clashes
            // with the hand-written ComposableSingletons.RrTopBarKt.
            val onNavigate = onBack ?: onClose
            if (onNavigate != null) {
                IconButton(onClick = onNavigate, modifier = Modifier.testTag(if (onBack != null) "btn_back" else "btn_close")) {
                    if (onBack != null) ComposableSingletons.RrTopBarKt.backIcon()
                    else Icon(Icons.Filled.Close, contentDescription = "Fechar")
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = RrFundo,
            titleContentColor = RrCreme,
            navigationIconContentColor = RrCreme,
            actionIconContentColor = RrCreme,
        ),
    )
}
