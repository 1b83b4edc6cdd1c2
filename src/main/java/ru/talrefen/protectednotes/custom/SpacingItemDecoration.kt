package ru.talrefen.protectednotes.custom

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space around list items: a list gets the vertical spacing above each item and the side spacing
 * left and right; a grid gets half the vertical spacing on every side, so neighbours add up to
 * one full gap.
 */
class SpacingItemDecoration(
    private val verticalSpacing: Int,
    private val sideSpacing: Int,
    private val isList: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (isList) {
            // There is no bottom offset; each item's top spacing makes the gap below the one
            // before it.
            outRect.set(sideSpacing, verticalSpacing, sideSpacing, 0)
        } else {
            // Integer halving drops an odd pixel: a spacing of 9 gives 4 on each side, so 8
            // between neighbours.
            val half = verticalSpacing / 2
            outRect.set(half, half, half, half)
        }
    }
}
