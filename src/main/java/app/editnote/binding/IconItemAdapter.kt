/*
 * A spinner adapter that shows each IconTextItem as text with its drawable on the left. The base
 * adapter inflates or reuses the row, and getView then sets the text, the icon and a 16 dp icon
 * gap converted to pixels.
 */
package app.editnote.binding

import app.util.DateTimeUtils
import ru.talrefen.protectednotes.R

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class IconItemAdapter(
        context: Context,
        private val items: List<IconTextItem>
): ArrayAdapter<IconTextItem>(context, R.layout.spinner_item, R.id.spinner_item_text, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemView = super.getView(position, convertView, parent)
        val text = itemView.findViewById<TextView>(R.id.spinner_item_text)
        text.text = items[position].text
        // Passing 0 for top, right and bottom leaves those sides without a drawable.
        text.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0)
        val padding = DateTimeUtils.dpToPx(context.resources, 16)
        text.compoundDrawablePadding = padding
        return itemView
    }
}
