/*
 * Callers such as DefaultOfflineResourceManager reach the file system only through this interface;
 * DefaultFileCreator maps each call onto java.io.File.
 */
package files

import java.io.File

/** Creates and finds the files the app keeps for documents. */
interface FileCreator {
    /** Returns the directory [name] inside [parent], created if it is missing. */
    fun getDirectory(parent: File, name: String): File

    /** Writes [bytes] to [fileName] inside [directory] and returns the file. */
    fun writeFile(bytes: ByteArray, directory: File, fileName: String): File

    fun getFile(path: String): File
}
