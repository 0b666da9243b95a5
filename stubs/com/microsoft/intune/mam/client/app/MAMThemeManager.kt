// Stand-in for the Intune MAM SDK's theme manager: keeps the theme that MAM screens would use.
package com.microsoft.intune.mam.client.app

object MAMThemeManager {
    @Volatile
    var appTheme: Int = 0
        private set

    @JvmStatic
    fun setAppTheme(themeId: Int) {
        appTheme = themeId
    }
}
