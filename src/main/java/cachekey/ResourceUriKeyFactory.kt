package cachekey

import android.net.Uri
import coil.request.Options

/**
 * Builds cache keys for [Uri]s; android.resource URIs also include the current configuration.
 */
internal class ResourceUriKeyFactory : KeyFactory {

    /**
     * Throws ClassCastException when data is not a Uri.
     */
    override fun key(data: Any, options: Options) = buildKey(data as Uri, options)

    /**
     * Resource URIs get a configuration suffix, so one URI yields distinct keys under different
     * configurations.
     */
    internal fun buildKey(uri: Uri, options: Options) = if (uri.scheme == "android.resource") {
        "$uri-${options.context.resources.configuration.configurationKey()}"
    } else {
        uri.toString()
    }
}
