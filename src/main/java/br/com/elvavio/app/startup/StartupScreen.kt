/*
 * Shows a startup sequence: a logo fades in over 700 ms, then a three-step checklist is revealed
 * one step every 450 ms, and after a final 500 ms pause onFinished is called. One coroutine
 * started by LaunchedEffect drives two pieces of remembered state, logoAlpha and etapaAtual. The
 * layout reads that state to set the logo's opacity, to choose which rows are visible and to
 * decide which rows show a check. StepRow draws one row from a StartupStep and a done flag.
 */
package br.com.elvavio.app.startup

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.BuildConfig
import br.com.elvavio.app.R
import br.com.elvavio.app.core.product.RrProduct
import br.com.elvavio.app.ui.theme.RrAzul
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrSucesso
import br.com.elvavio.app.ui.theme.RrTextoSuave
import br.com.elvavio.app.ui.theme.ShareTechMono
import kotlinx.coroutines.delay

/**
 * Tela de inicialização: mostra a logo e um checklist de etapas e,
 * ao terminar, chama [onFinished].
 */
@Composable
fun StartupScreen(onFinished: () -> Unit) {
    // remember builds the step list once per composition. trim drops the leading or trailing space
    // left when either Build field is empty.
    val etapas = remember {
        listOf(
            StartupStep("Verificando aparelho", "${Build.MANUFACTURER} ${Build.MODEL}".trim()),
            StartupStep("Verificando licença", "não exigida"),
            StartupStep("Preparando módulos", "${RrProduct.entries.size} módulos")
        )
    }

    // Counts finished steps, from 0 up to etapas.size; row i counts as done once this value is
    // greater than i.
    val etapaAtual = remember { mutableIntStateOf(0) }
    val logoAlpha = remember { Animatable(0f) }

    // The Unit key runs the sequence once while the screen stays composed. If the screen leaves
    // composition first, the coroutine is cancelled and onFinished is never called. With three
    // steps, onFinished fires after 700 + 3 × 450 + 500 = 2550 ms.
    LaunchedEffect(Unit) {
        logoAlpha.animateTo(1f, tween(700))
        etapas.indices.forEach { i ->
            delay(450)
            // Setting i + 1 marks step i done and, through the visibility rule below, reveals row
            // i + 1 in the same update.
            etapaAtual.intValue = i + 1
        }
        delay(500)
        onFinished()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(RrAzul)
            .safeDrawingPadding()
            .testTag("startup"),
        contentAlignment = Alignment.Center
    ) {
        // Responsivo: abaixo de 600dp a logo ocupa 75% da largura,
        // acima disso fica fixa em 420dp.
        val logoLarguraMax: Dp = if (maxWidth < 600.dp) maxWidth * 0.75f else 420.dp

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Reading logoAlpha.value here makes the image recompose on every animation frame.
            Image(
                painter = painterResource(R.drawable.rr_logo_automotive),
                contentDescription = "RR Automotive",
                modifier = Modifier
                    .width(logoLarguraMax)
                    .alpha(logoAlpha.value)
            )

            Spacer(Modifier.height(36.dp))

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Row i appears once etapaAtual reaches i, so at most one spinner is visible at a
                // time. For example, with etapaAtual = 1, rows 0 and 1 are shown, row 0 is checked
                // and row 1 spins.
                etapas.forEachIndexed { index, etapa ->
                    AnimatedVisibility(
                        visible = etapaAtual.intValue >= index || index == 0,
                        enter = fadeIn()
                    ) {
                        StepRow(
                            etapa = etapa,
                            concluida = etapaAtual.intValue > index
                        )
                    }
                }
            }
        }

        // This text is a child of the outer box, not the column, so it sits at the bottom without
        // moving the centred content.
        Text(
            text = "v${BuildConfig.VERSION_NAME}",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
            color = RrTextoSuave,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = ShareTechMono)
        )
    }
}

/**
 * The fixed widths (185 + 22 + 12 + 165 = 384 dp) keep the label, status and result columns lined
 * up across rows.
 */
@Composable
private fun StepRow(etapa: StartupStep, concluida: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = etapa.label,
            modifier = Modifier.width(185.dp),
            color = RrCreme,
            style = MaterialTheme.typography.bodyLarge
        )
        // The fixed 22 dp slot means swapping the 18 dp spinner for the check icon never moves the
        // result text.
        Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            if (concluida) {
                Icon(Icons.Filled.CheckCircle, contentDescription = "concluído", tint = RrSucesso)
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = RrCreme,
                    strokeWidth = 2.dp
                )
            }
        }
        // While a step is pending, an empty string keeps the row's width, and maxLines = 1 stops a
        // long device name from wrapping.
        Text(
            text = if (concluida) etapa.result else "",
            modifier = Modifier.padding(start = 12.dp).width(165.dp),
            color = RrTextoSuave,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = ShareTechMono),
            maxLines = 1
        )
    }
}
