/*
 * Holds a map from StyleProperty keys to values, wrapped in an inline value class so it costs no
 * extra object. Reads fall back to each property's default, and writes and lookups cast through
 * the erased Any-typed map. diffInto compares two instances key by key to report which properties
 * were added, removed or changed, reusing a caller-supplied set where it can.
 */
package androidx.compose.foundation.style

import androidx.collection.MutableScatterMap
import androidx.collection.MutableScatterSet
import androidx.collection.mutableScatterMapOf
import androidx.collection.mutableScatterSetOf

@JvmInline
internal value class StyleProperties
internal constructor(
    val properties: MutableScatterMap<StyleProperty<Any>, Any> =
        mutableScatterMapOf()
) {
    // Map values are non-null Any, so the default is returned only when the key has no entry.
    operator fun <T> get(property: StyleProperty<T>): T {
        @Suppress("UNCHECKED_CAST") return properties[property as StyleProperty<Any>] as? T
            ?: property.defaultValue()
    }

    operator fun <T> set(property: StyleProperty<T>, value: T) {
        @Suppress("UNCHECKED_CAST")
        (properties as MutableScatterMap<StyleProperty<T>, T>)[property] = value
    }

    fun <T> getOrNull(property: StyleProperty<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return (properties as MutableScatterMap<StyleProperty<T>, T>)[property]
    }

    operator fun contains(property: StyleProperty<*>): Boolean {
        @Suppress("UNCHECKED_CAST")
        return properties.containsKey(property as StyleProperty<Any>)
    }

    fun keys(): Set<StyleProperty<Any>> {
        return properties.asMap().keys
    }

    fun copy(): StyleProperties {
        return StyleProperties(copy(this.properties))
    }

    fun clear() {
        properties.clear()
    }

    /**
     * Collects the keys whose values differ between this and [other] into [changes],
     * allocating a set only when [changes] is null and a difference is found.
     */
    fun diffInto(
        other: StyleProperties,
        changes: MutableScatterSet<StyleProperty<*>>?,
    ): MutableScatterSet<StyleProperty<*>>? {
        // Clearing first means a reused set reports only this diff; if both wrap the same map
        // nothing can differ, and the cleared set (or null) comes back.
        changes.clearIfNotNull()
        if (other.properties === properties) {
            return changes
        }
        var result = changes
        // The first pass catches keys that are changed or missing in other, and the second pass
        // catches keys only other has; e.g. this {A=1, B=2} against other {A=1, C=3} yields {B,
        // C}.
        properties.forEach { key, value ->
            val otherValue = other.getOrNull(key)
            if (otherValue == null || otherValue != value) {
                val set = result ?: mutableScatterSetOf<StyleProperty<*>>().also { result = it }
                set.add(key)
            }
        }
        other.properties.forEach { otherKey, _ ->
            if (otherKey !in this) {
                val set = result ?: mutableScatterSetOf<StyleProperty<*>>().also { result = it }
                set.add(otherKey)
            }
        }
        return result
    }

    inline fun forEach(block: (key: StyleProperty<*>, value: Any) -> Unit) {
        properties.forEach(block)
    }

    inline fun removeIf(block: (key: StyleProperty<*>) -> Boolean) {
        properties.removeIf { k, _ -> block(k) }
    }
}
