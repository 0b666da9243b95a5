/*
 * Decides per image whether Coil reads the network url, a plain local file or decrypted bytes,
 * asking the offline resource manager in that order.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import offline.OfflineResourceManager
import java.io.File
import java.nio.ByteBuffer

/** Where one gallery image comes from: its url, or the copy of it kept for offline use. */
data class ImageSource(val url: String) {
    /**
     * What Coil loads for the image: the kept copy when there is one (its decrypted bytes when it
     * is kept encrypted), otherwise the url itself.
     */
    fun resolve(offlineResourceManager: OfflineResourceManager): Any {
        // getLocalPath is asked only for urls the manager reports as available.
        if (!offlineResourceManager.isAvailable(url)) return url
        val path = offlineResourceManager.getLocalPath(url)
        if (!offlineResourceManager.isEncrypted(url)) return File(path)
        // When readEncrypted gives null, the url is used, so the image loads from the network.
        return offlineResourceManager.readEncrypted(path)?.let { ByteBuffer.wrap(it) } ?: url
    }
}
