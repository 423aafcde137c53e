/*
 * Draws the app's home screen: a top bar, the RR logo, a grid with one card per RrProduct and a
 * line that says whether this is a kit install. HomeScreen picks a phone or tablet layout from the
 * width it is given and passes that choice down to ProductGrid and ProductButton. Tapping a card,
 * the wifi icon or the info and settings icons only calls the callbacks the caller passed in; this
 * file does no navigation of its own. The one local state is the tap counter in ScannerTopBar,
 * which opens maintenance after seven quick taps on the version text. The screen also reports to
 * KitUpdater when it enters and leaves the composition.
 */
package br.com.elvavio.app.home

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.elvavio.app.BuildConfig
import br.com.elvavio.app.R
import br.com.elvavio.app.core.product.RrProduct
import br.com.elvavio.app.kit.KitMode
import br.com.elvavio.app.kit.update.KitUpdater
import br.com.elvavio.app.ui.components.ProductVisual
import br.com.elvavio.app.ui.components.StatusChip
import br.com.elvavio.app.ui.components.accent
import br.com.elvavio.app.ui.components.color
import br.com.elvavio.app.ui.theme.RrTheme
import br.com.elvavio.app.ui.theme.BebasNeue
import br.com.elvavio.app.ui.theme.RrAzul
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrFundo
import br.com.elvavio.app.ui.theme.RrSuperficie2
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave
import br.com.elvavio.app.ui.theme.ShareTechMono

@Composable
fun HomeScreen(
    onOpenProduct: (RrProduct) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenWifi: () -> Unit,
    onOpenMaintenance: () -> Unit = {},
) {
    val inPreview = LocalInspectionMode.current
    val context = LocalContext.current
    // Computed once, when the screen first joins the composition. In a preview the check
    // short-circuits, so KitMode is never called there and the footer always reads as a common
    // install.
    val isKit = remember { !inPreview && KitMode.isKit(context) }
    // Keyed on Unit, so this runs once when HomeScreen enters the composition. onDispose clears
    // the flag when it leaves, so KitUpdater sees true only while the home screen is showing.
    DisposableEffect(Unit) {
        KitUpdater.atHome = true
        onDispose { KitUpdater.atHome = false }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RrAzul)
            .testTag("home"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        ScannerTopBar(onOpenWifi, onOpenSettings, onOpenMaintenance)

        // BoxWithConstraints takes the space left under the top bar and above the navigation bar,
        // so maxWidth and maxHeight below describe the area the content really gets.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .navigationBarsPadding(),
        ) box@{
            // 600dp is the line between the phone and tablet layouts. It sets the logo size, the
            // padding, the number of grid columns and compact mode.
            val isPhone = maxWidth < 600.dp
            val logoWidth = if (isPhone) {
                // Example: a 360dp wide phone gives a logo 223.2dp wide.
                maxWidth * 0.62f
            } else {
                // Tablet: largura derivada da altura disponível, limitada a 340dp.
                val logoHeight = maxHeight * 0.42f
                // Example: 600dp of height gives a logo height of 252dp and a width of 325.08dp,
                // which is under the cap. From about 627dp of height upward the 340dp cap wins.
                minOf(340.dp, logoHeight * 1.29f)
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // heightIn(min = maxHeight) makes this column at least as tall as the visible
                // area, so SpaceEvenly can spread the logo, grid and footer over the screen. When
                // the content is taller than the screen, the outer verticalScroll takes over.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = this@box.maxHeight)
                        .padding(horizontal = if (isPhone) 16.dp else 32.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.SpaceEvenly,
                ) {
                    Image(
                        painter = painterResource(R.drawable.rr_logo_automotive),
                        contentDescription = "RR Automotive",
                        modifier = Modifier.width(logoWidth),
                    )

                    Spacer(Modifier.height(16.dp))

                    // Phones get one compact column and tablets get two normal columns. The 1040dp
                    // cap keeps the cards from stretching on very wide screens.
                    ProductGrid(
                        columns = if (isPhone) 1 else 2,
                        onOpenProduct = onOpenProduct,
                        modifier = Modifier.widthIn(max = 1040.dp),
                        compact = isPhone,
                    )

                    Spacer(Modifier.height(12.dp))

                    Text(
                        text = if (isKit) "Kit profissional RR" else "Instalação comum",
                        style = MaterialTheme.typography.bodySmall,
                        color = RrTextoSuave,
                    )
                }
            }
        }
    }
}

