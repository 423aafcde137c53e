/*
 * Catalog of the devices the app handles. Each entry holds fixed Portuguese texts, an
 * IntegrationStage and a string id. fromId maps an id back to its entry.
 */
package br.com.elvavio.app.core.product

/**
 * Catálogo dos aparelhos controlados pelo app.
 *
 * - [stage] diz em que ponto está a integração do aparelho.
 */
enum class RrProduct(
    val id: String,
    val displayName: String,
    val tagline: String,
    val description: String,
    val stage: IntegrationStage,
    /** Instrução de quem usa. */
    val integrationNote: String,
) {
    /**
     * OBD_PRO and COMPRESSION_PRO both sit in IN_INTEGRATION, and their notes tell users the app
     * joins the device's own Wi-Fi.
     */
    OBD_PRO(
        id = "obd",
        displayName = "RR OBD PRO",
        tagline = "Diagnóstico veicular",
        description = "Dados ao vivo, códigos de falha e informações do veículo pela rede CAN.",
        stage = IntegrationStage.IN_INTEGRATION,
        integrationNote = "Ligue o RR OBD PRO no conector de diagnóstico do veículo e toque em " +
            "\"Conectar ao scanner\": o app entra sozinho no Wi-Fi do scanner. Para conhecer " +
            "as telas sem o scanner, use a simulação.",
    ),
    COMPRESSION_PRO(
        id = "compression",
        displayName = "RR Compression Pro",
        tagline = "Compressão absoluta e relativa",
        description = "Pressão por cilindro em bar e psi e comparação relativa entre cilindros.",
        stage = IntegrationStage.IN_INTEGRATION,
        integrationNote = "Ligue o RR Compression Pro e toque em \"Conectar ao RR Compression\": " +
            "o app entra sozinho no Wi-Fi do aparelho. A medição é feita pelo aparelho e o app " +
            "mostra os resultados. O relatório em PDF sai pela página do próprio aparelho.",
    ),
    /**
     * This is the only PROTOTYPE entry, and its note tells users the device is still in
     * development.
     */
    TPMS(
        id = "tpms",
        displayName = "RR TPMS",
        tagline = "Sensores de pressão dos pneus",
        description = "Ativação e leitura de ID, pressão, temperatura, bateria, frequência e sinal.",
        stage = IntegrationStage.PROTOTYPE,
        integrationNote = "O RR TPMS está em desenvolvimento. Quando for lançado, a leitura e a " +
            "ativação dos sensores vão aparecer aqui.",
    ),
    /**
     * This is the ONLINE entry, and its note says login happens on the web platform rather than in
     * the app.
     */
    MANAGER(
        id = "manager",
        displayName = "RR Manager",
        tagline = "Gestão da oficina",
        description = "Clientes e veículos, orçamentos pelo WhatsApp, financeiro e relatórios.",
        stage = IntegrationStage.ONLINE,
        integrationNote = "O RR Manager funciona pela internet, em gestao-oficina.example. O login é " +
            "feito na própria plataforma: o app não vê nem guarda a sua senha.",
    );

    companion object {
        /**
         * Linear search over entries comparing ids exactly, so "OBD" does not match "obd". A null
         * or unknown id returns null. If two entries shared an id, the first declared would win.
         */
        fun fromId(id: String?): RrProduct? = entries.firstOrNull { it.id == id }
    }
}
