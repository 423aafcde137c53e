/*
 * Names the metric groups. wireName feeds ObdCommand's enable and disable strings, and label holds
 * a readable title.
 */
package br.com.elvavio.app.obd.protocol

/** Categoria de métricas do live OBD. */
enum class ObdCategory(val wireName: String, val label: String) {
    MOTOR("Motor", "Motor"),
    TEMP("Temp", "Temperaturas"),
    O2("O2", "Sensores O₂"),
    ELECTRIC("Electric", "Elétrico"),
}