/** Barra do topo com logo, versão e modelo do aparelho; ações globais à direita. */
@Composable
private fun ScannerTopBar(
    onOpenWifi: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenMaintenance: () -> Unit,
) {
    // Both values are remembered, so the tap series survives recompositions but starts over when
    // the top bar leaves the composition.
    var versionTapCount by remember { mutableIntStateOf(0) }
    var versionTapLastAt by remember { mutableLongStateOf(0L) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(RrFundo)
            .statusBarsPadding()
            .height(52.dp)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.rr_logo_curto),
            contentDescription = null,
            modifier = Modifier
                .height(28.dp)
                .clip(RoundedCornerShape(5.dp)),
        )
        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
        ) {
            // Sete toques na versão em até 4 s abrem a manutenção.
            Text(
                text = "v${BuildConfig.VERSION_NAME}",
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = ShareTechMono),
                color = RrCreme,
                modifier = Modifier.testTag("versao").clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    // This uses wall-clock time, so a change to the device clock while a series is
                    // running can shorten or extend its window.
                    val now = System.currentTimeMillis()
                    // versionTapLastAt is only updated here, so the 4 s window is measured from
                    // the first tap of a series, not from the last one. Example: the first tap
                    // ever sees lastAt 0, resets the series, stamps the time and counts 1. Six
                    // more taps within 4 s of that first tap reach 7.
                    if (now - versionTapLastAt > 4_000L) {
                        versionTapCount = 0
                        versionTapLastAt = now
                    }
                    versionTapCount++
                    if (versionTapCount >= 7) {
                        // After the trigger the count goes back to 0 but the window start stays,
                        // so more taps inside the same 4 s begin counting again from zero.
                        versionTapCount = 0
                        onOpenMaintenance()
                    }
                },
            )
            // The model name comes from Build.MODEL at each composition. The rest of the line is
            // fixed text and does not depend on any connection state. maxLines with Ellipsis trims
            // long model names to one line.
            Text(
                text = "${Build.MODEL} · nenhum equipamento conectado",
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp, fontFamily = ShareTechMono),
                color = RrTextoSuave,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // WifiIcon is drawn on a Canvas instead of using a material icon. The 20dp size matches
        // the usual icon size inside IconButton.
        IconButton(onClick = onOpenWifi, modifier = Modifier.testTag("btn_wifi")) { WifiIcon(RrSuperficie3, Modifier.size(20.dp)) }
        IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("btn_info")) { Icon(Icons.Filled.Info, "Sobre o app", tint = RrSuperficie3) }
        IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("btn_settings")) { Icon(Icons.Filled.Settings, "Configurações", tint = RrSuperficie3) }
    }
}

/** Grade de ações do produto em colunas configuráveis. */
@Composable
private fun ProductGrid(
    columns: Int,
    onOpenProduct: (RrProduct) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // chunked splits the products, in enum order, into rows of `columns` items. When the count
        // is not a multiple of `columns`, the last row holds the leftovers. chunked throws if
        // columns is zero or negative.
        RrProduct.entries.chunked(columns).forEach { rowProducts ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every card in a row gets weight(1f), so the cards in a row share the row's width
                // equally.
                rowProducts.forEach { product ->
                    ProductButton(
                        product = product,
                        onClick = { onOpenProduct(product) },
                        modifier = Modifier.weight(1f),
                        compact = compact,
                    )
                }
            }
        }
    }
}

/**
 * Linha da grade: arte do produto fixa à esquerda, faixa na cor de destaque,
 * nome e status ao centro, chevron à direita. Preenche a largura da coluna.
 */
