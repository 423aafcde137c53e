/*
 * Renders the diagnostic and simulation panels of an OBD session screen with Jetpack Compose.
 * DiagView reads vehicle fields from ObdSessionState and passes its DTC read, clear and measure
 * actions back through caller-supplied callbacks, enabling them from DtcSource and the link and
 * busy state. InfoLine lays out each label and value row. SimulationControls works directly on the
 * view model: its freeze-frame tabs read and write the replay's freeze mode, and its reset button
 * calls resetLiveErrors.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.elvavio.app.obd.session.LinkState
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.obd.session.ObdSessionViewModel
import br.com.elvavio.app.ui.theme.*

/** Modo diagnóstico: VIN, protocolo, módulos e firmware do scanner; e ações de DTC. */
@Composable
private fun DiagView(
    onMeasure: () -> Unit,
    state: ObdSessionState,
    dtcSource: DtcSource,
    onReadDtc: () -> Unit,
    onClearDtc: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The panel is a vertical stack with 12dp gaps, holding the vehicle card, the DTC section
    // label, the read-mode caption and the action buttons.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {

        Surface(
            shape = RoundedCornerShape(14.dp),
            color = RrSuperficie,
            border = BorderStroke(1.dp, RrSuperficie3),
        ) {
            Column(
                modifier = Modifier.padding(16.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Veículo", style = MaterialTheme.typography.titleMedium, color = RrCreme)
                InfoLine("VIN", state.vin)
                InfoLine("Protocolo", state.vehicleProtocol)
                // An empty ECU list becomes null, so InfoLine shows "--" instead of a blank value.
                // A list ["A", "B"] shows as "A, B".
                InfoLine("Módulos", state.ecus.takeIf { it.isNotEmpty() }?.joinToString(", "))
                InfoLine("Firmware do scanner", state.firmware)
            }
        }

        SectionLabel("Códigos de falha")

        // Both DTC buttons share this flag. Only Unavailable disables them, while Fast and
        // Standard change only the caption.
        val canReadDtc = dtcSource != DtcSource.Unavailable
        // Because this when is used as an expression, it must cover every DtcSource value. Adding
        // a value therefore needs a new label here.
        val dtcModeLabel = when (dtcSource) {
            DtcSource.Fast -> "caminho direto do adaptador"
            DtcSource.Standard -> "leitura OBD padrão"
            DtcSource.Unavailable -> "leitura indisponível neste adaptador"
        }
        // The alpha is 0.5 only for Unavailable and 1 otherwise.
        val dtcAlpha = if (dtcSource == DtcSource.Unavailable) 0.5f else 1f
        Text(
            "Modo de leitura: $dtcModeLabel",
            style = MaterialTheme.typography.bodySmall,
            color = if (dtcSource == DtcSource.Unavailable) RrTextoSuave else RrTextoSuave.copy(dtcAlpha),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(
                onClick = onReadDtc,
                enabled = canReadDtc,
                colors = ButtonDefaults.buttonColors(containerColor = RrCianoObd, contentColor = RrFundo),
                modifier = Modifier.testTag("btn_ler_dtc"),
            ) { Text("Ler códigos") }
            // Clearing uses the same gate as reading. When the button is disabled, its border
            // switches from the error color to the neutral surface color.
            OutlinedButton(
                onClick = onClearDtc,
                enabled = canReadDtc,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = RrErro),
                border = BorderStroke(1.dp, if (canReadDtc) RrErro else RrSuperficie3),
                modifier = Modifier.testTag("btn_apagar_dtc"),
            ) { Text("Apagar código") }
            // Measuring does not depend on DtcSource. It is enabled only while the link is
            // CONNECTED and busy is null, so any non-null busy value disables it.
            OutlinedButton(
                onClick = onMeasure,
                enabled = state.link == LinkState.CONNECTED && state.busy == null,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = RrCreme),
                border = BorderStroke(1.dp, RrSuperficie3),
            ) { Text("Medir") }
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String?) {
    // Rótulo em coluna fixa de 170dp; valor em fonte mono ao lado, "--" quando ausente.
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 170dp width keeps the values of successive rows in one aligned column.
        Text(
            label,
            color = RrTextoSuave,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(170.dp),
        )
        Text(
            value ?: "--",
            color = RrCreme,
            fontFamily = ShareTechMono,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
        )
    }
}

/**
 * Modo simulação: painel de controles do simulador, com borda na cor de atenção.
 */
