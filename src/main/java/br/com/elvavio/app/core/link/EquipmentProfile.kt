/*
 * Lists supported equipment with the network name and credentials used to join it; every listed
 * profile keeps the default host.
 */
package br.com.elvavio.app.core.link

enum class EquipmentProfile(
    val displayName: String,
    val ssid: String,
    val password: String,
    private val defaultHost: String = "192.168.4.1",
) {
    OBD_PRO(
        displayName = "RR OBD PRO",
        ssid = "RR OBD Pro",
        password = "12345678",
    ),
    COMPRESSION(
        displayName = "RR Compression Pro",
        ssid = "RR COMPRESSION",
        password = "12345678",
    );

    /** Read at each use: the JVM property rr.equipment.host points every device at another machine. */
    val host: String get() = System.getProperty("rr.equipment.host", defaultHost)
}
