/*
 * Supplies ViewPager pages from reusable holders and keeps each page's view hierarchy state across
 * saves. instantiateItem takes a detached holder from the single recycler, or has the subclass
 * create one, then attaches its view, binds it and restores any state saved for that position.
 * destroyItem only detaches, leaving the holder for reuse. saveState writes the attached holders'
 * states into savedStates keyed by position and wraps the array in a Bundle, which restoreState
 * reads back. Subclasses supply pageCount, createViewHolder and bindViewHolder.
 */
package app.pager

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import java.util.ConcurrentModificationException

abstract class PageAdapter: PagerAdapter() {

    companion object {
        private val TAG = PageAdapter::class.java.simpleName
    }

    /**
     * Only key 0 is ever used, so all pages share one recycler.
     */
    private val recyclers = SparseArray<ViewRecycler>()
    /**
     * Entries for detached pages are not removed, so they keep whatever was saved for them last.
     */
    private var savedStates = SparseArray<Parcelable>()

    /**
     * State follows the position, not the content, so after pages move a restored state lands on
     * whatever page now sits at that position.
     */
    private fun getStateKey(position: Int) = position

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        when (obj) {
            is PageHolder -> obj.detach(container)
        }
    }

    override fun getCount() = pageCount

    /**
     * POSITION_NONE makes the pager destroy and re-create every page on notifyDataSetChanged, so
     * every page is rebound.
     */
    override fun getItemPosition(obj: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var viewRecycler = recyclers[0]
        if (viewRecycler == null) {
            viewRecycler = ViewRecycler(this)
            recyclers.put(0, viewRecycler)
        }

        // The 0 also reaches createViewHolder as its position argument, so new holders are created
        // with position 0; attach then sets the real one.
        val viewHolder = viewRecycler.obtainViewHolder(container, 0)
        viewHolder.attach(container, position)
        bindViewHolder(viewHolder, position)
        // Restoring after binding lets the saved view state override freshly bound values; null or
        // unrelated state is skipped.
        viewHolder.restoreState(savedStates[getStateKey(position)])
        return viewHolder
    }

    override fun isViewFromObject(view: View, obj: Any) = obj is PageHolder && obj.itemView === view

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        if (state is Bundle) {
            // The class loader must be set before parcelables are read out of the bundle.
            state.classLoader = loader
            savedStates = state.getSparseParcelableArray(TAG) ?: SparseArray()
        }
        super.restoreState(state, loader)
    }

    override fun saveState(): Parcelable {
        // Only attached holders are saved, so this refreshes the entries for visible pages and
        // keeps the rest.
        for (viewHolder in getAttachedViews()) {
            savedStates.put(getStateKey(viewHolder.position), viewHolder.saveState())
        }

        val state = Bundle()
        state.putSparseParcelableArray(TAG, savedStates)
        return state
    }

    private fun getAttachedViews(): MutableList<PageHolder> {
        val list = mutableListOf<PageHolder>()
        val count = recyclers.size()

        for (i in 0 until count) {
            // Throws if a recycler was added while the list was being built.
            if (count != recyclers.size()) {
                throw ConcurrentModificationException()
            }

            val viewHolders = recyclers.valueAt(i).views
            for (viewHolder in viewHolders) {
                if (viewHolder.isAttached) {
                    list.add(viewHolder)
                }
            }
        }
        return list
    }

    abstract val pageCount: Int

    abstract fun bindViewHolder(holder: PageHolder, position: Int)

    abstract fun createViewHolder(parent: ViewGroup, position: Int): PageHolder

    private class ViewRecycler(private val adapter: PageAdapter) {
        val views = mutableListOf<PageHolder>()

        /**
         * Reuses the first detached holder in list order, else creates and keeps a new one, so the
         * list grows to the most pages attached at once.
         */
        fun obtainViewHolder(parent: ViewGroup, position: Int): PageHolder {
            for (i in views.indices) {
                val viewHolder = views[i]
                if (!viewHolder.isAttached) {
                    return viewHolder
                }
            }

            val viewHolder = adapter.createViewHolder(parent, position)
            views.add(viewHolder)
            return viewHolder
        }
    }

    abstract class PageHolder(val itemView: View) {

        companion object {
            private val TAG = PageHolder::class.java.simpleName
        }

        var isAttached = false
            private set

        var position = 0

        fun attach(parent: ViewGroup, position: Int) {
            isAttached = true
            this.position = position
            parent.addView(itemView)
        }

        fun detach(parent: ViewGroup) {
            parent.removeView(itemView)
            isAttached = false
        }

        private fun getStateArray(state: Parcelable?): SparseArray<Parcelable>? {
            // Only bundles written by saveState carry this key; anything else yields null.
            return if (state is Bundle && state.containsKey(TAG)) {
                state.getSparseParcelableArray(TAG)
            } else {
                null
            }
        }

        fun restoreState(state: Parcelable?) {
            val stateArray = getStateArray(state) ?: return
            itemView.restoreHierarchyState(stateArray)
        }

        fun saveState(): Parcelable {
            val stateArray = SparseArray<Parcelable>()
            itemView.saveHierarchyState(stateArray)

            val state = Bundle()
            state.putSparseParcelableArray(TAG, stateArray)
            return state
        }
    }
}
