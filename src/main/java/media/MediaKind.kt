/*
 * Distinguishes the two media kinds: images and videos.
 */
package media

enum class MediaKind { IMAGE, VIDEO }
