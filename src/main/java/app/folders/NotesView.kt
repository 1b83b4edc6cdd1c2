package app.folders

import app.model2.TimedItem

/**
 * The folder list screen as its presenter drives it.
 */
interface NotesView {
    /**
     * true shows the loading indicator and false hides it.
     */
    fun setLoadingVisible(visible: Boolean)

    fun showFolders(folders: List<TimedItem>)

    fun hideEmptyView()

    fun showEmptyView()

    fun showMessage(message: String)
}
