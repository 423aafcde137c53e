/*
 * Renders the OBD session screen by collecting the view model's state and view flows, wrapping
 * them in a Scaffold with a top bar, and passing the body's drawing to ObdContent
 * together with the shared confirmDelete flag. Every way out (system Back, the close button and
 * the home action) calls vm.end() before navigating, so the session is closed first. Two dialogs
 * are layered on top: one driven by confirmDelete, and one driven by the state's notice, which
 * stays until vm.dismissNotice clears it.
 */
package br.com.elvavio.app.obd.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.elvavio.app.obd.protocol.DtcKind
import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.protocol.ObdCategory
import br.com.elvavio.app.obd.session.LinkState
import br.com.elvavio.app.obd.session.ObdSessionState
import br.com.elvavio.app.obd.session.ObdSessionViewModel
import br.com.elvavio.app.obd.session.ObdSource
import br.com.elvavio.app.obd.session.ObdView
import br.com.elvavio.app.obd.session.ReadingQuality
import br.com.elvavio.app.obd.sim.SimInput
import br.com.elvavio.app.ui.components.RrTopBar
import br.com.elvavio.app.ui.components.StatusChip
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCianoObd
import br.com.elvavio.app.ui.theme.RrCianoObdClaro
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrErro
import br.com.elvavio.app.ui.theme.RrFundo
import br.com.elvavio.app.ui.theme.RrSucesso
import br.com.elvavio.app.ui.theme.RrSuperficie
import br.com.elvavio.app.ui.theme.RrSuperficie2
import br.com.elvavio.app.ui.theme.RrSuperficie3
import br.com.elvavio.app.ui.theme.RrTextoSuave
import br.com.elvavio.app.ui.theme.ShareTechMono
import java.util.Locale

/**
 * Tela da sessão OBD. Estado e navegação vêm da [vm].
 */
@Composable
fun ObdSessionScreen(
    vm: ObdSessionViewModel,
    onExit: () -> Unit,
    onHome: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen takes no updates in
    // the background.
    val obdState = vm.state.collectAsStateWithLifecycle()
    val view = vm.view.collectAsStateWithLifecycle()
    // The flag is kept with remember, not rememberSaveable, so it resets on configuration change;
    // it is passed to the body so the body can raise it.
    val confirmDelete = remember { mutableStateOf(false) }

    // Sair: encerra a sessão e volta pela navegação. O botão Voltar do Android
    // faz exatamente o mesmo que o [X].
    val exit = remember(vm, onExit) {
        {
            // The session is ended before onExit, so it is closed before navigation removes this
            // screen.
            vm.end()
            onExit()
        }
    }
    // While this screen is composed, system Back is intercepted and routed through exit instead of
    // popping directly.
    BackHandler(onBack = exit)

    Scaffold(
        topBar = {
            RrTopBar(
                title = "RR OBD PRO",
                subtitle = if (obdState.value.source == ObdSource.SIMULATION) "Simulação" else "Scanner",
                onClose = exit,
                actions = {
                    IconButton(onClick = { vm.end(); onHome() }, modifier = Modifier.testTag("btn_home_top")) {
                        ComposableSingletonsObdSessionScreenKt.homeIcon()
                    }
                },
            )
        },
        containerColor = RrFundo,
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.padding(padding).fillMaxSize().testTag("obd_session")) {
            // State holders are passed rather than values, and this is the BoxWithConstraints
            // scope, so the body can read the size limits.
            ObdContent(vm, obdState, view, confirmDelete, exit)
        }
    }

    // Confirmação antes de apagar os códigos de falha.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            modifier = Modifier.testTag("dialog_apagar"),
            title = ComposableSingletonsObdSessionScreenKt.clearDtcTitle,
            text = ComposableSingletonsObdSessionScreenKt.clearDtcText,
            confirmButton = { ClearDtcConfirmButton(vm, confirmDelete) },
            dismissButton = { ClearDtcDismissButton(confirmDelete) }
        )
    }

    // Aviso com o resultado de uma ação, até ser dispensado.
    val notice = obdState.value.notice
    // Both the OK button and an outside dismissal call vm.dismissNotice; the title follows
    // notice.ok, so ok=false shows "Não foi possível".
    if (notice != null) {
        AlertDialog(
            onDismissRequest = DismissNoticeAction(vm),
            title = { Text(if (notice.ok) "Concluído" else "Não foi possível") },
            text = { Text(notice.message) },
            confirmButton = {
                TextButton(
                    onClick = DismissNoticeAction(vm)
                ) { Text("OK") }
            }
        )
    }
}

