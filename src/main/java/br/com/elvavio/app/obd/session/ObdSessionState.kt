/*
 * Immutable OBD session state: each event (link opened, link closed, decoded message, clock tick)
 * returns a new copy, and the state never changes in place. onOpened must come first, because it
 * stamps the openedAt and lastMessageAt values that onTick measures its timeouts from. onMessage
 * and checkCompatibility count valid and unrecognised messages. onTick turns silence or a run of
 * unrecognised messages into NO_RESPONSE or INCOMPATIBLE. quality then combines the link, the
 * vehicle flag and the active categories into a status for each field.
 */
package br.com.elvavio.app.obd.session

import br.com.elvavio.app.obd.protocol.LiveField
import br.com.elvavio.app.obd.protocol.ObdCategory
import br.com.elvavio.app.obd.protocol.ObdMessage

/**
 * Máquina de estado pura da sessão OBD-II.
 *
 * Pura (sem Android, sem IO): recebe o [ObdSource] e eventos
 * (mensagens decodificadas, abertura/queda de ligação). A regra central —
 * **só número completo com scanner↔veículo online; nunca
 * "último valor + LIVE"** — fica em [quality].
 *
 * Classificação em 4 camadas:
 *  1. App ↔ atividade OBD      → [link]
 *  2. RR OBD PRO ↔ app         → [recognizedCount] (formato reconhecido)
 *  3. Scanner ↔ veículo        → [vehicleConnected] (e [firmware]/`canChipOk`)
 *  4. Categoria/PID            → [quality] ([values]/[activeCategories])
 */
