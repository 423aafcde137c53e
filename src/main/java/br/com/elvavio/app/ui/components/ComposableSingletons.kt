/*
 * Holds two composable lambdas as fields of nested objects so the same instances are reused: an
 * empty actions slot for a row and a back-arrow icon.
 */
package br.com.elvavio.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletons {

    internal object RrTopBarKt {

        /** Empty RowScope content renders nothing. */
        internal val noActions: @Composable RowScope.() -> Unit = {
            // No actions by default
        }

        /**
         * The auto-mirrored arrow flips in right-to-left layouts, and "Voltar" is the description
         * given to accessibility services.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Voltar",
            )
        }
    }
}
