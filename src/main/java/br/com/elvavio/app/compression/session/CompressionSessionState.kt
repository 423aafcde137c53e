/*
 * Immutable session state that moves forward by returning copies: onStatus, onForeign and
 * onFailure each take the current state and give back the next one, so callers must keep the
 * returned value. A valid STATUS marks the link connected, resets the failure count and adds the
 * battery voltage to a bounded trace. Foreign replies and failures can only worsen the link, and
 * only once their counts reach a threshold. The caller supplies the time as now, and it is
 * compared against TIMEOUT_MS.
 */
package br.com.elvavio.app.compression.session

import br.com.elvavio.app.compression.protocol.AbsoluteCylinder
import br.com.elvavio.app.compression.protocol.CompressionStatus
import br.com.elvavio.app.compression.protocol.RelativeResults

/**
 * Estado puro e reduzível da sessão.
 */
data class CompressionSessionState(
    val source: CompressionSource,
    val link: CompLink = CompLink.CONNECTING,
    /** Último STATUS válido: null = ainda não conectou. */
    val status: CompressionStatus? = null,
    /** Instante do último STATUS válido — base do watchdog. */
    val lastOkAt: Long? = null,
    /** Falhas consecutivas. */
    val failures: Int = 0,
    /** Respostas alheias recebidas. */
    val foreignReplies: Int = 0,
    /** Resultados do modo absoluto. */
    val absolute: List<AbsoluteCylinder> = emptyList(),
    /** Último resultado relativo conhecido. */
    val relative: RelativeResults? = null,
    /** Tab ativa. */
    val tab: CompTab = CompTab.ABSOLUTE,
    /** Unidade de exibição de pressão. */
    val unit: PressureUnit = PressureUnit.BAR,
    val error: String? = null,
    /** Envio em andamento. */
    val sending: Boolean = false,
    /** Tensão da bateria a cada STATUS (últimas TRACE_SIZE amostras). */
    val voltageTrace: List<Double> = emptyList(),
) {
    /**
     * true quando há vínculo operacional: conectado e com um STATUS válido recebido.
     */
    val live: Boolean get() = link == CompLink.CONNECTED && status != null

    /** Recebeu STATUS válido: vínculo conectado e falhas zeradas. */
    fun onStatus(s: CompressionStatus, now: Long): CompressionSessionState = copy(
        link = CompLink.CONNECTED,
        status = s,
        lastOkAt = now,
        failures = 0,
        voltageTrace = (voltageTrace + listOfNotNull(s.battery)).takeLast(TRACE_SIZE),
    )

    /** Resposta alheia: sem STATUS válido, a terceira marca o vínculo como incompatível. */
    fun onForeign(): CompressionSessionState = copy(
        foreignReplies = foreignReplies + 1,
        link = if (status == null && foreignReplies + 1 >= 3) CompLink.INCOMPATIBLE else link,
    )

    /** Falha de leitura: após 3 falhas sem STATUS recente, marca sem resposta. */
    fun onFailure(now: Long): CompressionSessionState {
        // Adds this failure to the count, which only onStatus resets.
        val newFailures = failures + 1
        // Stale when no STATUS has ever arrived or the last one is older than TIMEOUT_MS; for
        // example, lastOkAt 1000 and now 4500 give 3500 > 3000, so it is stale.
        val staleEnough = lastOkAt == null || now - lastOkAt > TIMEOUT_MS
        // This method never changes a CLOSED link, and it sets NO_RESPONSE only when there are at
        // least three failures and the state is stale.
        return copy(
            failures = newFailures,
            link = if (link == CompLink.CLOSED || newFailures < 3 || !staleEnough) link
                   else CompLink.NO_RESPONSE,
        )
    }

    /**
     * TIMEOUT_MS is the staleness window used by onFailure, in the same units as now.
     */
    companion object {
        const val POLL_MS = 250L
        const val TIMEOUT_MS = 3000L
        const val RESULTS_MS = 1500L
        /** Amostras mantidas em voltageTrace. */
        const val TRACE_SIZE = 120
    }
}
