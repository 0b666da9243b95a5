package files

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

abstract class DirectoryListing : FileSourceBase() {
    /**
     * The listing is not recursive, the stream is closed even on failure, and result order is
     * unspecified.
     */
    companion object {
        /**
         * Lists the entries of [path] whose names match [glob], or all
         * entries when [glob] is `"*"`.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun listMatching(path: Path, glob: String = "*"): List<Path> =
            Files.newDirectoryStream(path, glob).use { it.toList() }
    }
}
