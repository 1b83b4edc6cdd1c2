/*
 * Shows the language list in a bottom sheet, with one row for each AppLanguage from
 * LanguageConfig. A tap passes the matching AppLanguage to the listener set through setListener
 * and then closes the sheet.
 */
package ru.talrefen.protectednotes.module.pref_general

import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.attrs.LanguageConfig
import app.host.BaseBottomSheetDialogFragment
import app.language.AppLanguage
import common.SingleChoiceAdapter
import ru.talrefen.protectednotes.R

/**
 * Bottom sheet for picking the app language from LanguageConfig.getLanguages().
 */
class LanguageDialogFragment : BaseBottomSheetDialogFragment() {

    /**
     * Not kept across recreation; the host sets it again by the "bs_languages" tag.
     */
    private var listener: LanguageListener? = null

    fun setListener(listener: LanguageListener) {
        this.listener = listener
    }

    override fun getLayoutResId(): Int = R.layout.dialog_single_choice_list

    override fun setupContent(rootView: View) {
        rootView.findViewById<TextView>(R.id.tv_list_dialog_title).setText(R.string.title_pref_language)
        // The title is set first, so a fragment with no activity still shows it but gets no list.
        val activity = activity ?: return
        val languages = LanguageConfig.getLanguages(resources)
        val listView = rootView.findViewById<ListView>(R.id.list_view_dialog)

        listView.adapter = SingleChoiceAdapter(activity, R.layout.list_item_single_choice,
                getBackgroundMode(), languages.map { it.name }.toTypedArray(), -1)

        // Rows were built from languages in the same order, so the row position indexes the same
        // AppLanguage.
        listView.setOnItemClickListener { _, _, position, _ ->
            listener?.onLanguageSelected(languages[position])
            dismiss()
        }
    }

    /**
     * Without arguments or the "current_app_theme" key the mode is 0. The adapter above uses the
     * same value.
     */
    override fun getBackgroundMode(): Int = arguments?.getInt("current_app_theme") ?: 0

    interface LanguageListener {
        fun onLanguageSelected(language: AppLanguage)
    }
}
