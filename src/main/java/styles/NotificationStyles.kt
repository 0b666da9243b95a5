package styles

import androidx.core.app.NotificationCompat

object NotificationStyles {
    /** The expanded notification: the push texts it stands for, one per line. */
    class Style(texts: List<String>) : NotificationCompat.BigTextStyle() {
        init {
            bigText(texts.joinToString("\n"))
        }
    }
}
