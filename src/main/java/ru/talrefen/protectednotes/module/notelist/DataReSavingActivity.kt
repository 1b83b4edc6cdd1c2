/*
 * Re-writes the notes and labels the router returns in one background pass, then either shows the
 * Drive-shutdown message or closes. onCreate inflates the layout and wires the views, and only on
 * a fresh start calls startResaving. startResaving blocks Back and shows the progress layout while
 * the work runs on the io scheduler. On success, completeResaving records the resave and picks
 * between the message screen and finish(). On failure, the error is logged, a toast is shown and
 * the screen closes; backAllowed is the state these steps share.
 */
package ru.talrefen.protectednotes.module.notelist

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.host.BaseActivity
import app.model2.ItemRecord
import app.util.ColorPalette
import io.reactivex.Single
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.backup.BackupPreferences
import ru.talrefen.protectednotes.module.login.LoginEmailActivity

/**
 * Re-saves stored notes and labels, then tells the user that Drive backups are no longer available.
 */
class DataReSavingActivity : BaseActivity() {

    companion object

    private val logTag = "TAGG : ${DataReSavingActivity::class.java.simpleName}"

    /**
     * Russian text, chosen in initViews when the locale country is ru. Html.fromHtml renders the
     * anchors, and LinkMovementMethod makes them tappable.
     */
    private val messageRu =
        "Google <a href='https://developers" +
            ".google.com/drive/android/deprecation'>отключил Android API Google Диска</a>." +
            "\nСоздайте аккаунт, чтобы продолжить загружать резервные копии в облако." +
            " Подробнее о том, как хранятся данные можно прочитать в " +
            "<a href='com.example.protectednotes.help://screen/'>Справке</a>."

    /**
     * English text, used for any country other than ru or br.
     */
    private val messageEn = "Google Drive Android API was <a " +
        "href='https://developers.google.com/drive/android/deprecation'>shut down by Google</a>" +
        ".\nCreate account to continue uploading your backups to the cloud. You can learn more " +
        "about how your data is stored in <a " +
        "href='com.example.protectednotes.help://screen/'>Help</a>."

    /**
     * Portuguese text, chosen when the locale country is br.
     */
    private val messagePt =
        "<a href='https://developers.google.com/drive/android/deprecation'>O Google Drive Android " +
            "API foi encerrado</a> pelo Google." +
            " Crie uma conta para continuar salvando seus dados na nuvem." +
            " Você pode saber mais sobre como armazenamos seus dados em <a " +
            "href='com.example.protectednotes.help://screen/'>Ajuda</a>."

    /**
     * Built on first use rather than while the Activity is being constructed.
     */
    private val backupManager by lazy { BackupPreferences(this) }
    /**
     * Set to false while the resave runs so onBackPressed ignores Back. It returns to true on both
     * success and error.
     */
    private var backAllowed = true
    private var progressLayout: ViewGroup? = null
    private var driveDisabledLayout: ViewGroup? = null

    private fun startLoginActivity() {
        // The sign-in click handler calls finish() right after this call.
        startActivityForResult(
            LoginEmailActivity.newInstance(this),
            NotesActivity.REQUEST_SIGN_IN
        )
    }

    private fun startResaving() {
        backAllowed = false
        showProgress()

        // router.getAllNotes() runs here on the calling thread when the Single is built, so
        // only the work inside map moves to the io scheduler.
        Single.just(router.getAllNotes())
            .map { decryptedNotes ->
                val decryptedLabels = router.getLabels()
                // Labels are read just above this and notes when the Single was built, so after
                // these clears the data lives only in those lists until it is reinserted.
                database.clearTable("notes")
                database.clearTable("labels")

                for (note in decryptedNotes) {
                    router.insertNoteWithId(note)
                }

                for (label in decryptedLabels) {
                    // A label that is not an ItemRecord throws ClassCastException here, which goes
                    // to showResaveError.
                    router.insertLabel(label as ItemRecord)
                }
            }
            .subscribeOn(schedulersFactory.io())
            .observeOn(schedulersFactory.ui())
            .subscribe(
                {
                    completeResaving()
                },
                {
                    showResaveError(it)
                }
            )
    }

    private fun isResaveAllowed(): Boolean {
        // For example, if Drive is available and not yet disabled, the result is true and the
        // message screen is shown. Once disableDrive has run, the result is false and
        // completeResaving just finishes.
        return !backupManager.isDriveDisabled() && backupManager.isDriveAvailable()
    }

    private fun showResaveFinished() {
        progressLayout?.visibility = View.GONE
        driveDisabledLayout?.visibility = View.VISIBLE

        // After this call, isResaveAllowed returns false.
        backupManager.disableDrive()
        broadcastDataUpdate()
    }

    private fun showProgress() {
        progressLayout?.visibility = View.VISIBLE
        driveDisabledLayout?.visibility = View.GONE
    }

    fun hasNavigation() = false

    override fun onBackPressed() {
        if (backAllowed) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_configuration)
        initViews()
        // Skipped when the Activity is recreated from saved state, so one launch starts only one
        // resave.
        if (savedInstanceState == null) startResaving()
    }

    private fun initViews() {
        progressLayout = findViewById(R.id.layout_progress_resaving)
        driveDisabledLayout = findViewById(R.id.layout_drive_disabled)

        val tvMessage = findViewById<TextView>(R.id.tv_dialog_message)
        // This is the country code, not the language, so a Portuguese-language device outside
        // Brazil gets English.
        val locale = resources.configuration.locale.country

        tvMessage.text = when (locale.lowercase()) {
            "ru" -> Html.fromHtml(messageRu)
            "br" -> Html.fromHtml(messagePt)
            else -> Html.fromHtml(messageEn)
        }

        tvMessage.isClickable = true
        tvMessage.movementMethod = LinkMovementMethod.getInstance()
        tvMessage.setLinkTextColor(ColorPalette.getAccentColor(this))

        findViewById<Button>(R.id.btn_sign_in)
            .setOnClickListener {
                startLoginActivity()
                finish()
            }

        findViewById<TextView>(R.id.btn_skip).setOnClickListener { finish() }

        val tvLegalInfo = findViewById<TextView>(R.id.tv_legal_message)

        // Links in the legal message
        tvLegalInfo.isClickable = true
        tvLegalInfo.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun completeResaving() {
        // Recorded before the branch, so it is saved whether the message is shown or the screen
        // closes.
        backupManager.markResaveDone()
        backAllowed = true

        if (isResaveAllowed()) {
            showResaveFinished()
            // showResaveFinished already sends the data update, so on this path it goes out twice.
            broadcastDataUpdate()
        } else {
            finish()
        }
    }

    private fun showResaveError(throwable: Throwable) {
        Log.e(logTag, "Error resaving notes", throwable)
        backAllowed = true
        // The error toast replaces the message screen, and finish() closes the Activity.
        showToast(getString(R.string.error_some_problem))
        finish()
    }
}
