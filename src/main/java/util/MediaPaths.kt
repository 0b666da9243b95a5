package util

import android.os.Environment

object MediaPaths {
    /** The folder, relative to the shared storage, where saved images go. */
    fun relativePath(): String = Environment.DIRECTORY_PICTURES
}
