// Stand-in for the Intune MAM SDK's RelativeLayout: a plain RelativeLayout.
package com.microsoft.intune.mam.client.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

open class MAMRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs)
