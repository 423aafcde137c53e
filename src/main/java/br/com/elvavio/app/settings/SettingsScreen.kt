/*
 * Builds a scrollable Compose settings screen made of titled card sections, each filled with
 * label/value rows. SettingsScreen works out once whether the install is a kit, a check it skips
 * in previews. It then passes fixed app facts, the optional device identity and the credits
 * through Section and InfoRow. Section draws the card frame, title and divider and then runs its
 * content lambda. InfoRow renders one pair and shows "não informado" in muted styling when the
 * value is null.
 */
package br.com.elvavio.app.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.elvavio.app.BuildConfig
import br.com.elvavio.app.core.device.DeviceIdentity
import br.com.elvavio.app.kit.KitMode
import br.com.elvavio.app.ui.components.RrTopBar
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave
import br.com.elvavio.app.ui.theme.ShareTechMono

/**
 * Tela de configurações: versão, variante de instalação, identidade do
 * equipamento conectado e créditos.
 *
 * Com [device] nulo, a seção do equipamento indica que nenhum está conectado
 * e mostra os campos como "não informado".
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    device: DeviceIdentity? = null,
) {
    val context = LocalContext.current
    // No preview não se consulta o modo kit.
    val inspectionMode = LocalInspectionMode.current
    // The short-circuiting && keeps KitMode.isKit from being called with a preview context. The
    // key-less remember computes the flag once while the screen stays in composition, so a kit
    // change during that time is not picked up.
    val eKit = remember { !inspectionMode && KitMode.isKit(context) }

    Scaffold(topBar = { RrTopBar(title = "Configurações", onBack = onBack) }) { inner ->
        Box(
            Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("settings"),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn(max = 720.dp) comes before fillMaxWidth, so the column fills narrow screens
            // but is capped on wide tablets, where the Box's TopCenter alignment centres it
            // horizontally.
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Section("Aplicativo") {
                    InfoRow("Versão", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                    // Every preview takes the "Comum" branch, because eKit is forced to false in
                    // inspection mode.
                    InfoRow(
                        "Instalação",
                        if (eKit) "Kit profissional RR (tablet dedicado)"
                        else "Comum (celular ou tablet)",
                    )
                    InfoRow("Licença", "Não exigida nesta versão")
                }

                Section("Equipamento conectado") {
                    // A linha que o equipamento não informou aparece como
                    // "não informado" (via InfoRow).
                    val id = device ?: DeviceIdentity().also {
                        Text(
                            "Nenhum equipamento conectado.",
                            color = RrTextoSuave, style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    InfoRow("Modelo", id.model)
                    InfoRow("Serial", id.serial)
                    InfoRow("Firmware", id.firmware)
                    InfoRow("Hardware", id.hardware)
                    InfoRow("Protocolo", id.protocol)
                    // This footnote follows the rows whether or not a device is connected.
                    Text(
                        "Os campos são preenchidos com o que o equipamento informar.",
                        color = RrTextoSuave, style = MaterialTheme.typography.bodySmall,
                    )
                }

                Section("Sobre") {
                    InfoRow("Linguagem", "Kotlin")
                    InfoRow("Interface", "Jetpack Compose")
                    InfoRow("Protocolo USB do ELM327", "exemplo/usb-serial-for-android, MIT · Ana Exemplo")
                    InfoRow("Plataforma", "Google Android")
                    InfoRow("Desenho", "Space Grotesk · JetBrains Mono · Share Tech Mono")
                }
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // The card's border uses the same RrSuperficie3 colour as the divider under the title, so the
    // frame and the separator match.
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = RrSuperficie),
        border = BorderStroke(1.dp, RrSuperficie3),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = RrCreme)
            HorizontalDivider(color = RrSuperficie3)
            // content runs inside this Column, so each composable it emits becomes a direct child
            // spaced 10.dp apart. For example, the device section's notice sits between the
            // divider and the Modelo row.
            content()
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String?) {
    // Rótulo à esquerda e valor à direita, alinhados ao topo para o caso de o
    // valor quebrar em mais de uma linha.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The end padding keeps at least 16.dp between label and value even when a long value
        // leaves SpaceBetween no free space.
        Text(
            label,
            color = RrTextoSuave,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(end = 16.dp),
        )
        // For a null value, the placeholder is drawn in RrTextoSuave with fontFamily set to null,
        // so only real values get ShareTechMono and onSurface. For example, a serial "ABC" shows
        // in monospace, while a null firmware shows as "não informado" in the muted colour.
        Text(
            value ?: "não informado",
            color = if (value != null) MaterialTheme.colorScheme.onSurface else RrTextoSuave,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontFamily = if (value != null) ShareTechMono else null,
            ),
            textAlign = TextAlign.End,
        )
    }
}
