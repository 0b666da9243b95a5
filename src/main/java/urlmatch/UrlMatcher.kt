package urlmatch

/**
 * Tells whether a url matches the regular expression a modal tab closes on. Without a pattern
 * (null or empty) no url matches.
 */
class UrlMatcher {
    private var regex: Regex? = null

    fun setPattern(pattern: String?) {
        regex = if (pattern.isNullOrEmpty()) null else Regex(pattern)
    }

    fun matches(url: String): Boolean = regex?.containsMatchIn(url) ?: false
}
