/*
 * Adapts a string array for a single-choice list. getView reuses or inflates a CheckedTextView
 * row, then sets its text, its checked state and its text colour on every call.
 */
package common

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

/**
 * List rows of plain strings with the row at selectedPosition checked; theme 1 (dark) gets white
 * text.
 */
class SingleChoiceAdapter(
        context: Context,
        private val layoutResId: Int,
        private val theme: Int,
        items: Array<String>,
        private val selectedPosition: Int
) : ArrayAdapter<String>(context, layoutResId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The layout's root must be a CheckedTextView, or the cast throws.
        val row = (convertView ?: LayoutInflater.from(context).inflate(layoutResId, parent, false))
                as CheckedTextView
        row.text = getItem(position)
        // Both states are set because a recycled row may still carry the previous one.
        row.isChecked = position == selectedPosition
        // The colour is also set both ways, for the same reason.
        row.setTextColor(if (theme == 1) Color.WHITE else Color.BLACK)
        return row
    }
}