/*
 * Lays out the OBD session screen as one scrolling column. From top to bottom it shows an optional
 * simulation banner, the status bar, the tab row, the content for the selected view, optional
 * simulation controls and a close button. Session state and the current view arrive as Compose
 * State objects and are read on each recomposition. Clearing trouble codes takes two steps: the
 * diagnostic view's clear action only raises showDtcConfirm, the confirm button lowers it and
 * calls clearDtcConfirmed, and the dismiss button only lowers it.
 */

/**
 * Must run inside a BoxWithConstraints because it reads maxWidth. For example, at 900.dp the
 * layout is wide and padded 24.dp, while at 600.dp it is narrow and padded 14.dp.
 */
@Composable
private fun BoxWithConstraintsScope.ObdContent(
    model: ObdSessionViewModel,
    state: State<ObdSessionState>,
    view: State<ObdView>,
    showDtcConfirm: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Layout largo a partir de 840.dp de largura disponível.
    val wide = maxWidth >= 840.dp

    // Uma única área rolável para toda a tela: barra de status, abas e conteúdo.
    // Nada fica grudado no topo — todo o conteúdo acompanha a rolagem.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(if (wide) 24.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The banner depends only on the session source, while the simulation controls further
        // down depend on model.simulation being non-null, so either can appear without the other.
        if (state.value.source == ObdSource.SIMULATION) {
            SimulationBanner()
        }
        StatusBar(state.value)
        // Keying remember on the model keeps the same callback instance while the model is
        // unchanged, and builds a new one if a different model is passed.
        Tabs(view.value, remember(model) { SelectObdViewAction(model) })

        // The when has no else branch, so every ObdView entry needs its own branch here. MOTOR and
        // TEMP share FieldGrid and differ only in the category used to filter the fields.
        when (view.value) {
            ObdView.PANEL -> Panel(state.value, wide)
            ObdView.MOTOR -> FieldGrid(state.value, LiveField.of(ObdCategory.MOTOR), wide)
            ObdView.TEMP -> FieldGrid(state.value, LiveField.of(ObdCategory.TEMP), wide)
            ObdView.O2 -> O2View(state.value, wide)
            ObdView.ELECTRIC -> ElectricView(state.value, wide)
            // The second callback only opens the confirmation; nothing is cleared until the
            // confirm button is pressed.
            ObdView.DIAG -> DiagView(
                state.value,
                remember(model) { ReadDtcAction(model) },
                remember { { showDtcConfirm.value = true } },
                remember(model) { ReconnectVehicleAction(model) },
            )
        }

        if (model.simulation != null) {
            SimulationControls(model)
        }

        OutlinedButton(
            onClick = onClose,
            modifier = Modifier.testTag("btn_encerrar"),
            border = BorderStroke(1.dp, RrCreme.copy(alpha = 0.6f)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = RrCreme),
        ) { Text("Encerrar") }
    }
}

/**
 * The flag is lowered before clearDtcConfirmed is called, so the confirmation closes on the same
 * click that requests the clear.
 */
@Composable
private fun ClearDtcConfirmButton(model: ObdSessionViewModel, showDtcConfirm: MutableState<Boolean>) {
    TextButton(
        onClick = remember(model) {
            {
                showDtcConfirm.value = false
                model.clearDtcConfirmed()
            }
        },
        modifier = Modifier.testTag("btn_confirmar_apagar"),
    ) { Text("Apagar") }
}

/**
 * Cancelling only lowers the flag and makes no call on the model.
 */
