/*
 * Turns one touch gesture into at most one swipe direction. Touch events come into onTouchEvent,
 * which records the down point. It reports a direction when a move first goes past the system
 * touch slop. If no direction was found, it reports NOT_DETECTED on up or cancel. The down point
 * and the detected flag carry state between events and are reset at the end of each gesture.
 */
package gesture

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.sqrt

class SwipeDetector(context: Context, private val onDirectionDetected: (SwipeDirection) -> Unit)
{
    /**
     * Down coordinates in view pixels, kept from ACTION_DOWN until the gesture ends.
     */
    private var downX = 0.0f
    private var downY = 0.0f
    /**
     * Set once a direction has been reported, so later moves in the same gesture do not report
     * again.
     */
    private var directionDetected = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    // Angle of the movement in degrees (0..360), counter-clockwise with the screen's y axis pointing up.
    private fun angleDegrees(startX: Float, startY: Float, endX: Float, endY: Float): Double
    {
        // The y difference is reversed because screen y grows downward. Adding pi shifts the atan2
        // result from (-pi, pi] into (0, 2pi].
        val angle = Math.atan2((startY - endY).toDouble(), (endX - startX).toDouble()) + Math.PI
        // The extra 180 degrees undoes the earlier pi shift before taking modulo 360. For example,
        // a move straight right gives atan2 0, then pi, then 180 + 180 = 360, and 360 % 360 = 0. A
        // move straight up gives 90 degrees.
        return (angle * 180 / Math.PI + 180) % 360
    }

    private fun detectDirection(startX: Float, startY: Float, endX: Float, endY: Float): SwipeDirection
    {
        val angleDegrees = angleDegrees(startX, startY, endX, endY)
        return SwipeDirection.fromAngle(angleDegrees)
    }

    /**
     * Straight-line distance of the first pointer from the recorded down point.
     */
    private fun distanceFromDown(event: MotionEvent): Float
    {
        val dx = event.getX(0) - downX
        val dy = event.getY(0) - downY
        return sqrt(dx * dx + dy * dy)
    }

    fun onTouchEvent(event: MotionEvent)
    {
        when (event.action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP ->
            {
                if (!directionDetected)
                {
                    onDirectionDetected(SwipeDirection.NOT_DETECTED)
                }

                downX = 0f
                downY = 0f
                directionDetected = false
            }
            MotionEvent.ACTION_MOVE ->
            {
                // The move must pass the slop strictly. Only the first move past it sets the
                // direction.
                if (!directionDetected && distanceFromDown(event) > touchSlop)
                {
                    directionDetected = true
                    onDirectionDetected(detectDirection(downX, downY, event.x, event.y))
                }
            }
        }
    }
}
