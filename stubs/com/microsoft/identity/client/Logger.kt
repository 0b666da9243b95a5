// Stand-in for MSAL for Android's logger: the stand-in's errors go to the external logger.
package com.microsoft.identity.client

class Logger private constructor() {
    /** A log level; the stand-in logs errors only. */
    class LogLevel private constructor(val name: String) {
        override fun toString() = name

        companion object {
            @JvmField
            val ERROR = LogLevel("ERROR")
        }
    }

    @Volatile
    private var externalLogger: ILoggerCallback? = null

    fun setExternalLogger(callback: ILoggerCallback) {
        externalLogger = callback
    }

    internal fun error(tag: String, message: String?) {
        externalLogger?.log(tag, LogLevel.ERROR, message, false)
    }

    companion object {
        private val instance = Logger()

        @JvmStatic
        fun getInstance(): Logger = instance
    }
}

fun interface ILoggerCallback {
    fun log(tag: String, logLevel: Logger.LogLevel, message: String?, containsPII: Boolean)
}
