/*
 * Loads PasswordItem lists of a given type from the repository into a PasswordListAdapter and
 * reports state to a PasswordListView. Loading reads the cache on the io scheduler and updates the
 * adapter and view on the main thread. View and adapter are nullable, and every use of them is
 * skipped while unset. Deletion writes straight to the cache and the backend and does not reload
 * the list.
 */
package passwords.presenter

import android.content.res.Resources
import android.util.Log

import io.reactivex.ObservableEmitter
import io.reactivex.Observable

import app.attrs.SchedulersFactory

import app.account.BackendInteractor

import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.password_manager.PasswordListAdapter

import app.analytics.NoteRepository

import app.model2.PasswordItem

/**
 * Presents list of passwords, adapter and deletion of passwords to UI and interacts with
 * model.
 */

class PasswordListPresenter(
    private val localCache: NoteRepository,
    private val backendInteractor: BackendInteractor,
    private val schedulers: SchedulersFactory,
    private val resources: Resources
) {
    private var view: PasswordListView? = null
    private var adapter: PasswordListAdapter? = null

    fun attachView(view: PasswordListView) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    fun setAdapter(adapter: PasswordListAdapter) {
        this.adapter = adapter
    }

    // DATA

    fun loadPasswords(type: Int) {
        subscribeToPasswords(type)
    }

    fun deletePassword(password: PasswordItem) {
        localCache.deletePassword(password.id)
        backendInteractor.deletePassword(password)
    }

    // -- Load passwords

    private fun subscribeToPasswords(type: Int) {
        // Runs before loading so that the empty view reflects the adapter's current contents while
        // the request is pending.
        updateEmptyState()
        createLoadObservable(type)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.mainThread())
            .subscribe({ passwords ->
                updateAdapter(passwords)
            }, { e ->
                Log.e("TAGG", "Error loading passwords", e)
                showLoadError()
            })
    }

    private fun createLoadObservable(type: Int): Observable<List<PasswordItem>> {
        return Observable.create { e: ObservableEmitter<List<PasswordItem>> ->
            try {
                // The caller adds the schedulers; this observable only reads the cache and emits
                // one list.
                e.onNext(localCache.getPasswords(type) as List<PasswordItem>)
                e.onComplete()
            } catch (ex: IllegalStateException) {
                e.onError(ex)
            }
        }
    }

    private fun updateAdapter(passwords: List<PasswordItem>) {
        adapter?.setPasswords(passwords)
        view?.showList()
        updateEmptyState()
    }

    private fun showLoadError() {
        updateEmptyState()
        view?.showMessage(resources.getString(R.string.passwords_error_loading))
    }

    private fun updateEmptyState() {
        // With no adapter set, itemCount is null, null == 0 is false, and the empty view is
        // hidden; an adapter with 0 items shows it.
        val isEmpty = adapter?.itemCount == 0
        view?.setEmptyViewVisible(isEmpty)
    }

}
