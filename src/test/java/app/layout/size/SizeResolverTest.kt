package app.layout.size

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SizeResolverTest {
    @Test @Config(qualifiers = "w300dp-h500dp-mdpi")
    fun resolve() = runBlocking {
        val size = Size(Dimension.Pixels(3), Dimension.Undefined)
        assertEquals(size, FixedSizeResolver(size).resolve())
        val side = Dimension.Pixels(500)
        assertEquals(Size(side, side), ScreenSizeResolver(RuntimeEnvironment.getApplication()).resolve())
    }

    @Test(expected = IllegalArgumentException::class)
    fun pixelsMustBePositive() {
        Dimension.Pixels(0)
    }
}
