/*
 * Stimuli for the simulator: a text command, the ignition and engine switches, scanner
 * responsiveness and a close signal. The sealed set lets a when over them be exhaustive.
 */
package br.com.elvavio.app.obd.sim

/** Entrada de estímulo do simulador. */
sealed interface SimInput {
    /** "getData" / "readDTC" / "clearDTC" / "reconnect" / "enable<Cat>" / "disable<Cat>". */
    data class Command(val text: String) : SimInput

    /** A chave de ignição liga/desliga. */
    data class Ignition(val on: Boolean) : SimInput

    /** Motor ligado/desligado sem mexer na ignição. */
    data class Engine(val on: Boolean) : SimInput

    /** Se o scanner está respondendo ou não. */
    data class ScannerResponding(val on: Boolean) : SimInput

    data object Close : SimInput
}
