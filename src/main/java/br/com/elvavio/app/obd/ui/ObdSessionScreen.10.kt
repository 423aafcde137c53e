/*
 * Renders the virtual bench controls for a simulated OBD session: a titled column whose flow row
 * holds three toggle buttons for ignition, engine and scanner response. The caller owns the three
 * MutableState flags and passes them in. Each click first flips its flag and then calls
 * model.simulate with a SimInput built from the new value, so the view model receives the same
 * state the label shows after recomposition. The engine button depends on the ignition flag, and
 * switching ignition off also clears the engine flag.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.obd.session.ObdSessionViewModel
import br.com.elvavio.app.obd.sim.SimInput
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrSuperficie3

// Section: Controles da simulação (só na bancada virtual)

private fun isIgnitionOn(state: MutableState<Boolean>) = state.value

/**
 * These accessors only read or write the given state's value. Writing it causes recomposition of
 * the code that reads it, which is how the button labels below change.
 */
private fun setIgnitionOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isEngineOn(state: MutableState<Boolean>) = state.value

private fun setEngineOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isScannerResponding(state: MutableState<Boolean>) = state.value

private fun setScannerResponding(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun simulationControlsContent(
    model: ObdSessionViewModel,
    ignitionOn: MutableState<Boolean>,
    engineOn: MutableState<Boolean>,
    scannerResponding: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Bancada virtual (só na simulação)",
            style = MaterialTheme.typography.titleSmall,
            color = RrAtencao
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Declared as a FlowRowScope extension so that this FlowRow lays out and wraps the
            // buttons directly.
            simulationControlsRow(model, ignitionOn, engineOn, scannerResponding)
        }
    }
}

@Composable
private fun FlowRowScope.simulationControlsRow(
    model: ObdSessionViewModel,
    ignitionOn: MutableState<Boolean>,
    engineOn: MutableState<Boolean>,
    scannerResponding: MutableState<Boolean>,
) {
    // The label names the action the click will take, not the current state: with ignition off it
    // reads "Ligar ignição".
    val ignitionLabel = if (isIgnitionOn(ignitionOn)) "Desligar ignição" else "Ligar ignição"
    // Switching ignition off sends only SimInput.Ignition(false). The engine flag is cleared
    // locally, so when ignition comes back on the engine button starts from "Ligar motor".
    SimButton(
        ignitionLabel,
        "sim_ignicao",
        onClick = {
            setIgnitionOn(ignitionOn, !isIgnitionOn(ignitionOn))
            if (!isIgnitionOn(ignitionOn)) {
                // Ignição desliga: motor desliga junto.
                setEngineOn(engineOn, false)
            }
            model.simulate(SimInput.Ignition(isIgnitionOn(ignitionOn)))
        }
    )
    val engineLabel = if (isEngineOn(engineOn)) "Desligar motor" else "Ligar motor"
    // The button is disabled while ignition is off, so the engine can be toggled only while
    // ignition is on.
    SimButton(
        engineLabel, "sim_motor",
        enabled = isIgnitionOn(ignitionOn),
        onClick = {
            setEngineOn(engineOn, !isEngineOn(engineOn))
            model.simulate(SimInput.Engine(isEngineOn(engineOn)))
        }
    )
    // While the scanner responds (true), the button offers to cut it off, and a click sends
    // ScannerResponding(false).
    val scannerLabel = if (isScannerResponding(scannerResponding)) "Simular scanner sem resposta"
    else "Scanner volta a responder"
    SimButton(
        scannerLabel,
        "sim_scanner",
        onClick = {
            setScannerResponding(scannerResponding, !isScannerResponding(scannerResponding))
            model.simulate(SimInput.ScannerResponding(isScannerResponding(scannerResponding)))
        }
    )
}

@Composable
private fun SimButton(label: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The testTag lets UI tests find each button. The border changes from RrAtencao to
    // RrSuperficie3 when the button is disabled, so the engine button visibly greys out.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = RrCreme
        ),
        border = BorderStroke(1.dp, if (enabled) RrAtencao else RrSuperficie3)
    ) {
        Text(label)
    }
}
