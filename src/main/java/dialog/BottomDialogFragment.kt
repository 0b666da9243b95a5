/*
 * Shows an AlertDialog list pinned to the bottom of the window and reports either the chosen index
 * or a cancel through callbacks set beforehand.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

/** A prompt at the bottom of the screen: a header and a list of options, one of which is picked. */
class BottomDialogFragment : AppCompatDialogFragment() {
    private var header = ""
    private var options: List<String> = emptyList()
    private var onClick: (Int) -> Unit = {}
    private var onCancel: () -> Unit = {}

    fun setHeader(header: String) {
        this.header = header
    }

    /**
     * Call before the dialog is created, since onCreateDialog reads these fields once; until then
     * both callbacks do nothing.
     */
    fun setOptions(options: List<String>, onClick: (Int) -> Unit, onCancel: () -> Unit) {
        this.options = options
        this.onClick = onClick
        this.onCancel = onCancel
    }

    /**
     * Picking an item passes its index in options to onClick and closes the dialog without
     * counting as a cancel.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(header)
            .setItems(options.toTypedArray()) { _, index -> onClick(index) }
            .create()
            .apply { window?.setGravity(Gravity.BOTTOM) }

    /**
     * Runs when the dialog is cancelled, for example by back press, after the framework's own
     * handling.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel()
    }
}
