/*
 * Wraps an enum's entry array, cast unchecked to Array<Enum<*>>, in a read-only list.
 */
package app.enums

fun <T : Enum<T>> enumEntriesOf(entries: Array<T>): EnumEntriesBase =
    EnumEntriesList(
        entries as Array<Enum<*>>
    )