@Composable
private fun SimulationControls(vm: ObdSessionViewModel) {
    // These three flags are remembered per composition and start as true. They survive
    // recomposition but reset when the panel leaves the composition. principal and temporario are
    // read below, and dtcCleared is set by the reset button.
    var dtcCleared by remember { mutableStateOf(true) }
    var principal by remember { mutableStateOf(true) }
    var temporario by remember { mutableStateOf(true) }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = RrSuperficie,
        border = BorderStroke(1.dp, RrAtencao.copy(alpha = 0.4f)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Simulação", style = MaterialTheme.typography.titleMedium, color = RrAtencao)

            Text("Famílias de PID (own-loop)", style = MaterialTheme.typography.bodySmall, color = RrTextoSuave)
            // Each SimToggle gets literal flags. Only "Tração/freio" passes flag1 = true, and
            // every row passes flag2 = false.
            SimToggle("Freio/estabilidade", flag1 = false, flag2 = false)
            SimToggle("Tração/freio", flag1 = true, flag2 = false)
            SimToggle("Direção", flag1 = false, flag2 = false)
            SimToggle("Suspensão", flag1 = false, flag2 = false)
            SimToggle("Revisão", flag1 = false, flag2 = false)
            SimToggle("Regeneração de escapamento", flag1 = false, flag2 = false)
            SimToggle("SOH HV", flag1 = false, flag2 = false)

            HorizontalDivider(color = RrSuperficie3)
            Text(
                "Freeze frame",
                style = MaterialTheme.typography.bodySmall,
                color = RrTextoSuave,
            )
            // The two flags are copied into locals that serve as keys for remember. The tab list
            // is rebuilt whenever either one changes.
            val freezePrincipal = principal
            val freezeTemporario = temporario
            // Abas com os modos de freeze frame do replay simulado.
            val freezeTabs = remember(freezePrincipal, freezeTemporario) {
                // Each label is paired with a mode. The first and third entries pick Valor or
                // OmitBody from freezePrincipal() and freezeTemporario(), evaluated only when the
                // list is built. The others use fixed modes, including Truncated(1).
                listOf(
                    "DTC principal" to (if (vm.obd2Rta0100Replay.freezePrincipal()) AppReplay.FreezeFrameMode.Valor else AppReplay.FreezeFrameMode.OmitBody),
                    "Sem dados congelados" to AppReplay.FreezeFrameMode.ZerosPlausivelMas81(),
                    "Campo errado" to (if (vm.obd2Rta0100Replay.freezeTemporario()) AppReplay.FreezeFrameMode.Valor else AppReplay.FreezeFrameMode.OmitBody),
                    "PID faltando" to AppReplay.FreezeFrameMode.Truncated(1),
                    "Lixo como dado" to AppReplay.FreezeFrameMode.Caracteres81(),
                )
            }
            // The selected index is the first entry whose mode equals the replay's current freeze
            // value. indexOfFirst gives -1 when no entry matches.
            androidx.compose.material3.TabRow(
                selectedTabIndex = freezeTabs.indexOfFirst { it.second == vm.obd2Rta0100Replay.freeze },
                containerColor = RrSuperficie,
                contentColor = RrCreme,
            ) {
                // A tab click writes its mode to vm.obd2Rta0100Replay.freeze, and each tab's
                // selected state is compared against that same field. The replay object, not local
                // state, therefore holds the selection.
                freezeTabs.forEach { (label, freezeMode) ->
                    Tab(
                        selected = vm.obd2Rta0100Replay.freeze == freezeMode,
                        onClick = { vm.obd2Rta0100Replay.freeze = freezeMode },
                        text = { Text(label) },
                    )
                }
            }
            Text(
                "Sem dados congelados/Campo errado/PID faltando/Lixo como dado simulam uma falha POSSÍVEL do scanner ou do firmware (nunca vista ao vivo, item ainda em aberto noutro trilho): sem dado nenhum pra mostrar (seja qual for o motivo), PID errado/inválido numa resposta 0x42, payload abaixo do mínimo simples ou cortado, caráter fora de hex; nunca um erro de Android. Ver ADR-0058.",
                style = MaterialTheme.typography.bodySmall,
                color = RrTextoSuave,
            )

            // The reset calls vm.resetLiveErrors() and then sets dtcCleared to false. It leaves
            // the freeze-frame mode and the other local flags unchanged.
            Button(
                onClick = {
                    vm.resetLiveErrors()
                    dtcCleared = false
                },
                colors = ButtonDefaults.buttonColors(containerColor = RrCianoObd, contentColor = RrFundo),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Restaurar estado original") }
        }
    }
}
