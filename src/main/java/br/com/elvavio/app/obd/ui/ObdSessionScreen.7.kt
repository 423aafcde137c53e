/*
 * Renders the O₂ view of a live OBD session: the O2 fields, then a card whose canvas plots two
 * voltage traces from the session's o2History. O2Chart caches a draw lambda keyed on that history.
 * The lambda lays down a grid and then calls drawO2Series once per sensor, picking each pair's
 * first or second value.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.protocol.ObdCategory
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.ui.components.StatusChip
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCianoObdClaro
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie2
import br.com.elvavio.app.ui.theme.RrSuperficie3

@Composable private fun O2View(state: ObdSessionState, wide: Boolean) {
    FieldGrid(state, LiveField.of(ObdCategory.O2), wide)
    Surface(shape = RoundedCornerShape(14.dp), color = RrSuperficie, border = BorderStroke(1.dp, RrSuperficie3)) {
        Column(Modifier.padding(16.dp)) {
            Text("Sondas O₂ · últimos 30 s (0 a 1 V)", color = RrCreme, style = MaterialTheme.typography.titleSmall)
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Each chip uses the same theme color that O2Chart gives its pair value, so Sensor
                // 1 is the first value and Sensor 2 the second.
                StatusChip("Sensor 1", RrCianoObdClaro); StatusChip("Sensor 2", RrAtencao)
            }
            O2Chart(state.o2History, Modifier.fillMaxWidth().height(if (wide) 220.dp else 160.dp))
        }
    }
}

@Composable private fun O2Chart(hist: List<Pair<Double, Double>>, modifier: Modifier) {
    // The lambda is rebuilt only when hist changes, so Canvas reuses it across recompositions with
    // the same history.
    val draw: DrawScope.() -> Unit = remember(hist) {
        {
            // Because y maps 1 V to the top, the three lines at 1/4, 2/4 and 3/4 of the height
            // mark 0.75 V, 0.5 V and 0.25 V.
            repeat(3) { i -> drawLine(RrSuperficie3, Offset(0f, size.height * (i + 1) / 4f), Offset(size.width, size.height * (i + 1) / 4f), strokeWidth = 1f) }
            // The second value is drawn first, so the first sensor's trace lies on top wherever
            // they overlap.
            drawO2Series(hist, 150, { it.second }, RrAtencao)
            drawO2Series(hist, 150, { it.first }, RrCianoObdClaro)
        }
    }
    Canvas(modifier.background(RrSuperficie2, RoundedCornerShape(10.dp)), draw)
}

// Samples are right-aligned in a window of windowSize slots; a null value breaks the line.
private fun DrawScope.drawO2Series(hist: List<Pair<Double, Double>>, windowSize: Int, pick: (Pair<Double, Double>) -> Double?, color: Color) {
    val points = Path(); var open = false
    hist.forEachIndexed { i, sample ->
        val v = pick(sample)
        if (v == null) open = false else {
            // With windowSize 150 and 10 samples, i=9 lands at width*149/149, the right edge, and
            // i=0 at width*140/149. Volts clamp to 0..1 and invert, so 0.45 V sits at 0.55 of the
            // height.
            val px = size.width * (i + windowSize - hist.size) / (windowSize - 1); val py = size.height * (1f - v.toFloat().coerceIn(0f, 1f))
            // open tells whether a segment is in progress, so the first sample after a gap starts
            // a new subpath instead of joining across it.
            if (!open) points.moveTo(px, py) else points.lineTo(px, py); open = true
        }
    }
    drawPath(points, color, style = Stroke(width = 3f))
}
