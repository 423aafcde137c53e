/*
 * Holds the fixed Portuguese pieces of an OBD session screen as composable lambdas: a home icon,
 * button labels, the texts of an erase-codes confirmation dialog and a simulation banner. Each is
 * a val of one object, so each lambda is built once and shared by every caller. Those typed
 * RowScope.() -> Unit fit Row-based slots such as Material3 button content, and the plain () ->
 * Unit ones fit icon, title or text slots. None reads state, so each draws the same every time.
 */
package br.com.elvavio.app.obd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.elvavio.app.ui.theme.BebasNeue
import br.com.elvavio.app.ui.theme.RrAtencao
import br.com.elvavio.app.ui.theme.RrCreme
import br.com.elvavio.app.ui.theme.RrErro

/**
 * Kotlin initializes this object on first access, and all its lambdas are created together at that
 * point.
 */
internal object ComposableSingletonsObdSessionScreenKt {
    /**
     * The contentDescription is what screen readers announce for this otherwise text-free icon.
     */
    internal val homeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = "Tela de seleção"
        )
    }

    internal val endSessionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Encerrar sessão")
    }

    internal val clearDtcTitle: @Composable () -> Unit = {
        Text(text = "Apagar códigos de falha?")
    }

    /**
     * The two \n characters put a blank line between the note on what gets lost and the engine-off
     * instruction.
     */
    internal val clearDtcText: @Composable () -> Unit = {
        Text(text =
                        "Os códigos e a luz de injeção serão apagados em todos os módulos que " +
                        "aceitarem. Os dados guardados junto com as falhas também se perdem.\n\n" +
                        "Faça com o motor DESLIGADO e a ignição ligada. O scanner recusa se o " +
                        "motor estiver funcionando.")
    }

    /**
     * Only this confirm label sets a color (RrErro); Cancelar and OK use the default content
     * color.
     */
    internal val clearDtcConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Apagar códigos", color = RrErro)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    internal val simulationBanner: @Composable () -> Unit = {
        Row(
        modifier =
            Modifier
                .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Vertical centering lines up this 24sp title with the smaller bodyMedium note, which
        // starts 12dp after it.
        Text(text = "SIMULAÇÃO", color = RrAtencao, fontFamily = BebasNeue, fontSize = 24.sp)
        Text(
            modifier = Modifier.padding(start = 12.dp),
            text =
                "Dados gerados pelo app no formato do firmware V15. Não é leitura de um veículo.",
            style = MaterialTheme.typography.bodyMedium, color = RrCreme
        )
    } }

    internal val readDtcLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ler códigos")
    }

    /**
     * The trailing ellipsis sets this label apart from the dialog's confirm label "Apagar
     * códigos".
     */
    internal val clearDtcLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Apagar códigos…")
    }

    internal val searchVehicleLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Procurar veículo")
    }
}
