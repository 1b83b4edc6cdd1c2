/*
 * Hands back presses to ExitDialogFragment instead of the default cancel, so back dismisses it and
 * finishes the activity.
 */
package ru.talrefen.protectednotes.module.pref_premium

import android.app.Dialog
import android.content.Context

class QuitDialog(
    context: Context,
    private val fragment: ExitDialogFragment,
    theme: Int
) : Dialog(context, theme) {

    override fun onBackPressed() {
        ExitDialogFragment.handleBackPress(fragment)
    }
}
