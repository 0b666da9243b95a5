/*
 * Describes one document type: its MIME names, file extension and identifier.
 */
package app.filetype

internal data class FileTypeMetadata(
    val mimetype: String,
    val fileEnding: String,
    val identifier: FileType,
    val altMimetypes: List<String>
)
