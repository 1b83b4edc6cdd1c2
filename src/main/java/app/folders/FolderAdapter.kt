/*
 * Feeds a RecyclerView with rows built from a list of TimedItem values. replaceFolders copies a
 * new list in and redraws every row. onCreateViewHolder inflates a row and keeps its four views in
 * a FolderViewHolder. onBindViewHolder fills in the name and a formatted type string and wires two
 * click targets. Clicks go to whichever FolderActionListener was set last, and they do nothing
 * until setListener has been called.
 */
package app.folders

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model2.TimedItem
import ru.talrefen.protectednotes.R

class FolderAdapter(
    private val resources: Resources
) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

    /**
     * Only replaceFolders changes this adapter-owned list, and every position passed to
     * onBindViewHolder indexes into it.
     */
    private val folders = mutableListOf<TimedItem>()
    private var listener: FolderActionListener? = null

    /**
     * Copies the elements, so later changes to the caller's list only reach the adapter when this
     * is called again. An empty list makes hasNoFolders return true.
     */
    fun replaceFolders(folders: List<TimedItem>) {
        this.folders.clear()
        this.folders.addAll(folders)
        notifyDataSetChanged()
    }

    fun setListener(listener: FolderActionListener) {
        this.listener = listener
    }

    fun hasNoFolders(): Boolean = folders.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_folder, parent, false)
        return FolderViewHolder(view)
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val folder = folders[position]
        holder.tvName.text = folder.name
        // The folder's type is formatted into the note_type string resource, so the text's wording
        // comes from that resource.
        holder.tvNotesCount.text = resources.getString(R.string.note_type, folder.type)

        // The image opens the item's popup menu, the other view opens the folder
        holder.ivIcon.setOnClickListener { view -> listener?.onFolderMenuClick(view, folder) }
        // Listeners are set on every bind because holders are recycled. Each lambda captures the
        // folder bound now and reads listener only at click time, so a click made while listener
        // is null does nothing.
        holder.btnMenu.setOnClickListener { listener?.onFolderClick(folder) }
    }

    override fun getItemCount(): Int = folders.size

    /**
     * Looks up the row's views once per holder, so binding a recycled row does not search the view
     * tree again.
     */
    class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_category_icon)
        val tvName: TextView = itemView.findViewById(R.id.tv_category_name)
        val tvNotesCount: TextView = itemView.findViewById(R.id.tv_notes_count)
        val btnMenu: View = itemView.findViewById(R.id.btn_menu)
    }

    interface FolderActionListener {
        fun onFolderClick(folder: TimedItem)
        fun onFolderMenuClick(view: View, folder: TimedItem)
    }
}
