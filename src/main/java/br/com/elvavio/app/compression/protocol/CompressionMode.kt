/*
 * Pairs each firmware mode with the integer the firmware reports for it.
 */
package br.com.elvavio.app.compression.protocol

/** Firmware operating mode (`/status` "mode"). */
enum class CompressionMode(val wire: Int) {
    HOME(0), ABSOLUTE(1), RELATIVE(2);
}
