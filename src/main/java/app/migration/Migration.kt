package app.migration

import m6.b_2
import p6.a_2
import vg.p_2

/**
 * This class represents a migration between two versions of a database.
 */
abstract class Migration(
    @JvmField public val startVersion: Int,
    @JvmField public val endVersion: Int
){
    public abstract fun migrate2(db: n6.b_2)

    public open fun migrateConnection(connection: b_2) {
        // Only an a_2 connection can be unwrapped to the n6.b_2 that migrate2 takes; any other
        // connection throws p_2.
        if (connection !is a_2) {
            throw p_2(
                "Migration functionality with a provided SQLiteDriver requires overriding " +
                        "the migrate(SQLiteConnection) function."
            )
        }
        migrate2(connection.a())
    }
}
