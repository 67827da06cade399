package app.dialog

import android.content.DialogInterface
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.whitelabelapplication.elmorro.ElMorroMigrator

/**
 * Dismisses the dialog when the button is clicked. For use as an [DialogInterface.OnClickListener].
 */
class DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        try {
            // dismiss() may throw IllegalArgumentException if the window is already detached; it
            // is logged rather than crashing.
            dialog.dismiss()
        } catch (e: IllegalArgumentException) {
            LogUtils.e(ElMorroMigrator.LOG_TAG, "Unable to dismiss dialog", e)
        }
    }

    companion object {
        /**
         * Holds no state, so one shared instance serves every dialog.
         */
        val instance = DismissListener()
    }
}
