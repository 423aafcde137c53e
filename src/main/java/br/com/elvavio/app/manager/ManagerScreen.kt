/*
 * Presents the RR Manager module: a hero block with an access button, a grid of feature cards and
 * an illustration, arranged side by side or stacked depending on window width. Tapping the access
 * button first checks the online state. It shows an offline warning when there is no connection,
 * otherwise calls openRrManager. Two remembered flags, showOffline and showOpenError, drive the
 * two dialogs drawn after the Scaffold. A false return from openRrManager, from either the button
 * or the offline dialog, always ends in the error dialog.
 */
package br.com.elvavio.app.manager

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.elvavio.app.R
import br.com.elvavio.app.core.network.rememberInternetAvailable
import br.com.elvavio.app.ui.components.RrTopBar
import br.com.elvavio.app.ui.components.StatusChip
import br.com.elvavio.app.ui.theme.BebasNeue
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrDourado
import br.com.elvavio.app.ui.theme.RrFundo
import br.com.elvavio.app.ui.theme.RrSucesso
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave

/**
 * FeatureGrid splits this fixed list into rows in list order, so reordering entries here reorders
 * the cards. Each entry's first string is shown as the card title and its second as the card text.
 */
private val FEATURES =
    listOf(
        ManagerFeature(
            "Clientes e veículos",
            "Cadastro com o histórico de cada carro atendido."
        ),
        ManagerFeature(
            "Orçamento pelo WhatsApp",
            "O cliente abre o link no navegador e aprova, sem app e sem conta."
        ),
        ManagerFeature(
            "Peças, mão de obra e margem",
            "Custo, margem e lucro calculados na hora."
        ),
        ManagerFeature(
            "PDF com a sua marca",
            "Documento com o logo da oficina e QR Code Pix."
        ),
        ManagerFeature(
            "Financeiro e relatórios",
            "Receitas automáticas, despesas e o resultado da oficina."
        ),
        ManagerFeature(
            "Inspeção e checklist",
            "Registro do estado do veículo na entrada."
        )
    )

/**
 * Módulo RR Manager: apresenta o sistema e abre a plataforma externa.
 *
 * Sem internet, o acesso mostra um aviso em vez de abrir a plataforma;
 * se a abertura falhar, mostra um aviso de erro.
 */
