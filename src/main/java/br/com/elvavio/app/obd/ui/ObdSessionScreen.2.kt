/*
 * Lays out the OBD session screen as one scrolling column. From top to bottom it shows an optional
 * simulation banner, the status bar, the tab row, the content for the selected view, optional
 * simulation controls and a close button. Session state and the current view arrive as Compose
 * State objects and are read on each recomposition. Clearing trouble codes takes two steps: the
 * diagnostic view's clear action only raises showDtcConfirm, the confirm button lowers it and
 * calls clearDtcConfirmed, and the dismiss button only lowers it.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.protocol.ObdCategory
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.obd.session.ObdSessionViewModel
import br.com.elvavio.app.obd.session.ObdSource
import br.com.elvavio.app.obd.session.ObdView
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCreme

/**
 * Must run inside a BoxWithConstraints because it reads maxWidth. For example, at 900.dp the
 * layout is wide and padded 24.dp, while at 600.dp it is narrow and padded 14.dp.
 */
@Composable
private fun BoxWithConstraintsScope.ObdContent(
    model: ObdSessionViewModel,
    state: State<ObdSessionState>,
    view: State<ObdView>,
    showDtcConfirm: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Layout largo a partir de 840.dp de largura disponível.
    val wide = maxWidth >= 840.dp

    // Uma única área rolável para toda a tela: barra de status, abas e conteúdo.
    // Nada fica grudado no topo — todo o conteúdo acompanha a rolagem.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(if (wide) 24.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The banner depends only on the session source, while the simulation controls further
        // down depend on model.simulation being non-null, so either can appear without the other.
        if (state.value.source == ObdSource.SIMULATION) {
            SimulationBanner()
        }
        StatusBar(state.value)
        // Keying remember on the model keeps the same callback instance while the model is
        // unchanged, and builds a new one if a different model is passed.
        Tabs(view.value, remember(model) { { model.selectView(it) } })

        // The when has no else branch, so every ObdView entry needs its own branch here. MOTOR and
        // TEMP share FieldGrid and differ only in the category used to filter the fields.
        when (view.value) {
            ObdView.PANEL -> Panel(state.value, wide)
            ObdView.MOTOR -> FieldGrid(state.value, LiveField.of(ObdCategory.MOTOR), wide)
            ObdView.TEMP -> FieldGrid(state.value, LiveField.of(ObdCategory.TEMP), wide)
            ObdView.O2 -> O2View(state.value, wide)
            ObdView.ELECTRIC -> ElectricView(state.value, wide)
            // The second callback only opens the confirmation; nothing is cleared until the
            // confirm button is pressed.
            ObdView.DIAG -> DiagView(
                state.value,
                remember(model) { { model.readDtc() } },
                remember { { showDtcConfirm.value = true } },
                remember(model) { { model.refreshDtc() } },
            )
        }

        if (model.simulation != null) {
            SimulationControls(model)
        }

        OutlinedButton(
            onClick = onClose,
            modifier = Modifier.testTag("btn_encerrar"),
            border = BorderStroke(1.dp, RrCreme.copy(alpha = 0.6f)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = RrCreme),
        ) { Text("Encerrar") }
    }
}

/**
 * The flag is lowered before clearDtcConfirmed is called, so the confirmation closes on the same
 * click that requests the clear.
 */
@Composable
private fun ClearDtcConfirmButton(model: ObdSessionViewModel, showDtcConfirm: MutableState<Boolean>) {
    TextButton(
        onClick = remember(model) {
            {
                showDtcConfirm.value = false
                model.clearDtcConfirmed()
            }
        },
        modifier = Modifier.testTag("btn_confirmar_apagar"),
    ) { Text("Apagar") }
}

/**
 * Cancelling only lowers the flag and makes no call on the model.
 */
@Composable
private fun ClearDtcDismissButton(showDtcConfirm: MutableState<Boolean>) {
    TextButton(onClick = remember { { showDtcConfirm.value = false } }) { Text("Cancelar") }
}

/**
 * Shows fixed warning text on an RrAtencao fill at 12% alpha, framed by a full-strength RrAtencao
 * border.
 */
@Composable
private fun SimulationBanner() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("sim_banner"),
        shape = RoundedCornerShape(12.dp),
        color = RrAtencao.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, RrAtencao),
    ) {
        Text(
            "MODO TESTE (SIMULAÇÃO) — dados gerados, não do adaptador.",
            style = MaterialTheme.typography.labelSmall,
            color = RrAtencao,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
