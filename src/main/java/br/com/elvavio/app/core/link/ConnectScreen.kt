/*
 * Shows a step-by-step connection guide for one equipment profile and runs the connection attempt
 * behind its buttons. A single ConnectUi state decides what appears under the guide: a spinner
 * with text while working, a red card on a problem, and nothing when idle or waiting on the manual
 * route. Every connection path first passes through withLocalNetwork, which may hold it behind a
 * permission dialog, and then hands its WifiResult to verify. verify runs EquipmentProbe on the
 * link. On a match it stores the link in ActiveLink and calls onConnected; on any other outcome it
 * releases the link and shows a Problem.
 */
package br.com.elvavio.app.core.link

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import br.com.elvavio.app.ui.components.RrTopBar
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrErro
import br.com.elvavio.app.ui.theme.RrFundo
import br.com.elvavio.app.ui.theme.RrSucesso
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Guia de conexão: um roteiro curto com a rede e a senha, um botão que conecta sozinho escolhendo
 * a rede pelo SSID (Android 10+) e o atalho para o Wi-Fi do sistema. Quando a rede é liberada,
 * o app testa o equipamento real (probe) e só então chama onConnected.
 *
 * No Android 17+ o app pede a permissão de rede local antes de falar com o aparelho: o diálogo
 * nativo aparece ao tocar no botão. Se ela for recusada, um aviso pede para tentar de novo.
 */

/** Permissão de rede local do Android 17+. */
private const val LOCAL_NETWORK_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"
/**
 * Compared against Build.VERSION.SDK_INT. On any lower SDK, withLocalNetwork treats the permission
 * as already held and never queries it.
 */
private const val LOCAL_NETWORK_SDK = 37

/**
 * When onOpenWifi is given, it replaces the default launch of the system Wi-Fi settings. accent
 * colours the spinner and the automatic button. onConnected runs only after the probe reports
 * exactly this profile and the link has been placed in ActiveLink.
 */
