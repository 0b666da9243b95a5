/*
 * Maps the FileCreator calls straight onto java.io.File; mkdirs results are ignored, and
 * writeBytes replaces a file's earlier contents.
 */
package files

import java.io.File

class DefaultFileCreator : FileCreator {
    override fun getDirectory(parent: File, name: String): File =
        File(parent, name).apply { mkdirs() }

    override fun writeFile(bytes: ByteArray, directory: File, fileName: String): File {
        // Creating the directory first lets a write into a not yet existing directory succeed.
        directory.mkdirs()
        return File(directory, fileName).apply { writeBytes(bytes) }
    }

    override fun getFile(path: String): File = File(path)
}
