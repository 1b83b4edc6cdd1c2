package ru.talrefen.protectednotes.custom

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces list or grid items: in a list each row gets the horizontal margin on both sides and the
 * vertical one below it (and above the first row); in a grid every side gets half of each.
 */
class SpacingItemDecoration(
    private val horizontal: Int,
    private val vertical: Int,
    private val isList: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (isList) {
            val top = if (parent.getChildAdapterPosition(view) == 0) vertical else 0
            outRect.set(horizontal, top, horizontal, vertical)
        } else {
            outRect.set(horizontal / 2, vertical / 2, horizontal / 2, vertical / 2)
        }
    }
}
