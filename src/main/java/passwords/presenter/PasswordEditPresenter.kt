/*
 * Drives a screen that shows and edits one PasswordItem. The presenter holds a mutable item,
 * restored from the saved Bundle when one exists and otherwise empty. attachView triggers a load
 * that may replace it, savePassword edits it in place, and saveInstanceState writes it back under
 * the same key the constructor reads. A stored item is read from the cache on the io scheduler and
 * handed to the view on the main thread.
 */
package passwords.presenter

import android.os.Bundle

import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import io.reactivex.observers.DisposableObserver

import app.attrs.SchedulersFactory

import app.account.BackendInteractor

import ru.talrefen.protectednotes.R

import app.analytics.NoteRepository

import app.model2.PasswordItem

/**
 * Presents a password, its editing and creation of a new password. Loads password,
 * saves new or changes to existing password.
 */

class PasswordEditPresenter(
    private val passwordId: Long,
    private val localCache: NoteRepository,
    private val backendInteractor: BackendInteractor,
    private val schedulers: SchedulersFactory,
    private val savedState: Bundle?
) {

    private var view: PasswordEntry? = null
    private val actualPasswordKey = "actual_password"
    /**
     * Read once at construction; a Bundle without this key also gives an empty item.
     */
    private var password: PasswordItem = savedState?.getParcelable(actualPasswordKey)
        ?: PasswordItem.CREATOR.createEmpty()

    fun attachView(view: PasswordEntry) {
        this.view = view
        loadPassword()
    }

    fun detachView() {
        view = null
    }

    // DATA

    private fun loadPassword() {
        // An id of -1 means a new password; the view gets the held item and nothing is read from
        // the cache.
        if (passwordId == -1L) { // new password
            view?.showPassword(password)
            return
        }
        loadPasswordObservable(passwordId)
            .subscribe(object : DisposableObserver<PasswordItem>() {
                override fun onComplete() = Unit

                // Replaces the held item, so a restored unsaved edit is dropped when the load for
                // a stored id succeeds.
                override fun onNext(p: PasswordItem) {
                    password = p
                    view?.showPassword(password)
                }

                override fun onError(e: Throwable) {
                    // The held item is left as it was; only a message is shown.
                    view?.showError(R.string.passwords_error_loading)
                }
            })
    }

    private fun loadPasswordObservable(passwordId: Long): Observable<PasswordItem> {
        return Observable.create { e: ObservableEmitter<PasswordItem> ->
            try {
                // A null result from the cache falls back to an empty item so later edits have
                // a target (the emitter takes no null).
                e.onNext(localCache.getPasswordById(passwordId) ?: PasswordItem.CREATOR.createEmpty())
                e.onComplete()
            } catch (ex: IllegalStateException) {
                e.onError(ex)
            }
        }.subscribeOn(schedulers.io())
            .observeOn(schedulers.mainThread())
    }

    /**
     * True when any of the six fields differs from the held item.
     */
    private fun isPasswordChanged(
        type: Int,
        siteAddress: String,
        name: String,
        login: String,
        passwordString: String,
        comment: String
    ): Boolean {
        return password.type != type
                || password.siteAddress != siteAddress
                || password.name != name
                || password.login != login
                || password.password != passwordString
                || password.comment != comment
    }

    fun savePassword(
        type: Int,
        siteAddress: String,
        name: String,
        login: String,
        password: String,
        comment: String
    ) {
        // Nothing is written or uploaded when every field matches; otherwise the held item is
        // changed in place, touched, saved locally, then uploaded. The parameter password shadows
        // the field, which is why the field is reached through this.password.
        if (isPasswordChanged(type, siteAddress, name, login, password, comment)) {
            this.password.type = type
            this.password.siteAddress = siteAddress
            this.password.name = name
            this.password.login = login
            this.password.password = password
            this.password.comment = comment
            this.password.touch()
            localCache.savePassword(this.password)
            backendInteractor.uploadPassword(this.password)
        }
    }

    // -- Save instance state

    fun saveInstanceState(): Bundle = Bundle().apply {
        // Uses the same key the constructor reads, so the item survives recreation.
        putParcelable(actualPasswordKey, password)
    }

}
