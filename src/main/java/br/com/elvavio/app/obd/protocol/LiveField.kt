/*
 * Lists the live OBD metrics, each pairing a payload key with a label, unit, decimal count and
 * category. of() returns the metrics of one category in declaration order, so reordering the
 * entries changes that list.
 */
package br.com.elvavio.app.obd.protocol

/**
 * Mapeamento das chaves de payload do live OBD para o card da tela,
 * agrupadas por [ObdCategory].
 */
enum class LiveField(
    val key: String,
    val label: String,
    val unit: String,
    val decimals: Int,
    val category: ObdCategory,
) {
    // ---- Motor ----------------------------------------------------------
    RPM("rpm", "Rotação do motor", "rpm", 0, ObdCategory.MOTOR),
    SPEED("speed", "Velocidade", "km/h", 0, ObdCategory.MOTOR),
    ENGINE_LOAD("engine_load", "Carga do motor", "%", 1, ObdCategory.MOTOR),
    THROTTLE_A("throttle_a", "Posição da borboleta", "%", 1, ObdCategory.MOTOR),
    IGNITION_ADVANCE("ignition_advance", "Avanço de ignição", "°", 1, ObdCategory.MOTOR),
    DEMAND_TORQUE("demand_torque", "Torque solicitado", "%", 0, ObdCategory.MOTOR),
    ACTUAL_TORQUE("actual_torque", "Torque real", "%", 0, ObdCategory.MOTOR),

    // ---- Temperaturas ---------------------------------------------------
    COOLANT("coolant", "Líquido de arrefecimento", "°C", 0, ObdCategory.TEMP),
    INTAKE("intake", "Ar de admissão", "°C", 0, ObdCategory.TEMP),
    AMBIENT_TEMP("ambient_temp", "Temperatura ambiente", "°C", 0, ObdCategory.TEMP),
    OIL_TEMP("oil_temp", "Óleo do motor", "°C", 0, ObdCategory.TEMP),

    // ---- Sensores de oxigênio (banco 1) ---------------------------------
    O2S1_VOLT("o2s1_volt", "Sonda O₂ banco 1 sensor 1", "V", 3, ObdCategory.O2),
    /**
     * The oxygen sensor voltages carry three decimals, the most of any entry; BATTERY and
     * CONTROL_VOLTAGE carry two.
     */
    O2S2_VOLT("o2s2_volt", "Sonda O₂ banco 1 sensor 2", "V", 3, ObdCategory.O2),

    // ---- Elétrico -------------------------------------------------------
    BATTERY("battery", "Tensão (lida pela ECU)", "V", 2, ObdCategory.ELECTRIC),
    CONTROL_VOLTAGE("control_voltage", "Tensão do módulo de controle", "V", 2, ObdCategory.ELECTRIC);

    /**
     * For example, of(ObdCategory.O2) yields O2S1_VOLT then O2S2_VOLT, and a category with no
     * entries yields an empty list.
     */
    companion object {
        /** Métricas que pertencem a uma categoria. */
        fun of(category: ObdCategory): List<LiveField> =
            entries.filter { it.category == category }
    }
}
