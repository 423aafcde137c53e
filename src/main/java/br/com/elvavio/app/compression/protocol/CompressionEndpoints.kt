/*
 * Lists the HTTP paths the app calls on the compression device: shared status, mode and
 * cylinder-count routes, then separate start, finish and results routes for absolute and relative
 * measurement, plus the cylinder counts the /cylinders route is offered.
 */
package br.com.elvavio.app.compression.protocol

/**
 * Endpoint paths of the compression firmware.
 */
object CompressionEndpoints {
    const val STATUS = "/status"
    const val MODE = "/mode"
    const val CYLINDERS = "/cylinders"

    // Absolute mode
    const val ABS_START = "/absolute/start"
    const val ABS_FINISH = "/absolute/finish"
    const val ABS_SAVE = "/absolute/save"
    const val ABS_REDO = "/absolute/redo"
    const val ABS_SELECT = "/absolute/select"
    const val ABS_RESULTS = "/absolute/results"

    // Relative mode
    const val REL_START = "/relative/start"
    const val REL_FINISH = "/relative/finish"
    const val REL_RESET = "/relative/reset"
    const val REL_RESULTS = "/relative/results"

    /** Cylinder counts offered for /cylinders. */
    val CYLINDER_OPTIONS = listOf(3, 4, 5, 6, 8)
}