@Composable
fun ConnectScreen(
    profile: EquipmentProfile,
    accent: Color,
    onBack: () -> Unit,
    onConnected: () -> Unit,
    onOpenWifi: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one WifiConnector across recompositions, built from the context of the first
    // composition.
    val connector = remember { WifiConnector(context) }
    // Every assignment to ui recomposes the screen. A Working value also disables all buttons
    // through busy.
    var ui: ConnectUi by remember { mutableStateOf<ConnectUi>(ConnectUi.Idle) }

    /** Ação que aguarda a resposta do diálogo de rede local. */
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // The launcher is registered on every SDK, even where withLocalNetwork never launches it.
    val localNetworkLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The deferred step runs only when permission is granted. If nothing is pending, a
            // grant does nothing.
            pendingAction?.invoke()
        } else {
            // A denial replaces whatever state was showing with a Problem. The "Já conectei" retry
            // button then appears, and all buttons stay enabled.
            ui = ConnectUi.Problem(
                title = "Permissão de rede local negada",
                text = "Sem essa permissão o Android não deixa o app falar com o " +
                    "${profile.displayName} (192.168.4.1). Toque em conectar de novo e escolha " +
                    "\"Permitir\"."
            )
        }
        // pendingAction is cleared on both outcomes, so a later answer cannot replay an old step.
        pendingAction = null
    }

    /**
     * Exige a permissão de rede local (Android 17+) antes de qualquer acesso ao IP do equipamento.
     */
    fun withLocalNetwork(block: () -> Unit) {
        // The check short-circuits on SDK level. For example, SDK_INT 34 is below 37, so granted
        // is true and block runs at once without the dialog.
        val granted = Build.VERSION.SDK_INT < LOCAL_NETWORK_SDK ||
            ContextCompat.checkSelfPermission(context, LOCAL_NETWORK_PERMISSION) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            block()
        } else {
            // Only one step is held. A second call made before the dialog answers replaces the
            // first one.
            pendingAction = block
            localNetworkLauncher.launch(LOCAL_NETWORK_PERMISSION)
        }
    }

    /** Identifica o equipamento na rede, confere o perfil esperado e prepara o link ativo. */
    fun verify(result: WifiResult) {
        // Unavailable, Unsupported and NoWifi each map to a fixed Problem message. Only Connected
        // goes on to the probe, which runs in a coroutine so the Working state can show in the
        // meantime.
        when (result) {
            WifiResult.Unavailable -> ui = ConnectUi.Problem(
                "Rede \"${profile.ssid}\" não encontrada",
                "Confira se o aparelho está ligado e perto do tablet/celular. " +
                    "Se o Android perguntou, toque em \"Conectar\"."
            )

            WifiResult.Unsupported -> ui = ConnectUi.Problem(
                "Conexão automática indisponível",
                "Este Android não permite que o app escolha a rede. Use " +
                    "\"Conectar pelo Wi-Fi do Android\"."
            )

            // The password is shown in the message so the user can join the network by hand and
            // then confirm with "Já conectei".
            WifiResult.NoWifi -> ui = ConnectUi.Problem(
                "Nenhuma rede Wi-Fi conectada",
                "Entre na rede \"${profile.ssid}\" (senha ${profile.password}) e " +
                    "toque em \"Já conectei\"."
            )

            // On Main whatever the composition's dispatcher: the probe answers from another
            // thread, and ActiveLink and the navigation in onConnected act on the main thread.
            is WifiResult.Connected -> scope.launch(Dispatchers.Main) {
                // Set before the probe suspends, so busy disables the buttons until a result
                // arrives.
                ui = ConnectUi.Working("Verificando o aparelho…")
                val probe = try {
                    EquipmentProbe.identify(result.link, profile)
                } catch (e: Exception) {
                    // Leaving the screen cancels the probe, and a failure ends it: either way the
                    // link goes, and a failure shows as no answer so the buttons come back.
                    result.link.release()
                    if (e is CancellationException) throw e
                    ProbeResult.NoResponse
                }
                when (probe) {
                    is ProbeResult.Found -> {
                        // Found may report a profile other than the one this screen expects. Only
                        // an exact match keeps the link.
                        if (probe.profile == profile) {
                            // ActiveLink is set before onConnected so the link is already stored
                            // when the callback runs. ui goes back to Idle, which clears the
                            // spinner.
                            ActiveLink.set(result.link)
                            ui = ConnectUi.Idle
                            onConnected()
                        } else {
                            // Every failed outcome releases the link before showing its message,
                            // so only a matching link is ever handed to ActiveLink.
                            result.link.release()
                            ui = ConnectUi.Problem(
                                "Equipamento errado",
                                "Você está conectado ao " +
                                    "${probe.profile.displayName} (firmware ${probe.firmware}). " +
                                    "Para usar o ${profile.displayName}, ligue-o e conecte na " +
                                    "rede \"${profile.ssid}\"."
                            )
                        }
                    }

                    // Unknown means something answered in a format the probe did not accept.
                    ProbeResult.Unknown -> {
                        result.link.release()
                        // The message includes the link's host so the user can see which address
                        // answered.
                        ui = ConnectUi.Problem(
                            "Aparelho não reconhecido",
                            "Algo respondeu em ${result.link.host}, mas não no formato do " +
                                "${profile.displayName}. Confira se a rede é a " +
                                "\"${profile.ssid}\" e se o firmware é compatível."
                        )
                    }

                    // NoResponse means the network was joined but the probe got no answer from the
                    // host.
                    ProbeResult.NoResponse -> {
                        result.link.release()
                        ui = ConnectUi.Problem(
                            "O aparelho não respondeu",
                            "A rede foi encontrada, mas o ${profile.displayName} não " +
                                "respondeu em ${result.link.host}. Desligue e ligue o " +
                                "aparelho e tente de novo."
                        )
                    }
                }
            }
        }
    }

    // Working is set synchronously, before the coroutine starts, so the buttons are disabled while
    // requestNetwork is pending.
    fun startAutoConnect() = withLocalNetwork {
        ui = ConnectUi.Working("Procurando a rede \"${profile.ssid}\"…")
        // The result of requestNetwork goes through verify in the same way as every other path.
        scope.launch { verify(connector.requestNetwork(profile)) }
    }

    /** Teste no PC: confere o equipamento pelo caminho de teste do conector. */
    fun startPcTest() = withLocalNetwork {
        // Unlike startAutoConnect, this sets no Working state and calls pcTest directly, outside
        // any coroutine.
        verify(connector.pcTest(profile))
    }

    Scaffold(
        topBar = { RrTopBar(title = "Conectar", subtitle = profile.displayName, onBack = onBack) },
        containerColor = RrFundo
    ) { inner ->
        Box(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("connect_${profile.name}"),
            contentAlignment = Alignment.TopCenter
        ) {
            // The width is capped at 760dp, and the Box's TopCenter alignment centres the column
            // on wide screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The guide is always shown, above any status.
                Steps(profile)

                // ui is copied to a val because a delegated var cannot be smart-cast. Inside each
                // branch, u has the subtype's fields.
                when (val u = ui) {
                    is ConnectUi.Working -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            color = accent,
                            strokeWidth = 3.dp,
                            modifier = Modifier.size(28.dp)
                        )
                        Text(
                            u.text,
                            style = MaterialTheme.typography.titleMedium,
                            color = RrCreme,
                            modifier = Modifier
                                .padding(start = 14.dp)
                                .testTag("connect_working")
                        )
                    }

                    is ConnectUi.Problem -> Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = RrErro.copy(alpha = 0.10f),
                        border = BorderStroke(1.dp, RrErro),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("connect_problem")
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                u.title,
                                style = MaterialTheme.typography.titleMedium,
                                color = RrErro
                            )
                            Text(
                                u.text,
                                style = MaterialTheme.typography.bodyMedium,
                                color = RrCreme
                            )
                        }
                    }

                    // Idle and WaitingManual draw nothing here. WaitingManual only adds the extra
                    // button below.
                    ConnectUi.Idle, ConnectUi.WaitingManual -> Unit
                }

                // busy is true only in Working and disables every button at once.
                val busy = ui is ConnectUi.Working
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The automatic button is offered only on Build.VERSION_CODES.Q and above.
                    // Older devices see only the manual route.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Button(
                            onClick = ::startAutoConnect,
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accent,
                                contentColor = RrFundo
                            ),
                            modifier = Modifier.testTag("btn_conectar_auto")
                        ) {
                            Text("Conectar automaticamente")
                        }
                    }

                    // WaitingManual is set before leaving the app, so "Já conectei" is already
                    // visible when the user returns.
                    OutlinedButton(
                        onClick = {
                            ui = ConnectUi.WaitingManual
                            if (onOpenWifi != null) {
                                // The caller's handler replaces the settings launch completely.
                                onOpenWifi()
                            } else {
                                try {
                                    // If no activity handles the Wi-Fi settings action, the
                                    // exception is caught and ignored. The state stays
                                    // WaitingManual, so manual confirmation still works.
                                    context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                } catch (_: ActivityNotFoundException) {
                                    // Sem tela de Wi-Fi no aparelho: segue sem abrir.
                                }
                            }
                        },
                        enabled = !busy,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = RrCreme),
                        border = BorderStroke(1.dp, RrCreme.copy(alpha = 0.6f)),
                        modifier = Modifier.testTag("btn_conectar_manual")
                    ) {
                        Text("Conectar pelo Wi-Fi do Android")
                    }

                    // This button appears after the manual route or after any problem, so the user
                    // can retry with a network they joined themselves.
                    if (ui is ConnectUi.WaitingManual || ui is ConnectUi.Problem) {
                        OutlinedButton(
                            onClick = {
                                withLocalNetwork {
                                    // Gated by the permission like the automatic path.
                                    // findManualNetwork is called directly, and its result goes
                                    // through the same verify checks.
                                    verify(connector.findManualNetwork(profile))
                                }
                            },
                            enabled = !busy,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = RrSucesso),
                            border = BorderStroke(1.dp, RrSucesso),
                            modifier = Modifier.testTag("btn_ja_conectei")
                        ) {
                            Text("Já conectei")
                        }
                    }

                    // The PC-test route reaches a device stand-in on the development machine.
                    OutlinedButton(
                        onClick = ::startPcTest,
                        enabled = !busy,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = RrTextoSuave),
                        border = BorderStroke(1.dp, RrTextoSuave.copy(alpha = 0.6f)),
                        modifier = Modifier.testTag("btn_teste_pc"),
                        content = ComposableSingletons.pcTestLabel,
                    )
                }
            }
        }
    }
}