@Composable
fun ManagerScreen(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onOpenWifi: () -> Unit = {}
) {
    val context = LocalContext.current
    // online is read through delegation, so a change recomposes the screen. Both the Hero chip and
    // the next tap on the access button then see the new value.
    val online by rememberInternetAvailable()
    // Both flags are remembered across recompositions and start false, so no dialog shows when the
    // screen opens. Each flag controls exactly one AlertDialog at the end of this function.
    var showOffline by remember { mutableStateOf(false) }
    var showOpenError by remember { mutableStateOf(false) }

    // The branches are tried in order. When offline, the warning opens and no launch is attempted.
    // When online, openRrManager runs, and only a false result raises the error dialog. A
    // successful launch changes no state.
    val onAccess: () -> Unit = {
        when {
            !online -> showOffline = true
            !openRrManager(context) -> showOpenError = true
        }
    }

    Scaffold(
        topBar = {
            RrTopBar(
                title = "RR Manager",
                subtitle = "Gestão da oficina",
                onBack = onBack,
                actions = {
                    IconButton(
                        onClick = onHome,
                        modifier = Modifier.testTag("btn_home_top")
                    ) {
                        Icon(Icons.Filled.Home, contentDescription = "Início (Hub)")
                    }
                }
            )
        },
        containerColor = RrFundo
    ) { inner ->
        BoxWithConstraints(
            modifier =
                Modifier
                    .padding(inner)
                    .fillMaxSize()
                    .testTag("module_manager"),
            contentAlignment = Alignment.TopCenter
        ) {
            // 840dp is the switch point between the two layouts. For example, a 900dp window takes
            // the side-by-side branch, while a 600dp phone stacks everything in one column.
            val wide = maxWidth >= 840.dp
            // The column is capped at 1280dp, and the box's TopCenter alignment centers it on
            // wider windows. Outer padding grows from 18dp to 32dp in the wide layout.
            Column(
                modifier =
                    Modifier
                        .widthIn(max = 1280.dp)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(if (wide) 32.dp else 18.dp)
            ) {
                if (wide) {
                    // Weights 1.15 and 0.85 sum to 2. After the 32dp gap, the text column
                    // therefore gets 57.5% of the row width and the illustration 42.5%.
                    Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                        Column(
                            modifier = Modifier.weight(1.15f),
                            verticalArrangement = Arrangement.spacedBy(22.dp)
                        ) {
                            Hero(online, onAccess)
                            FeatureGrid(columns = 2)
                        }
                        Illustration(Modifier.weight(0.85f))
                    }
                } else {
                    // In the narrow layout the grid uses one card per row, and the illustration
                    // comes last at full width below it.
                    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                        Hero(online, onAccess)
                        FeatureGrid(columns = 1)
                        Illustration(Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }

    // The confirm button closes this dialog and hands off to onOpenWifi. The dismiss button closes
    // it and tries to open the platform anyway, falling through to the error dialog if
    // openRrManager returns false. Tapping outside only closes it.
    if (showOffline) {
        AlertDialog(
            onDismissRequest = { showOffline = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showOffline = false
                        onOpenWifi()
                    }
                ) { Text("Abrir Wi-Fi") }
            },
            modifier = Modifier.testTag("dialog_offline"),
            dismissButton = {
                TextButton(
                    onClick = {
                        showOffline = false
                        if (!openRrManager(context)) showOpenError = true
                    }
                ) { Text("Tentar assim mesmo") }
            },
            title = { Text("Sem internet") },
            text = { Text("O RR Manager precisa de internet para abrir. Conecte-se a uma rede Wi-Fi com internet ou tente assim mesmo.") }
        )
    }

    // This dialog appears only after openRrManager returns false. Every way out just clears the
    // flag.
    if (showOpenError) {
        AlertDialog(
            onDismissRequest = { showOpenError = false },
            confirmButton = {
                TextButton(onClick = { showOpenError = false }) { Text("OK") }
            },
            title = { Text("Não foi possível abrir") },
            text = { Text("Nenhum navegador conseguiu abrir o RR Manager neste aparelho.") }
        )
    }
}

/**
 * Hero draws the logo, headline texts, access button and connectivity chip. It holds no state of
 * its own: both the online value and the click action come from ManagerScreen.
 */
@Composable
private fun Hero(online: Boolean, onAccess: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.rr_logo_manager),
                contentDescription = "Logo RR Manager",
                modifier =
                    Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(14.dp))
            )
            Column(modifier = Modifier.padding(start = 16.dp)) {
                Text(
                    "RR MANAGER",
                    color = RrDourado,
                    fontSize = 40.sp,
                    fontFamily = BebasNeue,
                    letterSpacing = 1.sp
                )
                Text(
                    "Sistema de gestão para oficinas",
                    color = RrTextoSuave,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        Text(
            "Da chegada do carro ao resultado da oficina.",
            color = RrCreme,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            "Orçamentos, clientes e financeiro num só lugar, direto no navegador.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge
        )
        // The button stays enabled and calls onAccess even when offline. The connectivity check is
        // therefore done inside onAccess, not by disabling the button.
        Button(
            onClick = onAccess,
            modifier = Modifier.height(56.dp).testTag("btn_acessar_manager"),
            shape = RoundedCornerShape(14.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = RrDourado,
                    contentColor = RrFundo
                )
        ) { Text("Acessar o RR Manager", fontSize = 18.sp) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The chip reads the same online value that onAccess checks, so the label shown and
            // what the button does stay in step.
            if (online) {
                StatusChip("Internet disponível", RrSucesso)
            } else {
                StatusChip("Sem internet: o acesso precisa de internet", RrAtencao)
            }
        }
        Text(
            "O login é feito na própria plataforma do RR Manager. " +
                "Este app não vê nem guarda a sua senha.",
            color = RrTextoSuave,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Cards are laid out in rows of the given number of columns. Every card and every filler spacer
 * carries weight 1f, so all cells in a row share its width equally.
 */
@Composable
private fun FeatureGrid(columns: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked splits the list into rows of the given size. With six features, columns = 2
        // gives three full rows and columns = 1 gives six single-card rows. columns must be
        // positive, because chunked throws for a size of zero or less.
        FEATURES.chunked(columns).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { feature -> FeatureCard(feature, Modifier.weight(1f)) }
                // Preenche a última linha para manter a largura dos cartões
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // This highlighted surface sits outside the row loop, so it always spans the full grid
        // width below the cards.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = RrDourado.copy(alpha = 0.10f),
            border = BorderStroke(1.dp, RrDourado.copy(alpha = 0.5f))
        ) {
            Text(
                "Acesso pelo navegador, com o login da própria plataforma.",
                color = RrCreme,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(14.dp)
            )
        }
    }
}

/**
 * Draws one feature as a bordered card with a small gold dot beside its title and text. The
 * caller's modifier carries the row weight that sets the card's width.
 */
@Composable
private fun FeatureCard(feature: ManagerFeature, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = RrSuperficie,
        border = BorderStroke(1.dp, RrSuperficie3)
    ) {
        Row(modifier = Modifier.padding(14.dp)) {
            // The 6dp top padding moves the 8dp dot down from the row's top edge, toward the first
            // line of the title.
            Box(
                modifier =
                    Modifier
                        .padding(top = 6.dp)
                        .size(8.dp)
                        .background(RrDourado, CircleShape)
            )
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(
                    feature.title,
                    color = RrCreme,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    feature.text,
                    color = RrTextoSuave,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Shows the sample dashboard image with its caption underneath. The caller's modifier sets the
 * width: a 0.85 weight in the wide layout, or full width when stacked.
 */
@Composable
private fun Illustration(modifier: Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ContentScale.Fit keeps the whole image visible at its own aspect ratio within the width
        // it is given.
        Image(
            painter = painterResource(R.drawable.rr_manager_ilustracao),
            contentDescription =
                "Ilustração do painel do RR Manager com dados de exemplo",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "Imagem ilustrativa · dados de exemplo",
            color = RrTextoSuave,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("legenda_ilustrativa")
        )
    }
}
