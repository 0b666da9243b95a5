// Stand-in for the Intune MAM SDK's TextView: a plain TextView.
package com.microsoft.intune.mam.client.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class MAMTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs)
