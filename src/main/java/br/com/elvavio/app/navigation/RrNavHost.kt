/*
 * Builds the app's Compose navigation graph, from a startup screen to home and then to settings,
 * maintenance, Wi-Fi and per-product module screens. For the OBD and compression products, the
 * module screen offers two paths: a guided connection screen that replaces itself with a live
 * device session on success, or a simulated session. Live session routes read the shared
 * ActiveLink when they are first composed and build a view model around its client. If no link is
 * present, they pop back instead. Every session screen can jump back to the existing home entry
 * through goHome.
 */
package br.com.elvavio.app.navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import br.com.elvavio.app.compression.session.CompressionSessionViewModel
import br.com.elvavio.app.compression.session.CompressionSource
import br.com.elvavio.app.compression.transport.HttpCompressionApi
import br.com.elvavio.app.compression.transport.SimulatedCompressionApi
import br.com.elvavio.app.compression.ui.CompressionSessionScreen
import br.com.elvavio.app.core.device.ConnectedDevice
import br.com.elvavio.app.core.link.ActiveLink
import br.com.elvavio.app.core.link.ConnectScreen
import br.com.elvavio.app.core.link.EquipmentProfile
import br.com.elvavio.app.core.product.RrProduct
import br.com.elvavio.app.home.HomeScreen
import br.com.elvavio.app.kit.KitMode
import br.com.elvavio.app.kit.MaintenanceScreen
import br.com.elvavio.app.manager.ManagerScreen
import br.com.elvavio.app.modules.ModuleScreen
import br.com.elvavio.app.obd.session.ObdSessionViewModel
import br.com.elvavio.app.obd.session.ObdSource
import br.com.elvavio.app.obd.sim.SimulatedObdTransport
import br.com.elvavio.app.obd.transport.WebSocketObdTransport
import br.com.elvavio.app.obd.ui.EquipmentEntryActions
import br.com.elvavio.app.obd.ui.ObdSessionScreen
import br.com.elvavio.app.settings.SettingsScreen
import br.com.elvavio.app.startup.StartupScreen
import br.com.elvavio.app.ui.theme.RrCianoObd
import br.com.elvavio.app.ui.theme.RrCompressionRelativo
import br.com.elvavio.app.wifi.WifiScreen

/**
 * Grafo de navegação do app. Cada rota de módulo resolve sozinha o produto a partir do id.
 */