data class ObdSessionState(
    val source: ObdSource,
    val link: LinkState = LinkState.CONNECTING,
    val linkDetail: String? = null,
    val openedAt: Long? = null,
    /** Última mensagem de QUALQUER tipo — base da hierarquia de timeouts. */
    val lastMessageAt: Long? = null,
    val recognizedCount: Int = 0,
    val invalidCount: Int = 0,
    val unknownCount: Int = 0,
    // Camada 2/3 — scanner
    val firmware: String? = null,
    val canChipOk: Boolean? = null,
    val vehicleConnected: Boolean? = null,
    // Protocolo do veículo informado pelo scanner.
    val vehicleProtocol: String? = null,
    val vin: String? = null,
    val ecus: List<String> = emptyList(),
    // Dados
    val values: Map<LiveField, Double?> = emptyMap(),
    val liveAt: Long? = null,
    val activeCategories: Set<ObdCategory> = emptySet(),
    val o2History: List<Pair<Double?, Double?>> = emptyList(),
    val dtc: ObdMessage.Dtc? = null,
    val busy: String? = null,
    val notice: Notice? = null,
) {
    /**
     * Set only by a Live message, so a session that has received only Status or Dtc messages has
     * no data.
     */
    val hasData: Boolean get() = liveAt != null

    /**
     * The checks run in order and the first match wins. For example, a field with a value, a
     * CONNECTED link and vehicleConnected still null gives VEHICLE_OFFLINE.
     */
    fun quality(field: LiveField): ReadingQuality {
        // Missing data outranks every link problem, so a field that was never received reports
        // NO_DATA even after the link fails.
        if (values[field] == null) return ReadingQuality.NO_DATA
        // onClosed and onTick leave values in place, so old numbers are reported as silent rather
        // than live.
        if (link == LinkState.NO_RESPONSE || link == LinkState.FAILED || link == LinkState.CLOSED) {
            return ReadingQuality.SCANNER_SILENT
        }
        // A null flag, when no Status or Live message has arrived, counts as offline, just like
        // false.
        if (vehicleConnected != true) return ReadingQuality.VEHICLE_OFFLINE
        if (field.category !in activeCategories) return ReadingQuality.PAUSED
        return ReadingQuality.LIVE
    }

    // ─── transições ──────────────────────────────────────────────────────────

    fun onOpened(now: Long): ObdSessionState =
        copy(link = LinkState.CONNECTED, linkDetail = null, openedAt = now, lastMessageAt = now)

    /**
     * values, the vehicle flag and the counters are kept, so quality can still describe the last
     * readings after closing.
     */
    fun onClosed(reason: String, error: Boolean): ObdSessionState = copy(
        link = if (error) LinkState.FAILED else LinkState.CLOSED,
        linkDetail = reason,
        busy = null,
    )

    /**
     * Invalid and Unknown return straight out of the when, skipping the final let. They are not
     * counted as recognised, and they do not lift NO_RESPONSE or INCOMPATIBLE.
     */
    fun onMessage(msg: ObdMessage, now: Long): ObdSessionState {
        // Any message, recognised or not, resets the silence timer that onTick checks.
        val base = copy(lastMessageAt = now)
        return when (msg) {
            is ObdMessage.Invalid ->
                return base.copy(invalidCount = base.invalidCount + 1).checkCompatibility()
            is ObdMessage.Unknown ->
                return base.copy(unknownCount = base.unknownCount + 1).checkCompatibility()
            is ObdMessage.Live -> base.copy(
                values = msg.values,
                vehicleConnected = msg.vehicleConnected,
                liveAt = now,
                // histórico alimentado só por leituras Live
                o2History = (o2History + (msg.values[LiveField.O2S1_VOLT] to msg.values[LiveField.O2S2_VOLT]))
                    .takeLast(O2_HISTORY_SIZE),
            )
            is ObdMessage.Status -> base.copy(
                firmware = msg.firmware,
                canChipOk = msg.canChipOk,
                vehicleConnected = msg.vehicleConnected,
                // zera se o veículo não está conectado ou o protocolo veio vazio.
                vehicleProtocol = msg.protocol.takeIf { msg.vehicleConnected && it.isNotBlank() },
                vin = msg.vin.takeIf { it.isNotBlank() },
                ecus = msg.ecus,
                busy = null,
            )
            is ObdMessage.Dtc -> base.copy(dtc = msg, busy = null)
            is ObdMessage.Busy -> base.copy(busy = msg.message)
            is ObdMessage.ClearResult -> base.copy(
                busy = null,
                notice = Notice(msg.ok, msg.message),
            )
        }.let { s ->
            // resposta válida do scanner ⇒ link de pé; e conta mais uma válida.
            val link = if (s.link == LinkState.NO_RESPONSE || s.link == LinkState.INCOMPATIBLE) {
                // Only NO_RESPONSE and INCOMPATIBLE recover here; FAILED, CLOSED and CONNECTING
                // are kept as they are.
                LinkState.CONNECTED // LINK OK; a categoria decide
            } else s.link
            s.copy(link = link, recognizedCount = s.recognizedCount + 1)
        }
    }

    /** Avança relógio: quedas silenciosas do scanner (timeouts distintos). */
    fun onTick(now: Long): ObdSessionState {
        // 1) Scanner sumiu DEPOIS de conectado — NO LINK.
        if (link == LinkState.CONNECTED &&
            lastMessageAt != null &&
            now - lastMessageAt > SCANNER_TIMEOUT_MS
        ) {
            // The strict comparison means that with lastMessageAt 10000, a tick at 13000 changes
            // nothing and a tick at 13001 gives NO_RESPONSE. This check runs first, so silence
            // wins over incompatibility.
            return copy(link = LinkState.NO_RESPONSE, busy = null)
        }
        // 2) Conectou mas o serviço nunca reconheceu o equipamento.
        if (link == LinkState.CONNECTED && recognizedCount == 0 &&
            invalidCount + unknownCount > 0 &&
            openedAt != null && now - openedAt > IDENTIFY_TIMEOUT_MS
        ) {
            // This only fires after at least one unrecognised message; a fully silent scanner is
            // caught by the first check instead.
            return copy(
                link = LinkState.INCOMPATIBLE,
                linkDetail = "Nenhuma mensagem do RR OBD PRO recebida.",
            )
        }
        // No timeout has expired, so the same instance is returned.
        return this
    }

    private fun checkCompatibility(): ObdSessionState {
        // No transition here lowers recognizedCount, so after one recognised message this check
        // can no longer trigger. The fifth unrecognised message, with none recognised, gives
        // INCOMPATIBLE.
        return if (recognizedCount == 0 && invalidCount + unknownCount >= INCOMPATIBLE_AFTER) {
            copy(
                link = LinkState.INCOMPATIBLE,
                linkDetail = "O equipamento respondeu em um formato desconhecido.",
            )
        } else {
            this
        }
    }

    companion object {
        /** Timeout de scanner SILENCIOSO (≠ desconexão física, ≠ response timeout). */
        const val SCANNER_TIMEOUT_MS: Long = 3_000L
        /** Prazo para provar compatibilidade após conectar. */
        const val IDENTIFY_TIMEOUT_MS: Long = 5_000L
        /** Mensagens inválidas/desconhecidas sem nenhuma reconhecida ⇒ incompatibilidade provável. */
        const val INCOMPATIBLE_AFTER = 5
        /**
         * Once a Live message would make 151 entries, takeLast drops the oldest pair.
         */
        const val O2_HISTORY_SIZE = 150
    }
}
