/*
 * Stores one relative event, labelled by its index.
 */
package br.com.elvavio.app.compression.protocol

/** Um evento capturado da leitura relativa. */
data class RelativeEvent(val index: Int, val percent: Double, val samples: Int) {
    /**
     * Index 0 gives 'A', 2 gives 'C'.
     */
    val letter: Char get() = 'A' + index
}