@Composable
fun RrNavHost(controller: NavHostController = rememberNavController()) {
    val context = LocalContext.current
    // Keyed on context and controller, so every screen shares one lambda that is rebuilt only when
    // either changes. In kit mode it opens the in-app Wi-Fi route. Otherwise it launches the
    // system Wi-Fi settings, and if no activity can handle that intent the exception is swallowed
    // and nothing happens.
    val openWifi: () -> Unit = remember(context, controller) {
        {
            if (KitMode.isKit(context)) {
                // launchSingleTop keeps repeated taps from stacking a second wifi entry when that
                // screen is already on top.
                controller.navigate(Routes.WIFI) { launchSingleTop = true }
            } else {
                try {
                    context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
    }

    NavHost(navController = controller, startDestination = Routes.STARTUP) {
        // Navigating to home pops startup inclusively, so pressing back from home leaves the graph
        // instead of returning to the startup screen.
        composable(Routes.STARTUP) {
            StartupScreen(
                onFinished = {
                    controller.navigate(Routes.HOME) { popUpTo(Routes.STARTUP) { inclusive = true } }
                },
            )
        }
        composable(Routes.HOME) {
            HomeScreen(
                onOpenProduct = { product ->
                    controller.navigate(Routes.forProduct(product)) { launchSingleTop = true }
                },
                onOpenSettings = { controller.navigate(Routes.SETTINGS) { launchSingleTop = true } },
                onOpenWifi = openWifi,
                onOpenMaintenance = { controller.navigate(Routes.MAINTENANCE) { launchSingleTop = true } },
            )
        }
        composable(Routes.MANAGER) {
            ManagerScreen(
                onBack = { controller.popBackStack() },
                onHome = { controller.goHome() },
                onOpenWifi = openWifi,
            )
        }
        composable(Routes.MAINTENANCE) {
            MaintenanceScreen(
                onBack = { controller.popBackStack() },
                onOpenWifi = openWifi,
            )
        }
        composable(Routes.WIFI) {
            WifiScreen(onBack = { controller.popBackStack() })
        }
        composable(Routes.SETTINGS) {
            // collectAsStateWithLifecycle collects ConnectedDevice.current only while this entry
            // is at least started, and recomposes the settings screen with each new value.
            val device by ConnectedDevice.current.collectAsStateWithLifecycle()
            SettingsScreen(
                onBack = { controller.popBackStack() },
                device = device,
            )
        }
        // RrProduct.fromId resolves the id argument, and a missing or unrecognised id gives null.
        // The redirect home runs inside LaunchedEffect, so the navigation call happens as a side
        // effect after composition and not during it.
        composable(Routes.MODULE) { entry ->
            val product = RrProduct.fromId(entry.arguments?.getString("id"))
            if (product == null) {
                LaunchedEffect(Unit) { controller.goHome() }
            } else {
                ModuleScreen(
                    product = product,
                    onBack = { controller.popBackStack() },
                    onHome = { controller.goHome() },
                    actions = {
                        when (product) {
                            // Only OBD_PRO and COMPRESSION_PRO get connect and simulate actions.
                            // Any other product takes the else branch, which leaves the slot
                            // empty.
                            RrProduct.OBD_PRO -> EquipmentEntryActions(
                                connectTitle = "Conectar ao scanner",
                                connectText = "Conexão guiada com o Wi-Fi \"RR OBD Pro\": o app pede a rede ao Android e confere o scanner.",
                                simulationText = "Testa a tela de dados sem o scanner: mensagens no formato do firmware V15, " +
                                    "identificadas como simulação.",
                                accent = RrCianoObd,
                                onConnect = {
                                    controller.navigate(Routes.connect(EquipmentProfile.OBD_PRO)) {
                                        // Each profile builds its own connect route through
                                        // Routes.connect, so one connect destination serves both
                                        // products.
                                        launchSingleTop = true
                                    }
                                },
                                onSimulation = { controller.navigate(Routes.OBD_SIMULATION) { launchSingleTop = true } },
                            )
                            RrProduct.COMPRESSION_PRO -> EquipmentEntryActions(
                                connectTitle = "Conectar ao RR Compression",
                                connectText = "Conexão guiada com o Wi-Fi \"RR COMPRESSION\": o app pede a rede ao Android e " +
                                    "confere o aparelho.",
                                simulationText = "Testa a compressão absoluta e relativa sem o aparelho: " +
                                    "respostas no formato do firmware V2.4, identificadas como simulação.",
                                accent = RrCompressionRelativo,
                                onConnect = {
                                    controller.navigate(Routes.connect(EquipmentProfile.COMPRESSION)) {
                                        launchSingleTop = true
                                    }
                                },
                                onSimulation = {
                                    controller.navigate(Routes.COMPRESSION_SIMULATION) { launchSingleTop = true }
                                },
                            )
                            else -> Unit
                        }
                    },
                )
            }
        }
        composable(Routes.OBD_SIMULATION) {
            // The viewModel initializer runs only when this back stack entry has no model yet. The
            // simulated transport therefore survives recomposition and configuration changes, and
            // it ends when the entry is popped.
            val model: ObdSessionViewModel = viewModel {
                ObdSessionViewModel(SimulatedObdTransport(), ObdSource.SIMULATION)
            }
            ObdSessionScreen(model, onExit = { controller.popBackStack() }, onHome = { controller.goHome() })
        }
        composable(Routes.CONNECT) { entry ->
            val profile = EquipmentProfile.valueOf(entry.arguments?.getString("profile") ?: EquipmentProfile.OBD_PRO.name)
            // OBD uses the cyan accent, and every other profile uses the compression accent. The
            // session route chosen in onNext follows the same split.
            val accent = if (profile == EquipmentProfile.OBD_PRO) RrCianoObd else RrCompressionRelativo
            // Pops up to the connect route pattern inclusively, so the connect screen is removed
            // and pressing back from the live session returns to the module screen.
            val onNext: () -> Unit = {
                val next = if (profile == EquipmentProfile.OBD_PRO) Routes.OBD_DEVICE else Routes.COMPRESSION_DEVICE
                controller.navigate(next) { popUpTo(Routes.CONNECT) { inclusive = true } }
            }
            ConnectScreen(
                profile = profile,
                accent = accent,
                onBack = { controller.popBackStack() },
                onConnected = onNext,
                onOpenWifi = openWifi,
            )
        }
        composable(Routes.OBD_DEVICE) {
            // remember captures the link once per entry, so later changes to ActiveLink.current do
            // not swap the link under the running session.
            val link = remember { ActiveLink.current }
            if (link == null) {
                // Sem enlace ativo: volta à tela anterior.
                LaunchedEffect(Unit) { controller.popBackStack() }
            } else {
                // The WebSocket transport is built from the captured link's client and wsUrl only
                // on the entry's first composition with a link. After that, the view model holds
                // it for the life of the entry.
                val model: ObdSessionViewModel = viewModel {
                    ObdSessionViewModel(WebSocketObdTransport(link.client, link.wsUrl), ObdSource.DEVICE)
                }
                ObdSessionScreen(model, onExit = { controller.popBackStack() }, onHome = { controller.goHome() })
            }
        }
        composable(Routes.COMPRESSION_DEVICE) {
            val link = remember { ActiveLink.current }
            // Without an active link this route pops back, the same way the OBD device route does,
            // and never creates a compression view model.
            if (link == null) {
                LaunchedEffect(Unit) { controller.popBackStack() }
            } else {
                val model: CompressionSessionViewModel = viewModel {
                    // The compression device talks over HTTP, so its API takes the link's httpBase
                    // where the OBD session uses wsUrl.
                    CompressionSessionViewModel(HttpCompressionApi(link.client, link.httpBase), CompressionSource.DEVICE)
                }
                CompressionSessionScreen(model, onBack = { controller.popBackStack() }, onOpenHome = { controller.goHome() })
            }
        }
        composable(Routes.COMPRESSION_SIMULATION) {
            // The simulated API is paired with CompressionSource.SIMULATION so the session screen
            // can label its data as simulated.
            val model: CompressionSessionViewModel = viewModel {
                CompressionSessionViewModel(SimulatedCompressionApi(), CompressionSource.SIMULATION)
            }
            CompressionSessionScreen(model, onBack = { controller.popBackStack() }, onOpenHome = { controller.goHome() })
        }
    }
}

/**
 * Pops every entry above home while keeping home itself on top, so home is reused rather than
 * recreated. If home is not on the back stack, popBackStack pops nothing and returns false, and
 * this extension ignores that result.
 */
fun NavHostController.goHome() {
    popBackStack(Routes.HOME, inclusive = false)
}
