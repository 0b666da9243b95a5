/*
 * Items reach bind typed as Any, since the gallery's item type is not known at this level.
 */
package holder

import android.view.View
import app.pager.PageAdapter

/** A gallery page: binds its item and hears whether it is the page on screen. */
abstract class GalleryHolder(itemView: View) : PageAdapter.PageHolder(itemView) {
    abstract fun bind(position: Int, item: Any)

    abstract fun setSelected(value: Boolean)
}
