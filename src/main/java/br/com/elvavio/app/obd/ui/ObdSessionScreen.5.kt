/*
 * Renders one live OBD reading as card content: a label, the number with its unit, and an optional
 * warning line. The number comes from the session state's value map for the given field, formatted
 * with that field's decimal count. The reading quality controls both how faded the number looks
 * and whether a warning appears.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.obd.session.ReadingQuality
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCianoObdClaro
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrTextoSuave
import br.com.elvavio.app.ui.theme.ShareTechMono

/**
 * Conteúdo do cartão de valor: rótulo, valor numérico com unidade (esmaecido quando a leitura
 * não está ao vivo) e, se houver, o aviso de qualidade da leitura.
 */
@Composable
private fun ValueCardContent(
    flexible: Boolean,
    large: Boolean,
    label: String,
    quality: ReadingQuality,
    state: ObdSessionState,
    field: LiveField
) {
    // Minimum height is 0dp when flexible, else 150dp when large, else 96dp; flexible takes
    // priority even if large is also true.
    Column(
        Modifier
            .padding(16.dp)
            .heightIn(min = if (flexible) 0.dp else if (large) 150.dp else 96.dp)
    ) {
        Text(label, color = RrTextoSuave, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.weight(1f, fill = false))
        // Any quality other than LIVE draws the number and unit at 45% opacity; the label and
        // warning stay fully opaque.
        Row(
            Modifier.alpha(if (quality != ReadingQuality.LIVE) 0.45f else 1f),
            verticalAlignment = Alignment.Bottom
        ) {
            // The test tag joins "num_" with the field key, so each field's number can be found
            // separately in UI tests.
            Text(
                format(state.values[field], field.decimals),
                Modifier.testTag("num_" + field.key),
                color = RrCreme,
                fontSize = if (large) 54.sp else 34.sp,
                fontFamily = ShareTechMono
            )
            Text(
                field.unit,
                Modifier.padding(start = 6.dp, bottom = 8.dp),
                color = RrCianoObdClaro,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The warning line appears only when qualityText gives a non-null string for this quality.
        qualityText(quality)?.let {
            Text(it, color = RrAtencao, style = MaterialTheme.typography.bodySmall)
        }
    }
}