/** Roteiro de conexão com a rede e a senha do equipamento. */
@Composable
private fun Steps(profile: EquipmentProfile) {
    // This when has no else branch, so it must list every EquipmentProfile value. Adding a profile
    // requires a new power instruction here before the code compiles.
    val power = when (profile) {
        EquipmentProfile.OBD_PRO -> "Plugue o scanner na tomada OBD2 e ligue a ignição."
        EquipmentProfile.COMPRESSION -> "Ligue o RR Compression na bateria do veículo."
    }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = RrSuperficie,
        border = BorderStroke(1.dp, RrSuperficie3)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Como conectar",
                style = MaterialTheme.typography.titleMedium,
                color = RrCreme
            )
            // Only step one changes by profile. The later steps use the profile's SSID where
            // needed.
            Text("1. $power", style = MaterialTheme.typography.bodyLarge, color = RrCreme)
            Text(
                "2. Toque em \"Conectar automaticamente\". O Android vai perguntar se pode " +
                    "conectar a \"${profile.ssid}\": toque em Conectar.",
                style = MaterialTheme.typography.bodyLarge,
                color = RrCreme
            )
            Text(
                "3. Se o Android avisar que a rede não tem internet, mantenha a conexão: é " +
                    "normal, a rede é só do aparelho.",
                style = MaterialTheme.typography.bodyLarge,
                color = RrCreme
            )
            // Repeats the profile's SSID and password in small text as a quick reference next to
            // the numbered steps.
            Text(
                "Rede: ${profile.ssid} · senha ${profile.password} · um aparelho por vez.",
                style = MaterialTheme.typography.bodySmall,
                color = RrTextoSuave
            )
        }
    }
}
