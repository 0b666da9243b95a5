package cachekey

import android.content.res.Configuration
import android.net.Uri
import coil.request.Options
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceUriKeyFactoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun resourceUriKeyCarriesNightMode() {
        val uri = Uri.parse("android.resource://pkg/drawable/icon")
        val night = Configuration(context.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES }
        val day = Configuration(night).apply { uiMode = Configuration.UI_MODE_NIGHT_NO }
        val key = { c: Configuration -> ResourceUriKeyFactory().key(uri, Options(context.createConfigurationContext(c))) }
        assertEquals(listOf("$uri-32", "$uri-16"), listOf(key(night), key(day)))
        assertEquals("https://a.b/c.png", ResourceUriKeyFactory().key(Uri.parse("https://a.b/c.png"), Options(context)))
    }
}
