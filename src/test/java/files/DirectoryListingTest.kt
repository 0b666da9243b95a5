/*
 * Checks that DirectoryListing.listMatching filters the entries of one directory by a glob and
 * does not descend into subdirectories: sub/c.txt matches *.txt yet is absent. Without a pattern
 * every entry, the subdirectory included, is listed, and the names are compared as a set so that
 * their order does not matter.
 */
package files

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class DirectoryListingTest {
    @Test fun listMatchingFiltersByGlobAndIsNotRecursive() {
        val dir = Files.createTempDirectory("listing")
        Files.createFile(dir.resolve("a.txt"))
        Files.createFile(dir.resolve("b.log"))
        Files.createFile(Files.createDirectory(dir.resolve("sub")).resolve("c.txt"))
        assertEquals(listOf(dir.resolve("a.txt")), DirectoryListing.listMatching(dir, "*.txt"))
        assertEquals(setOf("a.txt", "b.log", "sub"), DirectoryListing.listMatching(dir).map { it.fileName.toString() }.toSet())
    }
}
