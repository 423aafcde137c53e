/*
 * Keeps at most one live EquipmentLink process-wide; replacing or clearing it releases the old
 * link.
 */
package br.com.elvavio.app.core.link

/**
 * The active connection (single transport at a time). Trocar a referencia
 * libera a anterior.
 */
object ActiveLink {
    @Volatile var current: EquipmentLink? = null
        private set

    fun set(link: EquipmentLink) {
        val previous = current
        // The identity check stops a re-set of the same link from releasing it.
        if (previous !== link) previous?.release()
        current = link
    }

    fun release() {
        current?.release()
        current = null
    }
}