@Composable
private fun ClearDtcDismissButton(showDtcConfirm: MutableState<Boolean>) {
    TextButton(onClick = remember { { showDtcConfirm.value = false } }) { Text("Cancelar") }
}

/**
 * Shows fixed warning text on an RrAtencao fill at 12% alpha, framed by a full-strength RrAtencao
 * border.
 */
@Composable
private fun SimulationBanner() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("sim_banner"),
        shape = RoundedCornerShape(12.dp),
        color = RrAtencao.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, RrAtencao),
    ) {
        Text(
            "MODO TESTE (SIMULAÇÃO) — dados gerados, não do adaptador.",
            style = MaterialTheme.typography.labelSmall,
            color = RrAtencao,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/*
 * Builds a status bar from an ObdSessionState. A chip for the scanner link is always shown. A
 * vehicle chip appears only while the link is CONNECTED, and a data chip appears only when the
 * vehicle is also connected and hasData is set. Below the row come the link detail, shown only
 * when not connected, and any busy text.
 */

@Composable
private fun StatusBar(state: ObdSessionState) {
    // The when lists every LinkState value, so a new state has to get a label and colour here.
    val (scannerLabel, scannerColor) = when (state.link) {
        LinkState.CONNECTING -> "Scanner: conectando…" to RrTextoSuave
        // Firmware is appended only when it is non-null. For example, firmware "v1.5" gives
        // "Scanner conectado · v1.5".
        LinkState.CONNECTED -> "Scanner conectado" + (state.firmware?.let { " · $it" }.orEmpty()) to RrSucesso
        LinkState.NO_RESPONSE -> "Scanner sem resposta" to RrErro
        LinkState.INCOMPATIBLE -> "Protocolo incompatível" to RrErro
        LinkState.CLOSED -> "Sessão encerrada" to RrTextoSuave
        LinkState.FAILED -> "Sem conexão com o scanner" to RrErro
    }
    val vehicleChip: Pair<String, Color>? =
        if (state.link == LinkState.CONNECTED) {
            // Branches are tried in order, so a CAN failure outranks a connected vehicle.
            // Comparing with true or false lets null values fall through to the waiting label.
            when {
                state.canChipOk == false -> "Falha no módulo CAN do scanner" to RrErro
                state.vehicleConnected == true -> {
                    // Three ECUs add " · 3 módulo(s)", and an empty list adds nothing.
                    val ecus = if (state.ecus.isEmpty()) "" else " · ${state.ecus.size} módulo(s)"
                    ("Veículo conectado" + (state.vehicleProtocol?.let { " · $it" }.orEmpty()) + ecus) to RrSucesso
                }
                state.vehicleConnected == false -> "Sem comunicação com o veículo: ligue a ignição" to RrAtencao
                else -> "Veículo: aguardando o scanner" to RrTextoSuave
            }
        } else {
            null
        }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The test tag wraps the chip in a Box so that tests can find it by tag.
        Box(Modifier.testTag("chip_scanner")) {
            StatusChip(scannerLabel, scannerColor)
        }
        vehicleChip?.let { (label, color) ->
            Box(Modifier.testTag("chip_veiculo")) {
                StatusChip(label, color)
            }
        }
        // A null vehicleConnected hides this chip, just as false does.
        if (state.link == LinkState.CONNECTED && state.vehicleConnected == true && state.hasData) {
            StatusChip("Recebendo dados", RrCianoObdClaro)
        }
    }
    // A link detail that is still set is suppressed while connected.
    state.linkDetail?.takeIf { state.link != LinkState.CONNECTED }?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = RrTextoSuave)
    }
    // Texto da operação em curso, quando houver.
    state.busy?.let {
        Text(
            text = it,
            style = MaterialTheme.typography.bodyMedium,
            color = RrCianoObdClaro,
            modifier = Modifier.testTag("busy"),
        )
    }
}

/*
 * Builds the parts of the OBD session screen: a row of tabs for the ObdView entries and a card
 * showing one LiveField reading. The selected tab is not stored here, so the caller passes it in
 * and updates it through onSelect. The card reads the field's quality from ObdSessionState.
 * Quality sets the border color, and the value is formatted with a pt-BR decimal comma.
 */

