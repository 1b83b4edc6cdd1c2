/*
 * A spinner adapter that lists folders by name and highlights the one whose id equals selectedId.
 * The highlight uses the theme's text colour as the background, and every other row is
 * transparent. getItemId returns each folder's own id rather than its position, so selection
 * callbacks receive folder ids.
 */
package app.editnote.binding

import app.model2.TimedItem
import app.util.ColorPalette
import ru.talrefen.protectednotes.R

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class FolderAdapter(
        context: Context,
        private val themeIndex: Int,
        private val folders: List<TimedItem>,
        private val selectedId: Long
): ArrayAdapter<TimedItem>(context, R.layout.folder_spinner_item, R.id.folder_spinner_item_text, folders) {

    override fun getItemId(position: Int): Long = folders[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemView = super.getView(position, convertView, parent)
        val folderItemRoot = itemView.findViewById<ViewGroup>(R.id.folder_item_layout)
        val folderText = itemView.findViewById<TextView>(R.id.folder_spinner_item_text)
        val folder = folders[position]
        folderText.text = folder.name
        // The else branch must reset the background, because the base adapter reuses convertView
        // and a recycled row may still carry another folder's highlight.
        if (folder.id == selectedId) {
            folderItemRoot.setBackgroundColor(context.resources.getColor(ColorPalette.getTextColorRes(themeIndex)))
        } else {
            folderItemRoot.setBackgroundColor(context.resources.getColor(android.R.color.transparent))
        }
        return itemView
    }
}
