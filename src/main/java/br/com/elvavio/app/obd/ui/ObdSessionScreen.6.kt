/*
 * Renders live OBD values as grids of equal-width cards. Panel, FieldGrid and ElectricView turn
 * fields into ValueCard lambdas that wait for a Modifier, and Grid supplies the weight and height
 * modifiers once each card's row is known.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.ui.theme.RrTextoSuave

@Composable
private fun Panel(state: ObdSessionState, wide: Boolean) {
    // Destaques para um olhar de dashboard: giro, velocidade, temperatura e tensão.
    val destaques = listOf(
        LiveField.RPM to "Rotação",
        LiveField.SPEED to "Velocidade",
        LiveField.COOLANT to "Temperatura do motor",
        LiveField.BATTERY to "Tensão (lida pela ECU)",
    )
    // Each lambda passes true and its label straight to ValueCard, deferring the card until Grid
    // calls it with a modifier.
    val items = destaques.map { (field, rotulo) ->
        @Composable { modifier: Modifier -> ValueCard(state, field, true, modifier, rotulo) }
    }
    // In wide mode the four highlights share one row; otherwise they form two rows of two.
    Grid(items = items, columns = if (wide) 4 else 2)
}

@Composable
private fun FieldGrid(state: ObdSessionState, campos: List<LiveField>, wide: Boolean) {
    val items = campos.map { field ->
        @Composable { modifier: Modifier -> ValueCard(state, field, false, modifier) }
    }
    // Example: five fields in narrow mode give rows of 2, 2 and 1, and the last row gets one
    // spacer.
    Grid(items = items, columns = if (wide) 3 else 2)
}

@Composable
private fun ElectricView(state: ObdSessionState, wide: Boolean) {
    // With one item, the card fills half the width in narrow mode or a third in wide mode, because
    // spacers take the remaining columns.
    FieldGrid(state, listOf(LiveField.CONTROL_VOLTAGE), wide)
    Text(
        "Valor informado pela ECU (PID 42). Pode ser diferente da tensão medida direto nos bornes da bateria.",
        style = MaterialTheme.typography.bodySmall,
        color = RrTextoSuave,
    )
}

@Composable
private fun Grid(items: List<@Composable (Modifier) -> Unit>, columns: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked keeps the order, and only the last row can be short. Empty items draw no rows,
        // and columns must be positive or chunked throws.
        items.chunked(columns).forEach { linha ->
            // Altura igual entre as células da mesma linha: o peso
            // distribui a largura e IntrinsicSize.Min expande cada
            // card até a altura do mais alto da linha.
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight comes from RowScope, so the modifier can only be built here.
                // fillMaxHeight then takes the row's intrinsic height.
                linha.forEach { item -> item(Modifier.weight(1f).fillMaxHeight()) }
                // Completa a linha incompleta com células invisíveis para que as existentes não se alarguem.
                repeat(columns - linha.size) {
                    // Spacers take only a width share and add no height.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