/**
 * Draws one Surface per ObdView, and a tap calls onSelect with that view. The selected tab gets
 * the RrCianoObd fill and border, with RrFundo text for contrast.
 */
@Composable
private fun Tabs(selected: ObdView, onSelect: (ObdView) -> Unit) {
    // The horizontal scroll lets the tabs stay on one line even when they do not fit the screen
    // width.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tabs appear in the order the ObdView enum declares its entries.
        for (view in ObdView.entries) {
            val isOn = view == selected
            // The tag "tab_" plus the enum name gives each tab a stable handle for UI tests, so
            // renaming an entry also changes its tag.
            Surface(
                onClick = { onSelect(view) },
                modifier = Modifier.testTag("tab_${view.name}"),
                shape = RoundedCornerShape(10.dp),
                color = if (isOn) RrCianoObd else RrSuperficie,
                border = BorderStroke(1.dp, if (isOn) RrCianoObd else RrSuperficie3),
            ) {
                Text(
                    view.label,
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = if (isOn) RrFundo else RrCreme,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

// --- formatação -------------------------------------------------------------

// format uses dec decimal places. For example, 12.5 with one decimal
// becomes "12,5", and a null value shows as "--".
private fun format(v: Double?, dec: Int): String =
    if (v == null) "--" else String.format(Locale.forLanguageTag("pt-BR"), "%.${dec}f", v)

/**
 * LIVE returns null, meaning no note is needed. Every other quality returns a short pt-BR note
 * saying the reading is stale or missing.
 */
private fun qualityText(q: ReadingQuality): String? = when (q) {
    ReadingQuality.LIVE -> null
    ReadingQuality.PAUSED -> "Última leitura · categoria não está sendo lida"
    ReadingQuality.SCANNER_SILENT -> "Última leitura · scanner sem resposta"
    ReadingQuality.VEHICLE_OFFLINE -> "Última leitura · sem comunicação com o veículo"
    ReadingQuality.NO_DATA -> "Sem dado: não lido ou não suportado pelo veículo"
}

/**
 * Shows one field's label, formatted value and unit, drawn by ValueCardContent. When big is true
 * it uses the larger number and the taller card.
 */
@Composable
private fun ValueCard(
    state: ObdSessionState,
    field: LiveField,
    big: Boolean,
    modifier: Modifier = Modifier,
    label: String = field.label,
) {
    val quality = state.quality(field)
    // The border stays plain only for LIVE readings. Any other quality switches it to RrAtencao at
    // 35% alpha, while the last value stays on screen.
    Surface(
        modifier = modifier.testTag("valor_${field.key}"),
        shape = RoundedCornerShape(14.dp),
        color = RrSuperficie,
        border = BorderStroke(
            1.dp,
            if (quality == ReadingQuality.LIVE) RrSuperficie3 else RrAtencao.copy(alpha = 0.35f),
        ),
    ) {
        ValueCardContent(false, big, label, quality, state, field)
    }
}

/*
 * Renders one live OBD reading as card content: a label, the number with its unit, and an optional
 * warning line. The number comes from the session state's value map for the given field, formatted
 * with that field's decimal count. The reading quality controls both how faded the number looks
 * and whether a warning appears.
 */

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

/*
 * Renders live OBD values as grids of equal-width cards. Panel, FieldGrid and ElectricView turn
 * fields into ValueCard lambdas that wait for a Modifier, and Grid supplies the weight and height
 * modifiers once each card's row is known.
 */

@Composable
private fun Panel(state: ObdSessionState, wide: Boolean) {
    // Destaques para um olhar de dashboard: giro, velocidade, temperatura e tensão.
    val destaques = listOf(
        LiveField.RPM to "Rotação",
        LiveField.SPEED to "Velocidade",
        LiveField.COOLANT to "Temperatura do motor",
        LiveField.BATTERY to "Tensão (lida pela ECU)",
    )
    // Each lambda passes true and its label straight to ValueCard, deferring the card until Grid
    // calls it with a modifier.
    val items = destaques.map { (field, rotulo) ->
        @Composable { modifier: Modifier -> ValueCard(state, field, true, modifier, rotulo) }
    }
    // In wide mode the four highlights share one row; otherwise they form two rows of two.
    Grid(items = items, columns = if (wide) 4 else 2)
}

@Composable
private fun FieldGrid(state: ObdSessionState, campos: List<LiveField>, wide: Boolean) {
    val items = campos.map { field ->
        @Composable { modifier: Modifier -> ValueCard(state, field, false, modifier) }
    }
    // Example: five fields in narrow mode give rows of 2, 2 and 1, and the last row gets one
    // spacer.
    Grid(items = items, columns = if (wide) 3 else 2)
}

@Composable
private fun ElectricView(state: ObdSessionState, wide: Boolean) {
    // With one item, the card fills half the width in narrow mode or a third in wide mode, because
    // spacers take the remaining columns.
    FieldGrid(state, listOf(LiveField.CONTROL_VOLTAGE), wide)
    Text(
        "Valor informado pela ECU (PID 42). Pode ser diferente da tensão medida direto nos bornes da bateria.",
        style = MaterialTheme.typography.bodySmall,
        color = RrTextoSuave,
    )
}

@Composable
private fun Grid(items: List<@Composable (Modifier) -> Unit>, columns: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked keeps the order, and only the last row can be short. Empty items draw no rows,
        // and columns must be positive or chunked throws.
        items.chunked(columns).forEach { linha ->
            // Altura igual entre as células da mesma linha: o peso
            // distribui a largura e IntrinsicSize.Min expande cada
            // card até a altura do mais alto da linha.
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight comes from RowScope, so the modifier can only be built here.
                // fillMaxHeight then takes the row's intrinsic height.
                linha.forEach { item -> item(Modifier.weight(1f).fillMaxHeight()) }
                // Completa a linha incompleta com células invisíveis para que as existentes não se alarguem.
                repeat(columns - linha.size) {
                    // Spacers take only a width share and add no height.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/*
 * Renders the O₂ view of a live OBD session: the O2 fields, then a card whose canvas plots two
 * voltage traces from the session's o2History. O2Chart caches a draw lambda keyed on that history.
 * The lambda lays down a grid and then calls drawO2Series once per sensor, picking each pair's
 * first or second value.
 */

@Composable private fun O2View(state: ObdSessionState, wide: Boolean) {
    FieldGrid(state, LiveField.of(ObdCategory.O2), wide)
    Surface(shape = RoundedCornerShape(14.dp), color = RrSuperficie, border = BorderStroke(1.dp, RrSuperficie3)) {
        Column(Modifier.padding(16.dp)) {
            Text("Sondas O₂ · últimos 30 s (0 a 1 V)", color = RrCreme, style = MaterialTheme.typography.titleSmall)
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Each chip uses the same theme color that O2Chart gives its pair value, so Sensor
                // 1 is the first value and Sensor 2 the second.
                StatusChip("Sensor 1", RrCianoObdClaro); StatusChip("Sensor 2", RrAtencao)
            }
            O2Chart(state.o2History, Modifier.fillMaxWidth().height(if (wide) 220.dp else 160.dp))
        }
    }
}

@Composable private fun O2Chart(hist: List<Pair<Double?, Double?>>, modifier: Modifier) {
    // The lambda is rebuilt only when hist changes, so Canvas reuses it across recompositions with
    // the same history.
    val draw: DrawScope.() -> Unit = remember(hist) {
        {
            // Because y maps 1 V to the top, the three lines at 1/4, 2/4 and 3/4 of the height
            // mark 0.75 V, 0.5 V and 0.25 V.
            repeat(3) { i -> drawLine(RrSuperficie3, Offset(0f, size.height * (i + 1) / 4f), Offset(size.width, size.height * (i + 1) / 4f), strokeWidth = 1f) }
            // The second value is drawn first, so the first sensor's trace lies on top wherever
            // they overlap.
            drawO2Series(hist, ObdSessionState.O2_HISTORY_SIZE, { it.second }, RrAtencao)
            drawO2Series(hist, ObdSessionState.O2_HISTORY_SIZE, { it.first }, RrCianoObdClaro)
        }
    }
    Canvas(modifier.background(RrSuperficie2, RoundedCornerShape(10.dp)), draw)
}

// Samples are right-aligned in a window of windowSize slots; a null value breaks the line.
private fun DrawScope.drawO2Series(hist: List<Pair<Double?, Double?>>, windowSize: Int, pick: (Pair<Double?, Double?>) -> Double?, color: Color) {
    val points = Path(); var open = false
    hist.forEachIndexed { i, sample ->
        val v = pick(sample)
        if (v == null) open = false else {
            // With windowSize 150 and 10 samples, i=9 lands at width*149/149, the right edge, and
            // i=0 at width*140/149. Volts clamp to 0..1 and invert, so 0.45 V sits at 0.55 of the
            // height.
            val px = size.width * (i + windowSize - hist.size) / (windowSize - 1); val py = size.height * (1f - v.toFloat().coerceIn(0f, 1f))
            // open tells whether a segment is in progress, so the first sample after a gap starts
            // a new subpath instead of joining across it.
            if (!open) points.moveTo(px, py) else points.lineTo(px, py); open = true
        }
    }
    drawPath(points, color, style = Stroke(width = 3f))
}

/*
 * Draws the OBD diagnostic panel from one ObdSessionState snapshot: a status card, a row of
 * actions, an optional hint and, once results exist, the fault code list. A single flag, canDtc,
 * is worked out first and passed into the action row so that reading and clearing are gated by the
 * same rule. Clicks only go out through the three callbacks and nothing is changed here, so every
 * update arrives as a new state.
 */

/**
 * Emits its blocks one after another with no container of its own, so the caller's layout decides
 * how they stack.
 */
@Composable
private fun DiagView(
    state: ObdSessionState,
    onRead: () -> Unit,
    onClear: () -> Unit,
    onReconnect: () -> Unit,
) {
    // Ler/limpar exigem scanner conectado, veículo comunicando e nenhuma operação em andamento.
    val canDtc = state.link == LinkState.CONNECTED &&
        state.vehicleConnected == true &&
        state.busy == null

    Surface(
        shape = RoundedCornerShape(14.dp),
        color = RrSuperficie,
        border = BorderStroke(1.dp, RrSuperficie3),
    ) {
        // The card's contents come from VehicleInfo, which gets the whole state.
        Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            VehicleInfo(state)
        }
    }

    // FlowRow wraps the actions onto new lines when the width runs out, and passing its scope as
    // this lets the helper place items inside it.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DtcActions(onRead, canDtc, onClear, state, onReconnect)
    }

    // The hint is skipped while an operation runs. For example, with link CONNECTED,
    // vehicleConnected null and busy null, canDtc is false and the hint shows, but with busy set
    // it stays hidden.
    if (!canDtc && state.busy == null) {
        Text(
            "Ler e apagar ficam disponíveis com o scanner conectado e comunicando com o veículo.",
            style = MaterialTheme.typography.bodySmall,
            color = RrTextoSuave,
        )
    }

    // Copying the property to a local lets the null check smart-cast it for the block below.
    val dtc = state.dtc
    if (dtc != null) {
        Surface(
            modifier = Modifier.testTag("dtc_lista"),
            shape = RoundedCornerShape(14.dp),
            color = RrSuperficie,
            border = BorderStroke(1.dp, RrSuperficie3),
        ) {
            Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Códigos de falha", style = MaterialTheme.typography.titleMedium, color = RrCreme)
                // O estado da luz de injeção só aparece quando é conhecido.
                if (dtc.milKnown) {
                    StatusChip(
                        text = if (dtc.mil) "Luz de injeção ACESA" else "Luz de injeção apagada",
                        color = if (dtc.mil) RrErro else RrSucesso,
                    )
                }
                // A blank message adds no empty text line.
                if (dtc.message.isNotBlank()) {
                    Text(dtc.message, style = MaterialTheme.typography.bodyMedium, color = RrTextoSuave)
                }
                // One row per item, in list order. An empty list leaves just the header, chip and
                // message.
                dtc.items.forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The fixed 110dp width lines the codes up in one column, so the chips
                        // start at the same place.
                        Text(
                            d.code, modifier = Modifier.width(110.dp),
                            fontFamily = ShareTechMono, fontSize = 26.sp,
                            color = RrCreme,
                        )
                        // Falha confirmada em vermelho; as demais em âmbar.
                        StatusChip(
                            text = d.kind.label,
                            color = if (d.kind == DtcKind.CONFIRMED) RrErro else RrAtencao,
                        )
                        // The ECU text is indented 12dp from the chip.
                        Text(
                            d.ecu, modifier = Modifier.padding(start = 12.dp),
                            style = MaterialTheme.typography.bodyMedium, color = RrTextoSuave,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders the diagnostic and simulation panels of an OBD session screen with Jetpack Compose.
 * VehicleInfo reads vehicle fields from ObdSessionState, and DtcActions passes
 * the DTC read, clear and vehicle search actions back through caller-supplied callbacks, enabling
 * them from the link and busy state. InfoLine lays out each label and value row.
 * SimulationControls owns the bench flags and hands them to SimulationControlsContent.
 */

/** Modo diagnóstico: VIN, protocolo, módulos e firmware do scanner. */
@Composable
private fun VehicleInfo(state: ObdSessionState) {
    Text("Veículo", style = MaterialTheme.typography.titleMedium, color = RrCreme)
    InfoLine("VIN", state.vin)
    InfoLine("Protocolo", state.vehicleProtocol)
    // An empty ECU list becomes null, so InfoLine shows "--" instead of a blank value.
    // A list ["A", "B"] shows as "A, B".
    InfoLine("Módulos", state.ecus.takeIf { it.isNotEmpty() }?.joinToString(", "))
    InfoLine("Firmware do scanner", state.firmware)
}

/** Ações de DTC: ler, apagar (após confirmação) e procurar o veículo. */
@Composable
private fun FlowRowScope.DtcActions(
    onReadDtc: () -> Unit,
    canReadDtc: Boolean,
    onClearDtc: () -> Unit,
    state: ObdSessionState,
    onReconnect: () -> Unit,
) {
    Button(
        onClick = onReadDtc,
        enabled = canReadDtc,
        colors = ButtonDefaults.buttonColors(containerColor = RrCianoObd, contentColor = RrFundo),
        modifier = Modifier.testTag("btn_ler_dtc"),
        content = ComposableSingletonsObdSessionScreenKt.readDtcLabel,
    )
    // Clearing uses the same gate as reading. When the button is disabled, its border
    // switches from the error color to the neutral surface color.
    OutlinedButton(
        onClick = onClearDtc,
        enabled = canReadDtc,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = RrErro),
        border = BorderStroke(1.dp, if (canReadDtc) RrErro else RrSuperficie3),
        modifier = Modifier.testTag("btn_apagar_dtc"),
        content = ComposableSingletonsObdSessionScreenKt.clearDtcLabel,
    )
    // Searching does not need the vehicle. It is enabled only while the link is
    // CONNECTED and busy is null, so any non-null busy value disables it.
    OutlinedButton(
        onClick = onReconnect,
        enabled = state.link == LinkState.CONNECTED && state.busy == null,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = RrCreme),
        border = BorderStroke(1.dp, RrSuperficie3),
        modifier = Modifier.testTag("btn_procurar_veiculo"),
        content = ComposableSingletonsObdSessionScreenKt.searchVehicleLabel,
    )
}

@Composable
private fun InfoLine(label: String, value: String?) {
    // Rótulo em coluna fixa de 170dp; valor em fonte mono ao lado, "--" quando ausente.
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 170dp width keeps the values of successive rows in one aligned column.
        Text(
            label,
            color = RrTextoSuave,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(170.dp),
        )
        Text(
            value ?: "--",
            color = RrCreme,
            fontFamily = ShareTechMono,
            fontWeight = FontWeight.Normal,
            fontSize = 16.sp,
        )
    }
}

/**
 * Modo simulação: painel de controles do simulador, com borda na cor de atenção.
 */
@Composable
private fun SimulationControls(vm: ObdSessionViewModel) {
    // These three flags are remembered per composition and start as true, as the simulator does.
    // They survive recomposition but reset when the panel leaves the composition.
    val ignitionOn = remember { mutableStateOf(true) }
    val engineOn = remember { mutableStateOf(true) }
    val scannerResponding = remember { mutableStateOf(true) }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = RrSuperficie,
        border = BorderStroke(1.dp, RrAtencao.copy(alpha = 0.4f)),
    ) {
        SimulationControlsContent(vm, ignitionOn, engineOn, scannerResponding)
    }
}

/*
 * Renders the virtual bench controls for a simulated OBD session: a titled column whose flow row
 * holds three toggle buttons for ignition, engine and scanner response. The caller owns the three
 * MutableState flags and passes them in. Each click first flips its flag and then calls
 * model.simulate with a SimInput built from the new value, so the view model receives the same
 * state the label shows after recomposition. The engine button depends on the ignition flag, and
 * switching ignition off also clears the engine flag.
 */

// Section: Controles da simulação (só na bancada virtual)

@Composable
private fun SimulationControlsContent(
    model: ObdSessionViewModel,
    ignitionOn: MutableState<Boolean>,
    engineOn: MutableState<Boolean>,
    scannerResponding: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Bancada virtual (só na simulação)",
            style = MaterialTheme.typography.titleSmall,
            color = RrAtencao
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Declared as a FlowRowScope extension so that this FlowRow lays out and wraps the
            // buttons directly.
            SimulationControlsRow(model, ignitionOn, engineOn, scannerResponding)
        }
    }
}

@Composable
private fun FlowRowScope.SimulationControlsRow(
    model: ObdSessionViewModel,
    ignitionOn: MutableState<Boolean>,
    engineOn: MutableState<Boolean>,
    scannerResponding: MutableState<Boolean>,
) {
    // The label names the action the click will take, not the current state: with ignition off it
    // reads "Ligar ignição".
    val ignitionLabel = if (ignitionOn.value) "Desligar ignição" else "Ligar ignição"
    // Switching ignition off sends only SimInput.Ignition(false). The engine flag is cleared
    // locally, so when ignition comes back on the engine button starts from "Ligar motor".
    SimButton(
        ignitionLabel,
        "sim_ignicao",
        onClick = {
            ignitionOn.value = !ignitionOn.value
            if (!ignitionOn.value) {
                // Ignição desliga: motor desliga junto.
                engineOn.value = false
            }
            model.simulate(SimInput.Ignition(ignitionOn.value))
        }
    )
    val engineLabel = if (engineOn.value) "Desligar motor" else "Ligar motor"
    // The button is disabled while ignition is off, so the engine can be toggled only while
    // ignition is on.
    SimButton(
        engineLabel, "sim_motor",
        enabled = ignitionOn.value,
        onClick = {
            engineOn.value = !engineOn.value
            model.simulate(SimInput.Engine(engineOn.value))
        }
    )
    // While the scanner responds (true), the button offers to cut it off, and a click sends
    // ScannerResponding(false).
    val scannerLabel = if (scannerResponding.value) "Simular scanner sem resposta"
    else "Scanner volta a responder"
    SimButton(
        scannerLabel,
        "sim_scanner",
        onClick = {
            scannerResponding.value = !scannerResponding.value
            model.simulate(SimInput.ScannerResponding(scannerResponding.value))
        }
    )
}

@Composable
private fun SimButton(label: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The testTag lets UI tests find each button. The border changes from RrAtencao to
    // RrSuperficie3 when the button is disabled, so the engine button visibly greys out.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = RrCreme
        ),
        border = BorderStroke(1.dp, if (enabled) RrAtencao else RrSuperficie3)
    ) {
        Text(label)
    }
}
