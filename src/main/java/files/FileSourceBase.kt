package files

/**
 * Base class of the file sources.
 */
abstract class FileSourceBase
