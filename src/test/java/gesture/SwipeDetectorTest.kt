/*
 * Feeds synthetic touch sequences to SwipeDetector and records each direction that it reports
 * through its callback. Every gesture goes down at (100, 100), moves through the given x, y pairs
 * and ends with ACTION_UP.
 */
package gesture

import android.view.MotionEvent
import gesture.SwipeDirection.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SwipeDetectorTest {
    private val seen = mutableListOf<SwipeDirection>()
    private val detector = SwipeDetector(RuntimeEnvironment.getApplication()) { seen += it }

    private fun swipe(vararg moves: Float) {
        val touch = { action: Int, x: Float, y: Float -> detector.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        moves.toList().chunked(2).forEach { touch(MotionEvent.ACTION_MOVE, it[0], it[1]) }
        touch(MotionEvent.ACTION_UP, 0f, 0f)
    }

    @Test fun reportsDirectionOncePerGesture() {
        // Only one direction is reported per gesture: the first move, 100 px to the right, gives
        // RIGHT, and the later move downward adds nothing.
        swipe(200f, 100f, 100f, 300f)
        // A smaller y means UP, since screen y grows downward.
        swipe(100f, 0f)
        swipe(0f, 100f)
        swipe(100f, 200f)
        // A 1 px move is too small to count as a swipe, so the gesture reports NOT_DETECTED.
        swipe(101f, 101f)
        assertEquals(listOf(RIGHT, UP, LEFT, DOWN, NOT_DETECTED), seen)
    }

    @Test fun fromAngleBoundaries() {
        // 45 degrees falls into RIGHT and 135 into UP, so each boundary belongs to the sector
        // below it; an angle over 360 matches no sector.
        assertEquals(listOf(RIGHT, UP, NOT_DETECTED), listOf(45.0, 135.0, 361.0).map(SwipeDirection::fromAngle))
    }
}
