package app.migration

import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase
import java.lang.reflect.Proxy
import org.junit.Assert.assertSame
import org.junit.Test

class MigrationTest {
    private var migrated: SupportSQLiteDatabase? = null
    private val migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) { migrated = db }
    }

    @Test fun migrateConnectionHandsOnTheDatabase() {
        val db = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SupportSQLiteDatabase::class.java)) { _, _, _ -> null }
        migration.migrate(SupportSQLiteConnection(db as SupportSQLiteDatabase))
        assertSame(db, migrated)
    }

    @Test(expected = NotImplementedError::class)
    fun otherConnectionThrows() = migration.migrate(object : SQLiteConnection {
        override fun prepare(sql: String) = throw UnsupportedOperationException()
        override fun close() {}
    })
}
