/*
 * Integration stages for the devices, each carrying a Portuguese display label.
 */
package br.com.elvavio.app.core.product

/** Onde está a integração de cada aparelho. */
enum class IntegrationStage(val label: String) {
    IN_INTEGRATION("Em integração"),
    PROTOTYPE("Em desenvolvimento"),
    ONLINE("Requer internet"),
}
