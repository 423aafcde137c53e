/*
 * Draws the two tappable option cards of the equipment entry screen, stacked in the caller's
 * column: one to connect and one to open the simulation. EquipmentEntryActions only chooses the
 * texts, accent colours and test tags, and hands each click handler straight to Option. Option
 * renders each one as a full-width rounded, bordered card. Because EquipmentEntryActions is a
 * ColumnScope extension, it can only be called inside a Column.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave

@Composable
fun ColumnScope.EquipmentEntryActions(
    connectTitle: String,
    connectText: String,
    simulationText: String,
    accent: Color,
    onConnect: () -> Unit,
    onSimulation: () -> Unit
) {
    // The tag strings let UI tests find each card, and the connect card takes the caller's accent
    // colour.
    Option(connectTitle, connectText, true, accent, "btn_conectar", onConnect)
    // The simulation card has a fixed title and always uses RrAtencao, whatever accent the caller
    // passes.
    Option("Abrir simulação", simulationText, true, RrAtencao, "btn_simulacao", onSimulation)
}

@Composable
private fun Option(
    title: String,
    text: String,
    enabled: Boolean,
    accent: Color,
    tag: String,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    // Clicks reach onClick only while enabled is true, and the title colour follows the same flag.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        enabled = enabled,
        shape = shape,
        color = RrSuperficie,
        // Disabled options get a neutral border instead of the accent colour
        border = BorderStroke(1.dp, if (enabled) accent else RrSuperficie3)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                color = if (enabled) RrCreme else RrTextoSuave,
                style = MaterialTheme.typography.titleMedium
            )
            Text(text, color = RrTextoSuave, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
