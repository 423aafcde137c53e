/*
 * Holds fixed composable lambdas with the texts of the kit maintenance screen: a PIN field label,
 * button captions, the confirmation dialog for disabling kit mode and the tablet provisioning
 * instructions. Each value is created once and reused, so its identity stays the same across
 * recompositions. The RowScope receivers are for button content, and the plain lambdas are for
 * labels, titles and dialog bodies.
 */
package br.com.elvavio.app.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrErro
import br.com.elvavio.app.ui.theme.RrTextoSuave
import br.com.elvavio.app.ui.theme.ShareTechMono

/**
 * Lambdas @Composable estáveis usadas pela tela de manutenção do kit.
 */
object ComposableSingletons {
    /**
     * Grouped by the screen that uses them; every member is internal, so only this module can
     * reach them. Not named MaintenanceScreenKt: the compiler generates
     * ComposableSingletons$MaintenanceScreenKt for MaintenanceScreen.kt's own lambdas.
     */
    object MaintenanceScreenTexts {
        /**
         * Shows the new PIN prompt together with its accepted length of 4 to 8 digits.
         */
        internal val newPinLabel: @Composable () -> Unit = {
            Text(text = "Novo PIN (4 a 8 dígitos)")
        }

        /**
         * Caption that starts disabling kit mode; the ellipsis signals that a confirmation
         * follows, which the dialog texts below provide.
         */
        internal val disableKitLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Desativar modo kit…")
        }

        // Instruções de provisionamento do tablet como kit.
        internal val provisioningSteps: @Composable () -> Unit = {
            Text(
                text = "Como transformar este tablet em kit",
                color = RrCreme,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Tablet restaurado de fábrica, sem conta Google, com o app instalado. No computador:",
                style = MaterialTheme.typography.bodyMedium,
                color = RrTextoSuave,
            )
            Text(
                text = "adb shell dpm set-device-owner br.com.elvavio.app/.kit.RrDeviceAdminReceiver",
                color = RrCreme,
                fontFamily = ShareTechMono,
                modifier = Modifier.testTag("cmd_provisionar"),
            )
            Text(
                text = "Detalhes em docs/KIT-TABLET.md.",
                style = MaterialTheme.typography.bodySmall,
                color = RrTextoSuave,
            )
        }

        /**
         * Plain save caption with no styling, paired with the cancel caption that follows.
         */
        internal val saveLabel: @Composable RowScope.() -> Unit = {
            Text("Salvar")
        }

        internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text("Cancelar")
        }

        /**
         * Dialog title asking whether kit mode should be disabled.
         */
        internal val disableKitTitle: @Composable () -> Unit = {
            Text(text = "Desativar o modo kit?")
        }

        /**
         * Dialog body explaining the outcome: the app stops being the home screen, the kiosk is
         * turned off, and the tablet returns to ordinary Android.
         */
        internal val disableKitText: @Composable () -> Unit = {
            Text(
                text = "O app deixa de ser a tela inicial, o quiosque é desligado e o tablet volta a ser um Android comum.",
            )
        }

        /**
         * Confirming caption drawn in RrErro to mark the destructive choice; the next value is a
         * separate cancel caption for the same dialog.
         */
        internal val disableConfirmLabel: @Composable RowScope.() -> Unit = {
            Text("Desativar", color = RrErro)
        }

        internal val disableCancelLabel: @Composable RowScope.() -> Unit = {
            Text("Cancelar")
        }

        /**
         * Caption for an enter button, using the plain default text style.
         */
        internal val enterLabel: @Composable RowScope.() -> Unit = {
            Text("Entrar")
        }
    }
}
