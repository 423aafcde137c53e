/*
 * Draws the OBD diagnostic panel from one ObdSessionState snapshot: a status card, a row of
 * actions, an optional hint and, once results exist, the fault code list. A single flag, canDtc,
 * is worked out first and passed into the action row so that reading and clearing are gated by the
 * same rule. Clicks only go out through the three callbacks and nothing is changed here, so every
 * update arrives as a new state.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.elvavio.app.obd.protocol.DtcKind
import br.com.elvavio.app.obd.session.LinkState
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.ui.components.StatusChip
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrErro
import br.com.elvavio.app.ui.theme.RrSucesso
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave
import br.com.elvavio.app.ui.theme.ShareTechMono

/**
 * Emits its blocks one after another with no container of its own, so the caller's layout decides
 * how they stack.
 */
@Composable
private fun DiagView(
    state: ObdSessionState,
    onRead: () -> Unit,
    onClear: () -> Unit,
    onReconnect: () -> Unit,
) {
    // Ler/limpar exigem scanner conectado, veículo comunicando e nenhuma operação em andamento.
    val canDtc = state.link == LinkState.CONNECTED &&
        state.vehicleConnected == true &&
        state.busy == null

    Surface(
        shape = RoundedCornerShape(14.dp),
        color = RrSuperficie,
        border = BorderStroke(1.dp, RrSuperficie3),
    ) {
        // The card's contents come from DiagViewSurfaceContent, which gets the whole state.
        Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            DiagViewSurfaceContent(state)
        }
    }

    // FlowRow wraps the actions onto new lines when the width runs out, and passing its scope as
    // this lets the helper place items inside it.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DiagViewFlowContent(onRead, canDtc, onClear, state, onReconnect, this)
    }

    // The hint is skipped while an operation runs. For example, with link CONNECTED,
    // vehicleConnected null and busy null, canDtc is false and the hint shows, but with busy set
    // it stays hidden.
    if (!canDtc && state.busy == null) {
        Text(
            "Ler e apagar ficam disponíveis com o scanner conectado e comunicando com o veículo.",
            style = MaterialTheme.typography.bodySmall,
            color = RrTextoSuave,
        )
    }

    // Copying the property to a local lets the null check smart-cast it for the block below.
    val dtc = state.dtc
    if (dtc != null) {
        Surface(
            modifier = Modifier.testTag("dtc_lista"),
            shape = RoundedCornerShape(14.dp),
            color = RrSuperficie,
            border = BorderStroke(1.dp, RrSuperficie3),
        ) {
            Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Códigos de falha", style = MaterialTheme.typography.titleMedium, color = RrCreme)
                // O estado da luz de injeção só aparece quando é conhecido.
                if (dtc.milKnown) {
                    StatusChip(
                        text = if (dtc.mil) "Luz de injeção ACESA" else "Luz de injeção apagada",
                        color = if (dtc.mil) RrErro else RrSucesso,
                    )
                }
                // A blank message adds no empty text line.
                if (dtc.message.isNotBlank()) {
                    Text(dtc.message, style = MaterialTheme.typography.bodyMedium, color = RrTextoSuave)
                }
                // One row per item, in list order. An empty list leaves just the header, chip and
                // message.
                dtc.items.forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The fixed 110dp width lines the codes up in one column, so the chips
                        // start at the same place.
                        Text(
                            d.code, modifier = Modifier.width(110.dp),
                            fontFamily = ShareTechMono, fontSize = 26.sp,
                            color = RrCreme,
                        )
                        // Falha confirmada em vermelho; as demais em âmbar.
                        StatusChip(
                            text = d.kind.label,
                            color = if (d.kind == DtcKind.CONFIRMED) RrErro else RrAtencao,
                        )
                        // The ECU text is indented 12dp from the chip.
                        Text(
                            d.ecu, modifier = Modifier.padding(start = 12.dp),
                            style = MaterialTheme.typography.bodyMedium, color = RrTextoSuave,
                        )
                    }
                }
            }
        }
    }
}
