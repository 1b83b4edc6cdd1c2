package passwords.presenter

/**
 * What PasswordListPresenter shows on its screen: the empty state, the end of a load,
 * messages and the kept search query.
 */
interface PasswordListView {
    fun setEmptyViewVisible(visible: Boolean)

    fun showList()

    fun showMessage(message: String)

    /**
     * Puts the kept search query back on the screen.
     */
    fun restoreSearchQuery()
}
