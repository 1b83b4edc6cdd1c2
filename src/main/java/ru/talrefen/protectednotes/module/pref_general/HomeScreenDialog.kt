/*
 * Shows a bottom sheet listing the home screens from PrefGeneralActivity.getHomeScreens, with the
 * app theme and the checked screen type passed in arguments. A tapped position is mapped back to a
 * HomeScreen from the same array and reported to the listener before the sheet closes.
 */
package ru.talrefen.protectednotes.module.pref_general

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import app.host.BaseBottomSheetDialogFragment
import options.HomeScreen
import options.HomeScreenAdapter
import ru.talrefen.protectednotes.R

class HomeScreenDialog : BaseBottomSheetDialogFragment() {

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    companion object Factory {

        fun newInstance(currentAppTheme: Int, selectedScreenType: Int): HomeScreenDialog {
            val bundle = Bundle()
            bundle.putInt("current_app_theme", currentAppTheme)
            bundle.putInt("selected_screen_type", selectedScreenType)
            val dialog = HomeScreenDialog()
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun getLayoutResId(): Int = R.layout.dialog_single_choice_list

    override fun setupContent(rootView: View) {
        rootView.findViewById<TextView>(R.id.tv_list_dialog_title).setText(R.string.title_pref_home_screen)
        val activity = activity ?: return
        val listView = rootView.findViewById<ListView>(R.id.list_view_dialog)

        val args = arguments
        // Falls back to type 1 only when there are no arguments at all.
        val screenType = args?.getInt("selected_screen_type") ?: 1
        val items = PrefGeneralActivity.getHomeScreens()

        listView.adapter = HomeScreenAdapter(activity, R.layout.list_item_home_screen,
                getBackgroundMode(), items, screenType)

        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            listener?.onHomeScreenSelected(PrefGeneralActivity.getHomeScreens()[position])
            dismiss()
        }
    }

    interface Listener {
        fun onHomeScreenSelected(homeScreen: HomeScreen)
    }

    override fun getBackgroundMode(): Int {
        val args = arguments
        // Theme 0 is used when the arguments are missing or lack the key.
        return args?.getInt("current_app_theme", 0) ?: 0
    }
}
