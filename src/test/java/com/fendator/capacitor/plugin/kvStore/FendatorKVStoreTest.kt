/*
 * Exercises the key-value plugin through the bridge and checks its storage directly through Room
 * and the offline resource manager. Values carry createdAt and updatedAt and expire at expiresAt,
 * and they may be encrypted. With handleAssets, a url in the value is downloaded into the offline
 * store, kept across later sets unless overwriteFiles is given, and deleted on remove. A local
 * MockWebServer serves those files, and its requestCount shows whether a download really happened.
 * setUp starts a new activity and server before each test.
 */
package com.fendator.capacitor.plugin.kvStore

import androidx.room.Room
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.kvStore.db.AppDatabase
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import java.io.File
import kotlinx.coroutines.runBlocking
import offline.DefaultOfflineResourceManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.Answer
import testing.call

@RunWith(RobolectricTestRunner::class)
class FendatorKVStoreTest {
    private lateinit var bridge: Bridge
    private val server = MockWebServer()

    @Before
    fun setUp() {
        bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The pairs become options on one JSObject; with no pairs an empty object is sent, which is
     * how the missing key and value errors are reached.
     */
    private fun call(method: String, vararg options: Pair<String, Any>): Answer =
        bridge.call("FendatorKVStore", method, JSObject().apply { options.forEach { put(it.first, it.second) } })

    private fun message(answer: Answer) = answer.error.getString("message")

    @Test
    fun storesAValueAndReadsItBackWithTimestampsKeepingCreatedAtOnUpdate() {
        assertTrue(call("setItem", "key" to "plain", "value" to "one").success)
        val first = call("getItem", "key" to "plain").data
        assertEquals("one", first.getString("value"))
        // A short sleep keeps the two writes from sharing a timestamp, so updatedAt can be
        // compared with a strict greater-than.
        Thread.sleep(5)

        assertTrue(call("setItem", "key" to "plain", "value" to "two").success)
        val second = call("getItem", "key" to "plain").data
        assertEquals("two", second.getString("value"))
        assertEquals(first.getLong("createdAt"), second.getLong("createdAt"))
        assertTrue(second.getLong("updatedAt") > first.getLong("updatedAt"))

        val hasKey = call("hasKey", "key" to "plain").data
        assertTrue(hasKey.getBoolean("hasKey"))
        // hasKey must report the updatedAt of the latest write.
        assertEquals(second.getLong("updatedAt"), hasKey.getLong("updatedAt"))
    }

    @Test
    fun anExpiredValueIsNeitherReturnedNorReportedAndAMissingKeyIsNotFound() {
        // expiresAt lies a second in the past, so the row is written but must be treated as
        // absent, the same as a key that was never set.
        call("setItem", "key" to "old", "value" to "v", "expiresAt" to System.currentTimeMillis() - 1000)
        assertFalse(call("getItem", "key" to "old").success)
        assertFalse(call("hasKey", "key" to "old").success)
        assertFalse(call("hasKey", "key" to "never-set").success)
    }

    @Test
    fun removesAValue() {
        call("setItem", "key" to "gone", "value" to "v")
        assertTrue(call("removeItem", "key" to "gone").success)
        assertFalse(call("getItem", "key" to "gone").success)
    }

    @Test
    fun rejectsAMissingKeyOrValue() {
        assertEquals("Key not provided", message(call("getItem")))
        assertEquals("Value not provided", message(call("setItem", "key" to "k")))
    }

    @Test
    fun handleAssetsKeepsTheServedFileReDownloadsOnlyWhenToldAndDeletesIt() {
        // Two bodies are queued: one for the first store and one for the forced re-download.
        repeat(2) { server.enqueue(MockResponse().setBody("%PDF-1")) }
        val url = server.url("/docs/a.pdf").toString()
        // The url sits inside a JSON value under file, so assets must be found inside structured
        // values.
        val value = """{"file":"$url"}"""
        val offline = DefaultOfflineResourceManager.get(bridge)

        assertTrue(call("setItem", "key" to "doc", "value" to value, "handleAssets" to true).success)
        assertTrue(offline.isAvailable(url))
        assertFalse(offline.isEncrypted(url))
        assertEquals("%PDF-1", File(offline.getLocalPath(url)).readText())

        // Setting the same value again without overwriteFiles must not fetch, so the count stays
        // at 1; with overwriteFiles it rises to 2.
        call("setItem", "key" to "doc", "value" to value, "handleAssets" to true)
        assertEquals(1, server.requestCount)
        call("setItem", "key" to "doc", "value" to value, "handleAssets" to true, "overwriteFiles" to true)
        assertEquals(2, server.requestCount)

        assertTrue(call("removeItem", "key" to "doc", "handleAssets" to true).success)
        assertFalse(offline.isAvailable(url))
    }

    @Test
    fun encryptsTheStoredValueAndItsFiles() {
        server.enqueue(MockResponse().setBody("secret file"))
        val url = server.url("/b.pdf").toString()
        // Here the whole value is the url, and encrypt covers both the database row and the
        // downloaded file.
        assertTrue(call("setItem", "key" to "secret", "value" to url, "encrypt" to true, "handleAssets" to true).success)

        // Reading the row through Room skips the plugin's decryption, so the stored text can be
        // compared with the plain url.
        val row = runBlocking { AppDatabase.getDatabase(bridge.context).kvEntryDao().findByKey("secret") }!!
        assertTrue(row.encrypted)
        assertNotEquals(url, row.value)
        assertEquals(url, call("getItem", "key" to "secret").data.getString("value"))

        val offline = DefaultOfflineResourceManager.get(bridge)
        val path = offline.getLocalPath(url)
        assertTrue(offline.isEncrypted(url))
        assertNotEquals("secret file", File(path).readText())
        assertEquals("secret file", String(offline.readEncrypted(path)!!))
    }

    @Test
    fun migratesAVersionOneDatabaseFillingInTheTimestamps() {
        val context = bridge.context.applicationContext
        // Builds a version 1 database by hand, with a kv_entry table lacking the timestamp columns
        // and one row, so Room must run the migration when opening it.
        context.openOrCreateDatabase("v1.db", 0, null).use {
            it.execSQL("CREATE TABLE kv_entry (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `encrypted` INTEGER NOT NULL, `expiresAt` INTEGER, PRIMARY KEY(`key`))")
            it.execSQL("INSERT INTO kv_entry VALUES (?, ?, 0, NULL)", arrayOf("old", "v"))
            it.version = 1
        }
        // After migration the old row must keep its value and get a positive createdAt equal to
        // its updatedAt.
        val database = Room.databaseBuilder(context, AppDatabase::class.java, "v1.db").addMigrations(AppDatabase.getMigration()).build()
        val row = runBlocking { database.kvEntryDao().findByKey("old") }!!
        database.close()
        assertEquals("v", row.value)
        assertTrue(row.createdAt > 0)
        assertEquals(row.createdAt, row.updatedAt)
    }

    @Test
    fun rejectsAValueWhoseFileCannotBeDownloaded() {
        server.enqueue(MockResponse().setResponseCode(404))
        val url = server.url("/missing.pdf").toString()
        // A 404 on the asset fails the whole set, and no value is left under the key.
        assertEquals("Assets could not be stored", message(call("setItem", "key" to "k", "value" to url, "handleAssets" to true)))
        assertFalse(call("getItem", "key" to "k").success)
    }
}
