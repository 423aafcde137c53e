/*
 * Stores the kiosk PIN as a hex SHA-256 digest of a fixed prefix plus the PIN, so KitMode compares
 * hashes; isValid accepts 4 to 8 digits.
 */
package br.com.elvavio.app.kit

import java.security.MessageDigest

/** PIN do quiosque em texto puro não vai pra prefs: guarda-se só o hash. */
object KitPin {

    fun hash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("rr-kit:$pin".toByteArray())
        // This produces 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun matches(pin: String, storedHash: String): Boolean = hash(pin) == storedHash

    fun isValid(pin: String): Boolean = pin.length in 4..8 && pin.all { it.isDigit() }
}
