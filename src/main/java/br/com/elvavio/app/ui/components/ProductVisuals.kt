/*
 * Maps each RrProduct to an accent colour and a visual for lists and cards. ProductVisual clips
 * and tints a rounded box, then shows a bundled drawable or one of two private Canvas icons drawn
 * in the product's accent. Both icons size every shape from the canvas's smaller side, so they
 * scale with the caller's modifier.
 */
package br.com.elvavio.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.R
import br.com.elvavio.app.core.product.RrProduct
import br.com.elvavio.app.ui.theme.RrAzul
import br.com.elvavio.app.ui.theme.RrSuperficie2
import br.com.elvavio.app.ui.theme.RrCianoObd
import br.com.elvavio.app.ui.theme.RrCompressionRelativo
import br.com.elvavio.app.ui.theme.RrTpms
import br.com.elvavio.app.ui.theme.RrManagerDourado
import kotlin.math.cos
import kotlin.math.sin

/** Cor de destaque de cada produto RR. */
val RrProduct.accent: Color
    get() = when (this) {
        // The when has no else branch, so a new RrProduct constant won't compile until it gets a
        // colour here and a branch in ProductVisual.
        RrProduct.OBD_PRO -> RrCianoObd
        RrProduct.COMPRESSION_PRO -> RrCompressionRelativo
        RrProduct.TPMS -> RrTpms
        RrProduct.MANAGER -> RrManagerDourado
    }

/**
 * Visual do produto para listas e cards.
 *
 * OBD PRO e MANAGER usam imagens de res/drawable; Compression PRO e TPMS
 * usam ícones desenhados em Canvas na cor de destaque do produto.
 */
@Composable
fun ProductVisual(product: RrProduct, modifier: Modifier = Modifier) {
    // Clip comes before background, so the fill is cut to the 14 dp corners; only MANAGER sits on
    // RrAzul.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (product == RrProduct.MANAGER) RrAzul else RrSuperficie2),
        contentAlignment = Alignment.Center,
    ) {
        when (product) {
            RrProduct.OBD_PRO -> Image(
                painter = painterResource(R.drawable.rr_obd_pro_aparelho),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(6.dp),
                contentScale = ContentScale.Fit,
            )
            RrProduct.COMPRESSION_PRO -> GaugeIcon(
                color = product.accent,
                modifier = Modifier.fillMaxSize().padding(14.dp),
            )
            RrProduct.TPMS -> TireIcon(
                color = product.accent,
                modifier = Modifier.fillMaxSize().padding(14.dp),
            )
            RrProduct.MANAGER -> Image(
                painter = painterResource(R.drawable.rr_logo_manager),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** Ícone do Compression PRO: manômetro vetorial. */
@Composable
private fun GaugeIcon(color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val r = size.minDimension
        val sw = r * 0.08f
        // The arc box is centred on the canvas and inset by one stroke width, since the stroke
        // straddles the path: with r = 100 on a square canvas, sw = 8 and the box is 84 by 84 at
        // (8, 8).
        val offset = Offset((size.width - r) / 2f + sw, (size.height - r) / 2f + sw)
        val arcSize = Size(r - sw * 2, r - sw * 2)
        // Arco do anel do manômetro: trilho translúcido e parte preenchida.
        drawArc(
            color = color.copy(alpha = 0.25f),
            startAngle = 135f, sweepAngle = 270f, useCenter = false,
            topLeft = offset, size = arcSize, style = Stroke(width = sw, cap = StrokeCap.Round),
        )
        // Angles run clockwise from three o'clock: the track spans 135° to 405°, and the filled
        // part stops at 325°, up and to the right.
        drawArc(
            color = color,
            startAngle = 135f, sweepAngle = 190f, useCenter = false,
            topLeft = offset, size = arcSize, style = Stroke(width = sw, cap = StrokeCap.Round),
        )
        // Agulha apontando para o fim do arco preenchido.
        // 325° matches the end of the filled arc, and the centred box makes the canvas center the
        // arc's center; for the 84-wide arc the needle is 30.24 long, tip about (24.8, -17.4) from
        // center.
        val angle = Math.toRadians(325.0)
        val len = (arcSize.width / 2f) * 0.72f
        val tip = Offset(
            center.x + (len * cos(angle)).toFloat(),
            center.y + (len * sin(angle)).toFloat(),
        )
        drawLine(color = color, start = center, end = tip, strokeWidth = sw * 0.8f, cap = StrokeCap.Round)
        // Drawn after the line so the hub covers the needle's base.
        drawCircle(color = color, radius = sw * 0.9f, center = center)
    }
}

/** Ícone do TPMS: silhueta de pneu com centro e ondas de sinal. */
@Composable
private fun TireIcon(color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val r = size.minDimension
        val sw = r * 0.07f
        // The tire shifts left 8% and down 6% of r to leave room for the waves; with r = 100 on a
        // square canvas, center is (42, 56) and tireR is 36.
        val cx = size.width / 2f - r * 0.08f
        val cy = size.height / 2f + r * 0.06f
        val center = Offset(cx, cy)
        val tireR = r * 0.36f
        // Pneu.
        drawCircle(color = color, radius = tireR, center = center, style = Stroke(width = sw * 1.6f))
        // Recorte do aro e do miolo.
        drawCircle(color = color.copy(alpha = 0.45f), radius = tireR * 0.52f, center = center, style = Stroke(width = sw))
        drawCircle(color = color, radius = sw * 0.8f, center = center)
        // Ondas de transmissão (sinal do sensor).
        val sx = center.x + tireR * 0.95f
        // The waves radiate from a point up and right of the tire's center, about (76.2, 21.8) for
        // r = 100.
        val sy = center.y - tireR * 0.95f
        for (i in 1..2) {
            // Radii grow by 11% of r (11, then 22); subtracting the radius keeps every arc on the
            // same center, each spanning -80° to -10°.
            val wr = r * 0.11f * i
            val wo = Offset(sx - wr, sy - wr)
            drawArc(
                color = color,
                startAngle = -80f, sweepAngle = 70f, useCenter = false,
                topLeft = wo, size = Size(wr * 2, wr * 2),
                style = Stroke(width = sw * 0.8f, cap = StrokeCap.Round),
            )
        }
    }
}
