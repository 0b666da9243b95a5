/*
 * Read-only list over enum entries that locates an element by its ordinal rather than by scanning.
 */
package app.enums

import java.io.Serializable
import java.util.RandomAccess

internal class EnumEntriesList(
    private val entries: Array<Enum<*>>,
) : AbstractList<Enum<*>>(),
    EnumEntriesBase,
    RandomAccess,
    Serializable {
    override val size: Int get() = entries.size

    /**
     * The identity check at the ordinal slot rejects a constant from another enum whose ordinal
     * happens to be in range.
     */
    override fun contains(element: Enum<*>): Boolean =
        entries.getOrNull(element.ordinal) === element

    override operator fun get(index: Int): Enum<*> {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: Enum<*>): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * The ordinal lookup gives at most one index, so the last index equals the first.
     */
    override fun lastIndexOf(element: Enum<*>): Int = indexOf(element)
}
