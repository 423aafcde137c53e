/*
 * Builds the parts of the OBD session screen: a row of tabs for the ObdView entries and a card
 * showing one LiveField reading. The selected tab is not stored here, so the caller passes it in
 * and updates it through onSelect. The card reads the field's quality, value and explanation from
 * ObdSessionState. Quality sets the border color, and the value is formatted with a pt-BR decimal
 * comma.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.obd.session.ObdView
import br.com.elvavio.app.obd.session.ReadingQuality
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCianoObd
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrFundo
import br.com.elvavio.app.ui.theme.rrHeroiTexto
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie3
import java.util.Locale

/**
 * Draws one Surface per ObdView, and a tap calls onSelect with that view. The selected tab gets
 * the RrCianoObd fill and border, with RrFundo text for contrast.
 */
@Composable
private fun Tabs(selected: ObdView, onSelect: (ObdView) -> Unit) {
    // The horizontal scroll lets the tabs stay on one line even when they do not fit the screen
    // width.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tabs appear in the order the ObdView enum declares its entries.
        for (view in ObdView.entries) {
            val isOn = view == selected
            // The tag "tab_" plus the enum name gives each tab a stable handle for UI tests, so
            // renaming an entry also changes its tag.
            Surface(
                onClick = { onSelect(view) },
                modifier = Modifier.testTag("tab_${view.name}"),
                shape = RoundedCornerShape(10.dp),
                color = if (isOn) RrCianoObd else RrSuperficie,
                border = BorderStroke(1.dp, if (isOn) RrCianoObd else RrSuperficie3),
            ) {
                Text(
                    view.label,
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = if (isOn) RrFundo else RrCreme,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

// --- formatação -------------------------------------------------------------

private fun format(v: Double?, dec: Int): String =
    if (v == null) "--" else String.format(Locale.forLanguageTag("pt-BR"), "%.${dec}f", v)

/**
 * LIVE returns null, meaning no note is needed. Every other quality returns a short pt-BR note
 * saying the reading is stale or missing.
 */
private fun qualityText(q: ReadingQuality): String? = when (q) {
    ReadingQuality.LIVE -> null
    ReadingQuality.PAUSED -> "Última leitura · categoria não está sendo lida"
    ReadingQuality.SCANNER_SILENT -> "Última leitura · scanner sem resposta"
    ReadingQuality.VEHICLE_OFFLINE -> "Última leitura · sem comunicação com o veículo"
    ReadingQuality.NO_DATA -> "Sem dado: não lido ou não suportado pelo veículo"
}

/**
 * Shows one field's label, formatted value and unit. When big is true it uses larger typography
 * and allows two label lines instead of one.
 */
@Composable
private fun ValueCard(
    state: ObdSessionState,
    field: LiveField,
    big: Boolean,
    modifier: Modifier = Modifier,
    label: String = field.label,
) {
    val quality = state.quality(field)
    // Screens narrower than 600 dp skip the explanation line to save space.
    val narrow = LocalConfiguration.current.screenWidthDp < 600
    // The border stays plain only for LIVE readings. Any other quality switches it to RrAtencao at
    // 35% alpha, while the last value stays on screen.
    Surface(
        modifier = modifier.testTag("valor_${field.key}"),
        shape = RoundedCornerShape(14.dp),
        color = RrSuperficie,
        border = BorderStroke(
            1.dp,
            if (quality == ReadingQuality.LIVE) RrSuperficie3 else RrAtencao.copy(alpha = 0.35f),
        ),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                label,
                color = RrAtencao,
                style = if (big) MaterialTheme.typography.labelMedium
                        else MaterialTheme.typography.labelSmall,
                maxLines = if (big) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.Bottom) {
                // format uses field.decimais decimal places. For example, 12.5 with one decimal
                // becomes "12,5", and a null value shows as "--".
                Text(
                    format(state.valor(field), field.decimais),
                    color = RrCreme,
                    style = if (big) MaterialTheme.typography.headlineLarge
                            else MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    field.unidade,
                    color = rrHeroiTexto,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The explanation is drawn only on wide screens and only when the state returns a
            // non-null reason. It is tagged "motivo_" plus the field key.
            if (!narrow) state.explicacao(field)?.let { motivo ->
                Text(
                    motivo,
                    color = rrHeroiTexto,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("motivo_${field.key}"),
                )
            }
        }
    }
}
