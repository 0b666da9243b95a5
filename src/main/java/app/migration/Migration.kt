package app.migration

import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * This class represents a migration between two versions of a database.
 */
abstract class Migration(
    @JvmField public val startVersion: Int,
    @JvmField public val endVersion: Int
){
    public abstract fun migrate(db: SupportSQLiteDatabase)

    public open fun migrate(connection: SQLiteConnection) {
        // Only a SupportSQLiteConnection can be unwrapped to the database that migrate(db) takes; any
        // other connection throws NotImplementedError.
        if (connection !is SupportSQLiteConnection) {
            throw NotImplementedError(
                "Migration functionality with a provided SQLiteDriver requires overriding " +
                        "the migrate(SQLiteConnection) function."
            )
        }
        migrate(connection.db)
    }
}
