/*
 * Maps each IntegrationStage to a palette color and draws a pill-shaped chip from a single color:
 * a 50% alpha border, a 12% alpha fill, and a solid dot and label, so one color keeps every part
 * in step.
 */
package br.com.elvavio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import br.com.elvavio.app.core.product.IntegrationStage
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCianoObdClaro
import br.com.elvavio.app.ui.theme.RrTextoSuave

/** Cor exibida no chip de status para o [IntegrationStage]. */
val IntegrationStage.color: Color
    get() = when (this) {
        // The when has no else branch, so it compiles only while these cases cover every
        // IntegrationStage; a new stage needs a color here.
        IntegrationStage.IN_INTEGRATION -> RrCianoObdClaro
        IntegrationStage.PROTOTYPE -> RrAtencao
        IntegrationStage.ONLINE -> RrTextoSuave
    }

/** Chip pill de status (bolinha + legenda), tonalizado pela própria cor. */
@Composable
fun StatusChip(text: String, color: Color, modifier: Modifier = Modifier) {
    // 50 is a percent of the shorter side, so the ends stay fully round at any height; border and
    // background share this shape.
    val shape = RoundedCornerShape(50)
    // Padding comes after background, so the tinted fill also covers the padded area around the
    // dot and text.
    Row(
        modifier = modifier
            .border(1.dp, color.copy(alpha = 0.5f), shape)
            .background(color.copy(alpha = 0.12f), shape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(7.dp).background(color, CircleShape))
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}
