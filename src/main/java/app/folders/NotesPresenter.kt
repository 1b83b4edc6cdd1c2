/*
 * Keeps a folder list in step between a local repository, a backend and a view backed by
 * FolderAdapter. Creating and renaming run synchronously on the calling thread. Loading and
 * persistFolder run on the io scheduler and report back on the default scheduler. Each successful
 * change ends in refresh, which reloads with the stored sort type and replaces the adapter
 * contents.
 */
package app.folders

import android.content.res.Resources
import app.account.BackendInteractor
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.analytics.NoteRepository
import app.attrs.SchedulersFactory
import app.model2.TimedItem
import app.reminder.ReminderHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import ru.talrefen.protectednotes.R

class NotesPresenter(
    private val adapter: FolderAdapter,
    private val localCache: NoteRepository,
    private val backendInteractor: BackendInteractor,
    private val prefManager: AppPreferences,
    private val schedulersFactory: SchedulersFactory,
    private val reminderHelper: ReminderHelper,
    private val analytics: EventTracker,
    private val resources: Resources
) {
    /**
     * This is null until attachView and after detachView. Every use goes through a safe call, so
     * late callbacks still update the adapter but skip the view.
     */
    private var view: NotesView? = null

    fun createFolder(name: String) {
        val folder = localCache.createFolder(name)
        // Throws NullPointerException if the repository returns null, before anything is uploaded
        // or logged.
        backendInteractor.uploadFolder(folder!!)
        analytics.logNewFolderCreated()
        refresh()
    }

    fun attachView(view: NotesView) {
        this.view = view
        // A newly attached view shows the empty or filled state of the current adapter at once.
        updateEmptyState()
    }

    fun persistFolder(folder: TimedItem) {
        // The work trashes the folder's contents locally, deletes the folder locally and on the
        // backend, then reloads on success or shows a message on failure.
        Observable.create<Unit> { emitter ->
            persistFolderInternal(folder, emitter)
        }
            .subscribeOn(schedulersFactory.ioScheduler)
            .observeOn(schedulersFactory.defaultScheduler)
            .subscribe({
                refresh()
            }, { error ->
                showError(error)
            })
    }

    fun detachView() {
        view = null
    }

    fun renameFolder(folder: TimedItem, name: String) {
        folder.name = name
        folder.updateTimestamp()
        localCache.updateFolder(folder)
        backendInteractor.uploadFolder(folder)
        refresh()
    }

    fun refresh() {
        loadFolders(prefManager.foldersSortType)
    }

    fun loadFolders(sortType: Int) {
        // The spinner appears only for an empty adapter, so refreshing a filled list keeps the old
        // rows visible without a loading indicator.
        if (adapter.hasNoFolders()) {
            view?.setLoadingVisible(true)
        }

        Observable.create<List<TimedItem>> { emitter ->
            fetchFolders(sortType, emitter)
        }
            .subscribeOn(schedulersFactory.ioScheduler)
            .observeOn(schedulersFactory.defaultScheduler)
            .subscribe({ folders ->
                applyFolders(folders)
            }, { error ->
                showLoadError(error)
            })
    }

    private fun persistFolderInternal(
        folder: TimedItem,
        emitter: ObservableEmitter<Unit>
    ) {
        // The steps run in order, so a failure after the local delete leaves the backend copy in
        // place.
        try {
            localCache.moveToTrashByFolder(folder)
            localCache.deleteFolder(folder)
            backendInteractor.deleteFolder(folder)
            emitter.onNext(Unit)
            emitter.onComplete()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }
    }

    private fun fetchFolders(
        sortType: Int,
        emitter: ObservableEmitter<List<TimedItem>>
    ) {
        try {
            val folders = localCache.getFolders(sortType) as List<TimedItem>
            emitter.onNext(folders)
            emitter.onComplete()
        } catch (e: IllegalStateException) {
            emitter.onError(e)
        }
    }

    private fun applyFolders(folders: List<TimedItem>) {
        showFolders(folders)
    }

    private fun showError(throwable: Throwable) {
        view?.showMessage(resources.getString(R.string.cant_remove_folder_message))
    }

    private fun showLoadError(throwable: Throwable) {
        view?.setLoadingVisible(false)
        view?.showMessage(resources.getString(R.string.cant_remove_folder_message))
    }

    private fun showFolders(folders: List<TimedItem>) {
        adapter.replaceFolders(folders)
        view?.apply {
            showFolders(folders)
            setLoadingVisible(false)
        }
        updateEmptyState()
    }

    private fun updateEmptyState() {
        // Reads the adapter rather than the loaded list, so it must run after replaceFolders to
        // reflect new data.
        val isEmpty = adapter.itemCount == 0
        if (isEmpty) view?.showEmptyView() else view?.hideEmptyView()
    }
}
