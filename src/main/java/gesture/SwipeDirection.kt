/*
 * Maps an angle in degrees to one of four swipe directions, with NOT_DETECTED as the fallback.
 */
package gesture

/**
 * Identifies a swipe direction.
 */
enum class SwipeDirection
{
    NOT_DETECTED, UP, DOWN, LEFT, RIGHT;

    companion object
    {
        fun fromAngle(angle: Double): SwipeDirection
        {
            // Ranges are inclusive and the first match wins, so 45 gives RIGHT, 135 gives UP, 225
            // gives LEFT and 315 gives DOWN. Negative values, values above 360 and NaN give
            // NOT_DETECTED.
            return when (angle)
            {
                in 0.0..45.0 -> RIGHT
                in 45.0..135.0 -> UP
                in 135.0..225.0 -> LEFT
                in 225.0..315.0 -> DOWN
                in 315.0..360.0 -> RIGHT
                else -> NOT_DETECTED
            }
        }
    }
}
