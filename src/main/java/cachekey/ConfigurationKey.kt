package cachekey

import android.content.res.Configuration

/**
 * The key part for a configuration: its night mode, since android.resource images change with it.
 */
fun Configuration.configurationKey(): Int = uiMode and Configuration.UI_MODE_NIGHT_MASK
