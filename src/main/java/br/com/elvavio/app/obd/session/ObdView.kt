/*
 * Lists the hub screens, each with its label and the categories it needs subscribed. When the
 * screen changes, the session diffs the two sets to choose which categories to enable or disable.
 */
package br.com.elvavio.app.obd.session

import br.com.elvavio.app.obd.protocol.ObdCategory

/**
 * Telas do hub.
 *
 * Cada tela carrega as categorias que precisa manter assinadas.
 */
enum class ObdView(val label: String, val categories: Set<ObdCategory>) {
    PANEL("Painel", setOf(ObdCategory.MOTOR, ObdCategory.TEMP, ObdCategory.ELECTRIC)),
    MOTOR("Motor", setOf(ObdCategory.MOTOR)),
    TEMP("Temperaturas", setOf(ObdCategory.TEMP)),
    O2("Sensores O₂", setOf(ObdCategory.O2)),
    ELECTRIC("Elétrico", setOf(ObdCategory.ELECTRIC)),
    // Diagnóstico não assina nenhuma categoria.
    DIAG("Diagnóstico", emptySet()),
}
