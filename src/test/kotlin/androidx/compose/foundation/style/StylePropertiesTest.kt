/*
 * StyleProperties: defaults until set, and diffInto's added, removed and changed keys with the
 * set it is given.
 */
package androidx.compose.foundation.style

import androidx.collection.mutableScatterSetOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class StylePropertiesTest {
    private val width = StyleProperty(0)
    private val color = StyleProperty("preto")
    private val alpha = StyleProperty(1f)

    @Test fun defaultsAndDiff() {
        val a = StyleProperties()
        assertEquals(0, a[width])
        a[width] = 10
        a[color] = "azul"
        assertEquals(10, a[width])

        val b = a.copy()
        assertNull(a.diffInto(b, null))
        b[color] = "creme"
        @Suppress("UNCHECKED_CAST") b.properties.remove(width as StyleProperty<Any>)
        b[alpha] = 0.5f
        val reused = mutableScatterSetOf<StyleProperty<*>>(StyleProperty(99))
        val changes = a.diffInto(b, reused)
        assertSame(reused, changes)
        assertEquals(setOf(width, color, alpha), changes!!.asSet())

        // Both wrap one map: the given set comes back cleared.
        assertSame(reused, a.diffInto(StyleProperties(a.properties), reused))
        assertEquals(0, reused.size)
        assertNull(a.diffInto(StyleProperties(a.properties), null))
    }
}
