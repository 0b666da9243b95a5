// Stand-in for the Parse Android SDK's exception and save callback.
package com.parse

class ParseException(val code: Int, message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        const val OTHER_CAUSE = -1
    }
}

fun interface SaveCallback {
    fun done(e: ParseException?)
}
