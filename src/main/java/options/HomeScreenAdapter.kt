package options

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

/**
 * List rows of home screens, each with its icon; the row whose type is selectedType is checked.
 * Theme 1 (dark) gets white text.
 */
class HomeScreenAdapter(
        context: Context,
        private val layoutResId: Int,
        private val theme: Int,
        items: Array<HomeScreen>,
        private val selectedType: Int
) : ArrayAdapter<HomeScreen>(context, layoutResId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast throws unless the layout's root is a CheckedTextView.
        val row = (convertView ?: LayoutInflater.from(context).inflate(layoutResId, parent, false))
                as CheckedTextView
        val homeScreen = getItem(position)!!
        row.setText(homeScreen.name)
        row.setCompoundDrawablesWithIntrinsicBounds(homeScreen.icon, 0, 0, 0)
        // Set on every bind, since a recycled row keeps the previous item's check.
        row.isChecked = homeScreen.type == selectedType
        // Every theme other than 1 gets black. It is reset on each bind as well.
        row.setTextColor(if (theme == 1) Color.WHITE else Color.BLACK)
        return row
    }
}
