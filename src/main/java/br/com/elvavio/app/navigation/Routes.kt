/*
 * Defines the route strings for navigation. Patterns with braces are templates, and the builder
 * functions below fill in their placeholders.
 */
package br.com.elvavio.app.navigation

import br.com.elvavio.app.core.link.EquipmentProfile
import br.com.elvavio.app.core.product.RrProduct

object Routes {
    const val SETTINGS = "settings"
    const val WIFI = "wifi"
    const val HOME = "home"
    const val MANAGER = "manager"
    const val COMPRESSION_DEVICE = "compression/aparelho"
    const val COMPRESSION_SIMULATION = "compression/simulacao"
    const val OBD_DEVICE = "obd/aparelho"
    const val OBD_SIMULATION = "obd/simulacao"

    const val MODULE = "module/{id}"
    /**
     * Builds a concrete CONNECT route by putting the profile's name in the {profile} slot.
     */
    fun connect(p: EquipmentProfile) = "connect/${p.name}"
    const val CONNECT = "connect/{profile}"

    /** Manutenção. */
    const val MAINTENANCE = "manutencao"

    /** Tela de abertura. */
    const val STARTUP = "startup"

    /**
     * Every product except MANAGER fills MODULE's {id} slot with the product id.
     */
    fun forProduct(product: RrProduct): String = when (product) {
        // O Manager tem rota própria.
        RrProduct.MANAGER -> MANAGER
        else -> "module/${product.id}"
    }
}
