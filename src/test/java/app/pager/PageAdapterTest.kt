package app.pager

import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageAdapterTest {
    private val container = FrameLayout(RuntimeEnvironment.getApplication())

    private class Holder(val edit: EditText) : PageAdapter.PageHolder(FrameLayout(edit.context).apply { addView(edit) })

    private class Adapter : PageAdapter() {
        override val pageCount = 3
        override fun createViewHolder(parent: ViewGroup, position: Int) = Holder(EditText(parent.context).apply { id = 42 })
        override fun bindViewHolder(holder: PageHolder, position: Int) = (holder as Holder).edit.setText("page $position")
    }

    private fun PageAdapter.page(position: Int) = instantiateItem(container, position) as Holder

    @Test
    fun destroyedPagesAreReusedForNewPositions() {
        val adapter = Adapter()
        val first = adapter.page(0)
        assertSame(container, first.itemView.parent)
        adapter.destroyItem(container, 0, first)
        assertEquals(0, container.childCount)
        assertSame(first, adapter.page(2))
        assertEquals("page 2", first.edit.text.toString())
        assertNotSame(first, adapter.page(1))
    }

    @Test
    fun savedStateIsRestoredOverTheBoundValues() {
        val before = Adapter()
        before.page(1).edit.setText("typed")
        val after = Adapter()
        after.restoreState(before.saveState(), javaClass.classLoader)
        container.removeAllViews()
        assertEquals("typed", after.page(1).edit.text.toString())
        assertEquals("page 0", after.page(0).edit.text.toString())
    }
}
