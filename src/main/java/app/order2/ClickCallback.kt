/*
 * Adapts a no-argument function into a dialog click listener that ignores dialog and button.
 */
package app.order2

import android.content.DialogInterface

internal class ClickCallback(
    private val function: () -> Unit
): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        function()
    }
}
