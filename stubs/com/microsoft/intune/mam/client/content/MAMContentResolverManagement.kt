// Stand-in for the Intune MAM SDK's ContentResolver wrapper: hands on to the real ContentResolver.
package com.microsoft.intune.mam.client.content

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import java.io.OutputStream

object MAMContentResolverManagement {
    @JvmStatic
    fun insert(resolver: ContentResolver, uri: Uri, values: ContentValues?): Uri? = resolver.insert(uri, values)

    @JvmStatic
    fun openOutputStream(resolver: ContentResolver, uri: Uri): OutputStream? = resolver.openOutputStream(uri)

    @JvmStatic
    fun update(resolver: ContentResolver, uri: Uri, values: ContentValues?, where: String?, selectionArgs: Array<String>?): Int =
        resolver.update(uri, values, where, selectionArgs)
}
