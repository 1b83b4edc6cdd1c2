package app.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import ru.talrefen.protectednotes.R

/**
 * List rows of an icon, a title and a subtitle, paired by position. Theme 1 (dark) is the only
 * one for which nonDefaultTheme is false; it gets white text.
 */
class ListItemAdapter(
        context: Context,
        private val subtitles: Array<String>,
        private val titles: Array<String>,
        private val icons: IntArray,
        private val nonDefaultTheme: Boolean
) : ArrayAdapter<String>(context, R.layout.list_item_icon_title_subtitle, titles) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is used as it is. Its colour needs no reset, because nonDefaultTheme is
        // the same for every row of this adapter.
        val row = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.list_item_icon_title_subtitle, parent, false)
        // The row count comes from titles, so icons and subtitles must be at least as long, or
        // this index throws.
        row.findViewById<ImageView>(R.id.list_item_icon).setImageResource(icons[position])
        val title = row.findViewById<TextView>(R.id.list_item_title)
        val subtitle = row.findViewById<TextView>(R.id.list_item_subtitle)
        title.text = titles[position]
        subtitle.text = subtitles[position]
        // Only theme 1 passes here. Other themes keep the layout's own text colour.
        if (!nonDefaultTheme) {
            title.setTextColor(Color.WHITE)
            subtitle.setTextColor(Color.WHITE)
        }
        return row
    }
}
