/*
 * Builds a status bar from an ObdSessionState. A chip for the scanner link is always shown. A
 * vehicle chip appears only while the link is CONNECTED, and a data chip appears only when the
 * vehicle is also connected and hasData is set. Below the row come the link detail, shown only
 * when not connected, and any busy text.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.obd.session.LinkState
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.ui.components.StatusChip
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCianoObdClaro
import br.com.elvavio.app.ui.theme.RrErro
import br.com.elvavio.app.ui.theme.RrSucesso
import br.com.elvavio.app.ui.theme.RrTextoSuave

@Composable
private fun StatusBar(state: ObdSessionState) {
    // The when lists every LinkState value, so a new state has to get a label and colour here.
    val (scannerLabel, scannerColor) = when (state.link) {
        LinkState.CONNECTING -> "Scanner: conectando…" to RrTextoSuave
        // Firmware is appended only when it is non-null. For example, firmware "v1.5" gives
        // "Scanner conectado · v1.5".
        LinkState.CONNECTED -> "Scanner conectado" + (state.firmware?.let { " · $it" }.orEmpty()) to RrSucesso
        LinkState.NO_RESPONSE -> "Scanner sem resposta" to RrErro
        LinkState.INCOMPATIBLE -> "Protocolo incompatível" to RrErro
        LinkState.CLOSED -> "Sessão encerrada" to RrTextoSuave
        LinkState.FAILED -> "Sem conexão com o scanner" to RrErro
    }
    val vehicleChip: Pair<String, Color>? =
        if (state.link == LinkState.CONNECTED) {
            // Branches are tried in order, so a CAN failure outranks a connected vehicle.
            // Comparing with true or false lets null values fall through to the waiting label.
            when {
                state.canChipOk == false -> "Falha no módulo CAN do scanner" to RrErro
                state.vehicleConnected == true -> {
                    // Three ECUs add " · 3 módulo(s)", and an empty list adds nothing.
                    val ecus = if (state.ecus.isEmpty()) "" else " · ${state.ecus.size} módulo(s)"
                    ("Veículo conectado" + (state.vehicleProtocol?.let { " · $it" }.orEmpty()) + ecus) to RrSucesso
                }
                state.vehicleConnected == false -> "Sem comunicação com o veículo: ligue a ignição" to RrAtencao
                else -> "Veículo: aguardando o scanner" to RrTextoSuave
            }
        } else {
            null
        }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The test tag wraps the chip in a Box so that tests can find it by tag.
        Box(Modifier.testTag("chip_scanner")) {
            StatusChip(scannerLabel, scannerColor)
        }
        vehicleChip?.let { (label, color) ->
            Box(Modifier.testTag("chip_veiculo")) {
                StatusChip(label, color)
            }
        }
        // A null vehicleConnected hides this chip, just as false does.
        if (state.link == LinkState.CONNECTED && state.vehicleConnected == true && state.hasData) {
            StatusChip("Recebendo dados", RrCianoObdClaro)
        }
    }
    // A link detail that is still set is suppressed while connected.
    state.linkDetail?.takeIf { state.link != LinkState.CONNECTED }?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = RrTextoSuave)
    }
    // Texto da operação em curso, quando houver.
    state.busy?.let {
        Text(
            text = it,
            style = MaterialTheme.typography.bodyMedium,
            color = RrCianoObdClaro,
            modifier = Modifier.testTag("busy"),
        )
    }
}
