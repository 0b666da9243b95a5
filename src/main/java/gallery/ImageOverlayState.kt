package gallery

/** What the image overlay shows. */
data class ImageOverlayState(
    val title: String = "",
    val isDownloadVisible: Boolean = true,
    val isShareVisible: Boolean = true,
    val isTitleVisible: Boolean = true,
    val topBarHeight: Int = 0,
    val topPadding: Int = 0,
)
