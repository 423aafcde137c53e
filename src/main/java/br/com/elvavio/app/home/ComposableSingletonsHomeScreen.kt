/*
 * Holds shared composable lambdas for the home: three icons tinted RrCreme and two HomeScreen
 * calls with no-op callbacks. Each lambda is created once when the object initializes. Passing one
 * as slot content therefore reuses the same instance on every recomposition.
 */
package br.com.elvavio.app.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.ui.theme.RrCreme

/**
 * Lambdas composable da home, cada uma em uma única instância reutilizada
 * entre recomposições.
 */
internal object ComposableSingletonsHomeScreen {
    /**
     * The semantics modifier gives the custom WifiIcon the accessibility description "Wi-Fi".
     */
    val wifiIconLambda: @Composable () -> Unit = {
        WifiIcon(
            RrCreme,
            Modifier
                .size(24.dp)
                .semantics { contentDescription = "Wi-Fi" },
        )
    }

    val infoIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Info, contentDescription = "Informações do aparelho", tint = RrCreme)
    }

    val settingsIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = "Configurações", tint = RrCreme)
    }

    /**
     * Both HomeScreen lambdas pass empty navigation callbacks, so product, settings and
     * Wi-Fi taps do nothing.
     */
    val homePhonePreviewContent: @Composable () -> Unit = {
        HomeScreen(onOpenProduct = {}, onOpenSettings = {}, onOpenWifi = {})
    }

    val homeTabletPreviewContent: @Composable () -> Unit = {
        HomeScreen(onOpenProduct = {}, onOpenSettings = {}, onOpenWifi = {})
    }
}
