/*
 * Names how an EquipmentLink was set up, stored in its kind.
 */
package br.com.elvavio.app.core.link

enum class LinkKind {
    WIFI_APP,
    WIFI_MANUAL,
    PC_TEST,
}
