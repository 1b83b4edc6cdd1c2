/*
 * Shows a bottom-sheet single-choice list whose title, string-array items and checked row come
 * from the arguments set in newInstance. Preferences are injected in onCreate, and setupContent
 * and getBackgroundMode read the theme from them, so injection must run before content is built.
 * Tapping a row reports its position and dismisses the sheet. Because onDismiss also notifies, a
 * pick yields onItemSelected followed by onDismissed, while closing without a pick yields only
 * onDismissed.
 */
package ru.talrefen.protectednotes.module.pref_data_protection

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import common.SingleChoiceAdapter
import app.di2.ActivityModule
import app.host.BaseBottomSheetDialogFragment
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import app.analytics.AppPreferences
import javax.inject.Inject

class ProtectionListDialog : BaseBottomSheetDialogFragment() {

    companion object Factory {

        fun newInstance(title: Int, items: Int, selectedItem: Int)
                : ProtectionListDialog {
            val dialog = ProtectionListDialog()
            val args = Bundle()
            args.putInt("title_res_id", title)
            args.putInt("item_list_res_id", items)
            args.putInt("selected_position", selectedItem)
            dialog.arguments = args
            return dialog
        }
    }

    interface Listener {
        fun onItemSelected(position: Int)
        fun onDismissed()
    }

    @Inject
    lateinit var prefManager: AppPreferences
    /**
     * Kept only in this field, not in the arguments, so after the fragment is recreated it stays
     * null until setListener is called again.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: return
        (activity.application as NotepadApp).appComponent.prefDataProtectionInjector(ActivityModule()).inject(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
    }

    override fun getLayoutResId(): Int = R.layout.dialog_single_choice_list

    override fun setupContent(rootView: View) {
        // Without arguments the sheet shows no title and no rows.
        val args = arguments ?: return

        rootView.findViewById<TextView>(R.id.tv_list_dialog_title).setText(args.getInt("title_res_id"))

        val activity = activity ?: return
        val listItems = resources.getStringArray(args.getInt("item_list_res_id"))
        val listView = rootView.findViewById<ListView>(R.id.list_view_dialog)

        // The checked position falls back to -1 when the argument is absent, though newInstance
        // always sets it.
        listView.adapter = SingleChoiceAdapter(activity, R.layout.list_item_single_choice,
                prefManager.getAppTheme(), listItems, args.getInt("selected_position", -1))

        listView.setOnItemClickListener { _, _, position, _ ->
            listener?.onItemSelected(position)
            dismiss()
        }
    }

    override fun getBackgroundMode(): Int = prefManager.getAppTheme()
}
