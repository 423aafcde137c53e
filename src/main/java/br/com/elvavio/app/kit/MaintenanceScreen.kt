package br.com.elvavio.app.kit

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.maxLength
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.elvavio.app.kit.update.KitUpdater
import br.com.elvavio.app.kit.update.UpdateState
import br.com.elvavio.app.ui.components.RrTopBar
import br.com.elvavio.app.ui.components.StatusChip
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrErro
import br.com.elvavio.app.ui.theme.RrFundo
import br.com.elvavio.app.ui.theme.RrSucesso
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Menu de manutenção, aberto só depois do PIN: estado do tablet, rede,
 * quiosque, troca de PIN, atualização do app e desativação do kit.
 */
@Composable
fun MaintenanceScreen(
    onBack: () -> Unit,
    onOpenWifi: () -> Unit = {},
) {
    // The context comes from the composition and is what the KitMode, KitPin and KitUpdater calls
    // receive whenever they need only a Context.
    val context = LocalContext.current
    // This cast requires the screen to be hosted directly by an Activity context; any other
    // context type throws ClassCastException here. The Activity is what pauseKiosk, resumeKiosk,
    // disableKit and open receive.
    val activity = context as Activity
    // Held with remember and not saved, so the PIN gate comes back whenever this screen leaves
    // composition or the Activity is recreated.
    var unlocked by remember { mutableStateOf(false) }
    // Força recomposição ao mudar estado do quiosque.
    var tick by remember { mutableIntStateOf(0) }
    // The when block at the end of this function reads this value: "pin" shows the PIN dialog,
    // "desativar" shows the confirmation, and null or any other value shows no dialog.
    var action by remember { mutableStateOf<String?>(null) } // "pin" | "desativar"

    // The Scaffold holds the whole screen, and the dialogs chosen by action are composed after it
    // so they appear on top.
    Scaffold(
        topBar = { RrTopBar(title = "Manutenção", subtitle = "Acesso técnico Acme", onBack = onBack) },
        containerColor = RrFundo,
    ) { inner ->
        Box(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("manutencao"),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Nothing below the gate is composed, and no KitMode state is read, until checkPin
                // accepts the PIN typed into PinGate.
                if (!unlocked) {
                    PinGate(onOk = { unlocked = true })
                } else {
                    // Both reads are keyed on tick, so they run once and then again only after an
                    // action bumps tick. Without the bump, the chips and the pause/resume button
                    // would keep showing the state from before the action.
                    val isKit = remember(tick) { KitMode.isKit(context) }
                    val inKiosk = remember(tick) { KitMode.isInKiosk(context) }

                    Card {
                        Text("Estado do tablet", color = RrCreme, style = MaterialTheme.typography.titleMedium)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            StatusChip(
                                if (isKit) "Kit Acme ativo" else "Instalação comum (não é kit)",
                                if (isKit) RrSucesso else RrTextoSuave,
                            )
                            if (isKit) {
                                StatusChip(
                                    if (inKiosk) "Quiosque ativo" else "Quiosque pausado",
                                    if (inKiosk) RrSucesso else RrAtencao,
                                )
                            }
                            // usesDefaultPin is not keyed on tick, so it is read again on every
                            // recomposition of this block. Bumping tick after a PIN change still
                            // triggers that recomposition.
                            if (isKit && KitMode.usesDefaultPin(context)) {
                                StatusChip("PIN padrão em uso: troque na entrega", RrAtencao)
                            }
                        }
                    }

                    // A non-kit tablet sees only the state card and this notice.
                    if (!isKit) {
                        // Sem kit provisionado não há o que gerenciar aqui.
                        Card {
                            Text("Kit não provisionado", color = RrCreme, style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Este tablet não foi provisionado como kit, então as opções de quiosque não estão disponíveis.",
                                color = RrTextoSuave, style = MaterialTheme.typography.bodySmall,
                            )
                            ComposableSingletons.MaintenanceScreenTexts.provisioningSteps()
                        }
                        // This early return leaves the Column lambda, so the network, kiosk,
                        // update and deactivation cards are never composed for a non-kit tablet.
                        return@Column
                    }

                    Card {
                        Text("Rede", color = RrCreme, style = MaterialTheme.typography.titleMedium)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Action("Wi-Fi da oficina", RrCreme, "mnt_wifi") { onOpenWifi() }
                            // Pausa o quiosque antes de abrir as Configurações.
                            Action("Configurações do Android", RrAtencao, "mnt_android") {
                                // tick is bumped before Settings opens so that inKiosk is read
                                // again and the kiosk card shows "Voltar ao quiosque" when the
                                // user returns.
                                KitMode.pauseKiosk(activity)
                                tick++
                                open(activity, Settings.ACTION_SETTINGS)
                            }
                        }
                        Text(
                            "Abrir as Configurações do Android pausa o quiosque. Ele volta ao reiniciar o tablet ou em \"Voltar ao quiosque\".",
                            color = RrTextoSuave, style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    Card {
                        Text("Quiosque", color = RrCreme, style = MaterialTheme.typography.titleMedium)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only one of pause or resume is shown, chosen from inKiosk as last
                            // read. Each one bumps tick so the choice flips after the call.
                            if (inKiosk) {
                                Action("Pausar quiosque", RrAtencao, "mnt_pausar") {
                                    KitMode.pauseKiosk(activity); tick++
                                }
                            } else {
                                Action("Voltar ao quiosque", RrSucesso, "mnt_voltar") {
                                    KitMode.resumeKiosk(activity); tick++
                                }
                            }
                            Action("Reaplicar configurações do kit", RrCreme, "mnt_reaplicar") {
                                // The call takes the plain context, not the Activity. tick is
                                // bumped so that isKit and inKiosk are read again afterwards.
                                KitMode.applyPolicies(context); tick++
                            }
                            // This only sets action; the dialog itself is composed by the when
                            // block at the end of MaintenanceScreen.
                            Action("Trocar PIN", RrCreme, "mnt_pin") { action = "pin" }
                        }
                    }

                    // The update card reads its own state from KitUpdater and does not depend on
                    // tick.
                    UpdateCard()

                    Card {
                        Text(
                            "Desativar o kit", color = RrErro,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "O tablet volta a ser um Android comum. Para voltar a ser kit, é preciso provisionar de novo.",
                            color = RrTextoSuave, style = MaterialTheme.typography.bodySmall,
                        )
                        // The button does not disable anything itself; it only asks for
                        // confirmation through the "desativar" dialog.
                        OutlinedButton(
                            onClick = { action = "desativar" },
                            modifier = Modifier.testTag("mnt_desativar"),
                            border = BorderStroke(1.dp, RrErro),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = RrErro),
                        ) {
                            Text("Desativar kit")
                        }
                    }
                }
            }
        }
    }

    // Dismissing either dialog resets action to null, which removes it from composition. For the
    // PIN dialog, onDone also bumps tick so the default-PIN chip is re-evaluated.
    when (action) {
        "pin" -> ChangePinDialog(onDone = { action = null; tick++ })
        "desativar" -> AlertDialog(
            onDismissRequest = { action = null },
            title = { Text("Desativar o kit?") },
            text = {
                Text("O tablet sai do modo quiosque e volta a ser um Android comum.")
            },
            confirmButton = {
                TextButton(onClick = {
                    action = null
                    KitMode.disableKit(activity)
                    tick++
                }) { Text("Desativar") }
            },
            dismissButton = { TextButton(onClick = { action = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * Shows a secret numeric field. Entry is allowed only when KitMode.checkPin accepts the text; on
 * success it calls onOk, otherwise it raises the error flag.
 */
@Composable
private fun PinGate(onOk: () -> Unit) {
    val context = LocalContext.current
    // rememberTextFieldState keeps the typed PIN across recompositions of the gate.
    val pin = rememberTextFieldState()
    // Once set, the flag stays true until the gate leaves composition; typing again does not clear
    // it.
    var error by remember { mutableStateOf(false) }
    Card {
        Text("Digite o PIN de manutenção", color = RrCreme, style = MaterialTheme.typography.titleMedium)
        // maxLength(8) rejects any edit past 8 characters, including pasted text. The
        // NumberPassword keyboard only suggests digits and does not filter them.
        OutlinedSecureTextField(
            state = pin,
            modifier = Modifier.testTag("pin_campo"),
            isError = error,
            inputTransformation = InputTransformation.maxLength(8),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        if (error) {
            Text("PIN incorreto.", color = RrErro, style = MaterialTheme.typography.bodySmall)
        }
        // The PIN is checked only on tap, never while typing.
        Button(
            onClick = {
                if (KitMode.checkPin(context, pin.text.toString())) onOk() else error = true
            },
            modifier = Modifier.testTag("pin_entrar"),
            colors = ButtonDefaults.buttonColors(containerColor = RrCreme, contentColor = RrFundo),
        ) { Text("Entrar") }
    }
}

/**
 * Collects a new PIN, filtered to digits. It saves through KitMode.setPin only when KitPin.isValid
 * accepts the value, then calls onDone.
 */
@Composable
private fun ChangePinDialog(onDone: () -> Unit) {
    val context = LocalContext.current
    // The field starts empty each time the dialog opens, because the dialog leaves composition
    // whenever action returns to null.
    var pin by remember { mutableStateOf("") }
    // Tapping outside, Cancelar and Salvar all end in onDone; only Salvar writes the PIN first.
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Trocar PIN") },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                label = ComposableSingletons.MaintenanceScreenTexts.newPinLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(
                onClick = { KitMode.setPin(context, pin); onDone() },
                enabled = KitPin.isValid(pin),
            ) { Text("Salvar") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancelar") } },
    )
}

/**
 * The shared rounded container for every section. It lays its content out in a full-width column
 * spaced 10 dp apart.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = RrSuperficie, border = BorderStroke(1.dp, RrSuperficie3)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { content() }
    }
}

/**
 * An outlined button whose border and text share one color. The tag lets UI tests find each
 * action.
 */
@Composable
private fun Action(label: String, color: Color, tag: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        border = BorderStroke(1.dp, color),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) { Text(label) }
}

/**
 * Launches an implicit Intent for the given action string.
 */
private fun open(activity: Activity, action: String) {
    // Only ActivityNotFoundException is caught; any other exception from startActivity propagates
    // to the click handler.
    try {
        activity.startActivity(Intent(action))
    } catch (_: ActivityNotFoundException) {
        // aparelho sem tela para essa ação, não há o que abrir
    }
}

/** Atualização do app: estado, "procurar agora" e "instalar agora". */
@Composable
private fun UpdateCard() {
    // This card reacts to the updater's state flow and offers manual checking and installing.
    val context = LocalContext.current
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // changes made while the screen is in the background appear on return.
    val state by KitUpdater.state.collectAsStateWithLifecycle()
    // Relidos a cada mudança de estado do updater.
    val lastResult = remember(state) { KitUpdater.lastResult(context) }
    // lastCheck is treated as epoch milliseconds; zero or a negative value means no check was
    // recorded, and the date line is hidden.
    val lastCheck = remember(state) { KitUpdater.lastCheck(context) }
    Card {
        Text("Atualização do app", color = RrCreme, style = MaterialTheme.typography.titleMedium)
        // The version name and code shown here come from KitUpdater, not from this screen.
        Text(
            "Versão instalada: ${KitUpdater.currentVersionName(context)} " +
                "(${KitUpdater.currentVersionCode(context)})",
            color = RrCreme,
            modifier = Modifier.testTag("upd_versao"),
        )
        // Used as an expression with no else branch, this when must cover every UpdateState case.
        // Adding a new case stops compilation here until it gets a text and a color.
        val (texto, cor) = when (val s = state) {
            UpdateState.Idle ->
                "Procura sozinho a cada 6 horas (após falha, em 15 minutos)." to RrTextoSuave
            UpdateState.Checking -> "Procurando atualização…" to RrCreme
            is UpdateState.UpToDate -> "Está na versão mais nova." to RrSucesso
            is UpdateState.Downloading -> "Baixando ${s.versionName}… ${s.percent}%" to RrCreme
            is UpdateState.Ready ->
                "Versão ${s.manifest.versionName} pronta. Instala sozinha quando o tablet ficar livre." to RrAtencao
            is UpdateState.Installing ->
                "Instalando ${s.versionName}. O app fecha e volta sozinho." to RrAtencao
            is UpdateState.Failed -> "Problema: ${s.message}" to RrErro
        }
        Text(texto, color = cor, modifier = Modifier.testTag("upd_estado"))
        // The safe cast yields null in every state except Ready, so release notes are shown only
        // for a ready update.
        val pronta = state as? UpdateState.Ready
        // Notes that are null, empty or only whitespace are skipped.
        pronta?.manifest?.notes?.takeIf { it.isNotBlank() }?.let {
            Text("O que muda: $it", color = RrTextoSuave, style = MaterialTheme.typography.bodySmall)
        }
        // Resultado e data da última consulta.
        if (lastResult != null) {
            Text(
                "Último resultado: $lastResult",
                color = RrTextoSuave,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (lastCheck > 0L) {
            // The pattern uses the pt-BR locale and the device's default time zone.
            val quando = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("pt-BR"))
                .format(Date(lastCheck))
            Text("Última consulta: $quando", color = RrTextoSuave, style = MaterialTheme.typography.bodySmall)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While checking, downloading or installing, "Procurar agora" is hidden, so this
            // screen cannot start a second check during that work.
            val ocupado = state is UpdateState.Checking || state is UpdateState.Downloading || state is UpdateState.Installing
            if (!ocupado) {
                Action("Procurar agora", RrCreme, "upd_procurar") { KitUpdater.checkNow(context) }
            }
            // In Ready both buttons appear, because Ready is not counted as busy.
            if (state is UpdateState.Ready) {
                Action("Instalar agora", RrAtencao, "upd_instalar") { KitUpdater.installNow(context) }
            }
        }
        // This fixed text describes when automatic installation happens; nothing on this screen
        // enforces those conditions.
        Text(
            "Instala sozinho só com o tablet na tela inicial, sem equipamento conectado e sem uso há alguns minutos.",
            color = RrTextoSuave,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
