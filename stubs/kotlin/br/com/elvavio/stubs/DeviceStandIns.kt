/*
 * Starts both device stand-ins on this machine on the devices' own ports (compression 80, scanner
 * 81) and keeps them up until the process is stopped; the app reaches them through the PC test or
 * with the JVM property rr.equipment.host pointing at this machine.
 */
package br.com.elvavio.stubs

fun main() {
    CompressionStandIn(80).start()
    ScannerStandIn(81).start()
    println("RR Compression: http://0.0.0.0:80 · RR OBD PRO: ws://0.0.0.0:81/ (Ctrl+C encerra)")
    Thread.currentThread().join()
}
