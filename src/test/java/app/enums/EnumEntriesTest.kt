package app.enums

import org.junit.Assert.*
import org.junit.Test

class EnumEntriesTest {
    private enum class Color { RED, GREEN }
    private enum class Size { SMALL }

    private val entries = enumEntriesOf(Color.values())

    @Test fun entriesFollowOrdinals() {
        assertEquals(listOf(Color.RED, Color.GREEN), entries)
        assertEquals(1, entries.lastIndexOf(Color.GREEN))
        assertFalse(entries.contains(Size.SMALL))
        assertEquals(-1, entries.indexOf(Size.SMALL))
    }

    @Test(expected = IndexOutOfBoundsException::class)
    fun getOutsideThrows() {
        entries[2]
    }
}
