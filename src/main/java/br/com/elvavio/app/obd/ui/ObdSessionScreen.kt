/*
 * Renders the OBD session screen by collecting the view model's state and view flows, wrapping
 * them in a Scaffold with a top bar, and passing the body's drawing to obdSessionBoxContent
 * together with the shared confirmDelete flag. Every way out (system Back, the close button and
 * the home action) calls vm.end() before navigating, so the session is closed first. Two dialogs
 * are layered on top: one driven by confirmDelete, and one driven by the state's notice, which
 * stays until vm.dismissNotice clears it.
 */
package br.com.elvavio.app.obd.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.elvavio.app.obd.session.ObdSessionViewModel
import br.com.elvavio.app.obd.session.ObdSource
import br.com.elvavio.app.ui.components.RrTopBar
import br.com.elvavio.app.ui.theme.RrFundo

/**
 * Tela da sessão OBD. Estado e navegação vêm da [vm].
 */
@Composable
fun ObdSessionScreen(
    vm: ObdSessionViewModel,
    onExit: () -> Unit,
    onHome: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen takes no updates in
    // the background.
    val obdState = vm.state.collectAsStateWithLifecycle()
    val view = vm.view.collectAsStateWithLifecycle()
    // The flag is kept with remember, not rememberSaveable, so it resets on configuration change;
    // it is passed to the body so the body can raise it.
    val confirmDelete = remember { mutableStateOf(false) }

    // Sair: encerra a sessão e volta pela navegação. O botão Voltar do Android
    // faz exatamente o mesmo que o [X].
    val exit = remember(vm, onExit) {
        {
            // The session is ended before onExit, so it is closed before navigation removes this
            // screen.
            vm.end()
            onExit()
        }
    }
    // While this screen is composed, system Back is intercepted and routed through exit instead of
    // popping directly.
    BackHandler(onBack = exit)

    Scaffold(
        topBar = {
            RrTopBar(
                title = "RR OBD PRO",
                subtitle = if (obdState.value.source == ObdSource.SIMULATION) "Simulação" else "Scanner",
                onClose = exit,
                actions = {
                    IconButton(onClick = { vm.end(); onHome() }, modifier = Modifier.testTag("btn_home_top")) {}
                },
            )
        },
        containerColor = RrFundo,
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.padding(padding).fillMaxSize().testTag("obd_session")) {
            // State holders are passed rather than values, and this is the BoxWithConstraints
            // scope, so the body can read the size limits.
            obdSessionBoxContent(vm, exit, obdState, view, confirmDelete, this)
        }
    }

    // Confirmação antes de apagar as leituras.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            modifier = Modifier.testTag("dialog_apagar"),
            title = { Text("Apagar leituras?") },
            text = { Text("A leitura que chega vai ser parada e as leituras jogadas fora." +
                    " A conexão OBD se mantém.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete.value = false
                        vm.encerrarOficinometro()
                    }
                ) { Text("Apagar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        confirmDelete.value = false
                    },
                    modifier = Modifier.testTag("dialog_enviar")
                ) { Text("Enviar") }
            }
        )
    }

    // Aviso com o resultado de uma ação, até ser dispensado.
    val notice = obdState.value.notice
    // Both the OK button and an outside dismissal call vm.dismissNotice; the title follows
    // notice.ok, so ok=false shows "Não foi possível".
    if (notice != null) {
        AlertDialog(
            onDismissRequest = { vm.dismissNotice() },
            title = { Text(if (notice.ok) "Concluído" else "Não foi possível") },
            text = { Text(notice.message) },
            confirmButton = {
                TextButton(
                    onClick = { vm.dismissNotice() }
                ) { Text("OK") }
            }
        )
    }
}