@Composable
private fun ProductButton(
    product: RrProduct,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // In compact mode the art box shrinks from 112dp to 84dp and the art from 92dp to 70dp. The
    // card stays 112dp tall in both modes, so only the text area on the right gains width.
    val visualBox = if (compact) 84.dp else 112.dp
    val visualSize = if (compact) 70.dp else 92.dp
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = RrFundo,
        border = BorderStroke(1.dp, RrSuperficie3),
        modifier = modifier
            .height(112.dp)
            .testTag("card_" + product.id),
    ) {
        // Left to right: the art box, a 5dp accent strip, the text column, which takes all
        // leftover width through weight(1f), and the chevron.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Arte fixa à esquerda, centralizada.
            Box(
                modifier = Modifier
                    .width(visualBox)
                    .fillMaxHeight()
                    .background(RrSuperficie2),
                contentAlignment = Alignment.Center,
            ) {
                // ProductVisual is given a fixed square inside the art box, which centers it.
                ProductVisual(product = product, modifier = Modifier.size(visualSize))
            }
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .fillMaxHeight()
                    .background(product.accent),
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The product name is uppercased and limited to one line. A long name ends in an
                // ellipsis instead of pushing the chevron off the card.
                Text(
                    product.displayName.uppercase(),
                    color = RrCreme,
                    fontFamily = BebasNeue,
                    fontSize = if (compact) 27.sp else 30.sp,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    product.tagline,
                    style = MaterialTheme.typography.bodyMedium,
                    color = RrTextoSuave,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                // The chip's label and color both come from product.stage, so each card shows its
                // own stage.
                StatusChip(text = product.stage.label, color = product.stage.color)
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                modifier = Modifier
                    .padding(end = if (compact) 6.dp else 10.dp)
                    .size(if (compact) 26.dp else 30.dp),
                tint = product.accent,
            )
        }
    }
}

/**
 * Draws a wifi symbol: three concentric arcs above a dot, in the given color, scaled to the
 * canvas's smaller side.
 */
@Composable
internal fun WifiIcon(color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // Example for a 20dp canvas: s is 20, the stroke is 2dp, and the arc radii are 4.4, 8.8
        // and 13.2dp.
        val s = size.minDimension
        val stroke = s * 0.10f
        val cx = size.width / 2f
        // The shared center sits at 82% of the height, so the arcs open upward from near the
        // bottom. On a square canvas the largest arc reaches up to about 16% of the height.
        val cy = size.height * 0.82f
        val center = Offset(cx, cy)
        // Compose measures angles clockwise from 3 o'clock, so a start of 225° with a 90° sweep
        // gives the quarter arc centered straight up at 270°.
        for (i in 1..3) {
            val r = s * 0.22f * i
            drawArc(
                color = color,
                startAngle = 225f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(center.x - r, center.y - r),
                size = Size(r * 2f, r * 2f),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // The dot radius is 0.9 of the stroke width, 1.8dp at 20dp. The dot sits on the arcs'
        // center.
        drawCircle(color = color, radius = stroke * 0.9f, center = center)
    }
}

/**
 * Both previews leave out onOpenMaintenance and rely on its empty default. Inspection mode keeps
 * isKit false in both.
 */
@Preview(name = "Home Phone", widthDp = 360, heightDp = 740, showSystemUi = true)
@Composable
private fun HomePhonePreview() {
    RrTheme {
        HomeScreen(onOpenProduct = {}, onOpenSettings = {}, onOpenWifi = {})
    }
}

/**
 * 1100dp is above the 600dp line, so this preview shows the two-column, non-compact layout with
 * the height-limited logo.
 */
@Preview(name = "Home Tablet", widthDp = 1100, heightDp = 700, showSystemUi = true)
@Composable
private fun HomeTabletPreview() {
    RrTheme {
        HomeScreen(onOpenProduct = {}, onOpenSettings = {}, onOpenWifi = {})
    }
}
