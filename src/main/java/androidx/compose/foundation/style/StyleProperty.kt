/*
 * The key type of StyleProperties and the two collection helpers it calls. Compose foundation 1.9.4,
 * which this app uses, has no androidx.compose.foundation.style package, so they are written here
 * with only what StyleProperties needs: a key that knows its default value, clearing an optional
 * set, and copying a map.
 */
package androidx.compose.foundation.style

import androidx.collection.MutableScatterMap
import androidx.collection.MutableScatterSet

/** A style property key; [defaultValue] is what StyleProperties returns while it is unset. */
internal class StyleProperty<T>(private val default: T) {
    fun defaultValue(): T = default
}

/** Clears the set when there is one. */
internal fun <E> MutableScatterSet<E>?.clearIfNotNull() {
    this?.clear()
}

/** A new map holding the same entries as [map]. */
internal fun <K, V> copy(map: MutableScatterMap<K, V>): MutableScatterMap<K, V> =
    MutableScatterMap<K, V>(map.size).also { it.putAll(map) }
