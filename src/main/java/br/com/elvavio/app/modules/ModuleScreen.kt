/*
 * Builds the common layout every product module screen uses, and fills it entirely from one
 * RrProduct's fields. A Scaffold holds a top bar with back and home controls. Below it, a
 * scrollable, centered column shows the product's visual, name, description and stage chip, then a
 * card with its integration note, then whatever actions the caller supplies, then a second home
 * button. Both home controls call the same onHome, and the screen keeps no state of its own beyond
 * the remembered scroll position.
 */
package br.com.elvavio.app.modules

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import br.com.elvavio.app.core.product.RrProduct
import br.com.elvavio.app.ui.components.ProductVisual
import br.com.elvavio.app.ui.components.RrTopBar
import br.com.elvavio.app.ui.components.StatusChip
import br.com.elvavio.app.ui.components.accent
import br.com.elvavio.app.ui.components.color
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave

/**
 * Tela base padronizada de cada módulo: barra do módulo (voltar + ir à Home),
 * identidade do módulo, status do pacote técnico e um slot de ações.
 */
@Composable
fun ModuleScreen(
    product: RrProduct,
    onBack: () -> Unit,
    onHome: () -> Unit,
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    // The content lambda receives padding that accounts for the top bar. Applying it to the Box
    // below keeps the body from being drawn underneath the bar.
    Scaffold(
        topBar = {
            RrTopBar(
                title = product.displayName,
                subtitle = product.tagline,
                onBack = onBack,
                actions = {
                    IconButton(onClick = onHome, modifier = Modifier.testTag("btn_home_top")) {
                        // This top-bar icon, tagged btn_home_top, and the bottom outlined button,
                        // tagged btn_home, both trigger onHome. Their distinct test tags let UI
                        // tests target each one separately.
                        Icon(Icons.Filled.Home, contentDescription = "Início (Hub)")
                    }
                },
            )
        },
    ) { inner ->
        Box(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("module_${product.id}"),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn(max = 840.dp) comes before fillMaxWidth, so the column can fill the width
            // only up to that cap. On a 1200dp-wide window the column is 840dp wide and centered
            // by the Box's TopCenter alignment, while on a 400dp phone it fills the full width.
            // The 20dp padding then applies inside that width.
            Column(
                modifier = Modifier
                    .widthIn(max = 840.dp)
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The visual is measured first at a fixed 112dp, and the text column gets the
                // remaining width. Long names or descriptions therefore wrap instead of shrinking
                // the image.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ProductVisual(product, Modifier.size(112.dp))
                    Column(Modifier.padding(start = 18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(product.displayName, style = MaterialTheme.typography.headlineMedium, color = product.accent)
                        Text(product.description, style = MaterialTheme.typography.bodyMedium)
                        // Both the chip's label and its color come from product.stage, so modules
                        // at the same stage always show identical chips.
                        StatusChip(product.stage.label, product.stage.color)
                    }
                }

                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = RrSuperficie),
                    border = BorderStroke(1.dp, RrSuperficie3),
                ) {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The heading is fixed text, and only the body below it,
                        // product.integrationNote, changes per module.
                        Text("Como usar", style = MaterialTheme.typography.titleMedium, color = RrCreme)
                        Text(product.integrationNote, style = MaterialTheme.typography.bodyMedium, color = RrTextoSuave)
                    }
                }

                // Slot de ações do módulo.
                actions()

                // The caller's actions run in this Column's ColumnScope, so they share its 20dp
                // spacing and width cap. This closing home button always comes after them.
                OutlinedButton(
                    onClick = onHome,
                    modifier = Modifier.testTag("btn_home"),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = RrCreme),
                    border = BorderStroke(1.dp, RrCreme.copy(alpha = 0.6f)),
                ) { Text("Voltar para a Home") }
            }
        }
    }
}
