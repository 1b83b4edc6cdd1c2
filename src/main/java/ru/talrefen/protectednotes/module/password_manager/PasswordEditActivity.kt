/*
 * Shows an editor for one password entry and passes the result to an injected
 * PasswordEditPresenter. The presenter is injected with the entry id and any saved presenter
 * state, then attached as the last step of onCreate. It calls back through showPassword, which
 * sets up the mode spinner and fills the editors, or through showError. The Save button validates
 * the fields, hands every field to the presenter and closes with RESULT_OK. Mode 0 requires a URL
 * and shows the generator section; mode 1 hides it. PasswordGeneratorDialog writes its result back
 * through setPasswordText.
 */
package ru.talrefen.protectednotes.module.password_manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import app.host.BaseActivity
import app.di2.TaskModule
import app.model2.PasswordItem
import passwords.presenter.PasswordEditPresenter
import passwords.presenter.PasswordEntry
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import app.util.applyImeInsetsPadding
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import javax.inject.Inject

/**
 * The PasswordEntry interface is how the presenter talks back to this screen, through showPassword
 * and showError.
 */
class PasswordEditActivity : BaseActivity(), PasswordEntry {

    /**
     * Set by initPresenter, which runs before super.onCreate, so it is ready for everything else
     * in onCreate.
     */
    @Inject
    lateinit var presenter: PasswordEditPresenter

    private var rootContainer: ViewGroup? = null
    private var modeSpinner: Spinner? = null
    private var generatorSection: View? = null

    /**
     * The editors are looked up only in bindPassword, so they stay null until the presenter calls
     * showPassword; every use goes through safe calls.
     */
    private var urlField: EditText? = null
    private var titleField: EditText? = null
    private var loginField: EditText? = null
    private var passwordField: EditText? = null
    private var noteField: EditText? = null
    /**
     * Hidden or shown by the password editor's focus listener set in bindPassword.
     */
    private var generateButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        initPresenter(savedInstanceState, getPasswordId())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_password)

        setupToolbar()
        setupSaveButton()
        setupGenerateButton()

        findViewById<View>(R.id.content_container).applyImeInsetsPadding()

        setupBackground()

        // Attaching comes after the layout and listeners are set up, so a showPassword callback
        // finds the views it looks up.
        presenter.attachView(this)
    }

    override fun onDestroy() {
        // Detaching before super.onDestroy stops the presenter from calling back into a destroyed
        // screen.
        presenter.detachView()
        super.onDestroy()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)

        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupSaveButton() {
        val save: Button? = findViewById(R.id.save_button)
        save?.setOnClickListener { savePassword() }
    }

    private fun setupGenerateButton() {
        generateButton = findViewById(R.id.generate_icon)
        generateButton?.setOnClickListener { showPasswordGenerator() }
    }

    // Returns true if any required field is empty
    private fun validateInput(mode: Int): Boolean {
        // Every check runs, even after an earlier one fails, so each empty field shows its own
        // error at once.
        var hasErrors = false

        val url = urlField?.text?.toString()
        // The URL is required only in mode 0.
        if (mode == 0 && url.isNullOrEmpty()) {
            urlField?.error = getString(R.string.error_no_url)
            hasErrors = true
        }

        val login = loginField?.text?.toString()
        if (login.isNullOrEmpty()) {
            loginField?.error = getString(R.string.error_no_login)
            hasErrors = true
        }

        val password = passwordField?.text?.toString()
        if (password.isNullOrEmpty()) {
            passwordField?.error = getString(R.string.error_no_password)
            hasErrors = true
        }

        val title = titleField?.text?.toString()
        // An empty title is not an error: it is filled in here, so savePassword reads the derived
        // title afterwards.
        if (title.isNullOrEmpty()) {
            titleField?.setText(resolveTitle(mode, url))
        }

        return hasErrors
    }

    /**
     * In mode 0 the title comes from the URL host, and any parse failure falls back to the general
     * text string; mode 1 always gets the general string.
     */
    private fun resolveTitle(mode: Int, url: String?): String {
        return if (mode == 0) {
            try {
                buildTitleFromUrl(url)
            } catch (e: URISyntaxException) {
                Log.e(TAG, "URISyntaxException", e)
                getString(R.string.text_general)
            } catch (e: NullPointerException) {
                Log.e(TAG, "URISyntaxException", e)
                getString(R.string.text_general)
            }
        } else {
            getString(R.string.text_general)
        }
    }

    // Builds a capitalized title from the host part of the URL
    @Throws(URISyntaxException::class)
    private fun buildTitleFromUrl(url: String?): String {
        if (url == null) return getString(R.string.text_general)

        val safeUrl = if (url.startsWith("http") || url.startsWith("https")) {
            url
        } else {
            "http://$url"
        }

        val uri = URI(safeUrl)
        var host = uri.host
        if (host.startsWith("www.")) host = host.substring(4)

        return host.substring(0, 1).uppercase(Locale.ROOT) + host.substring(1).lowercase(Locale.ROOT)
    }

    private fun getPasswordId(): Long {
        // The value is -1 when the intent has no extras; when extras exist but lack the key,
        // Bundle.getLong returns 0.
        return intent.extras?.getLong("password_id") ?: -1
    }

    /**
     * Spinner position 1 maps to mode 1, and every other position, including -1 for no selection,
     * maps to mode 0.
     */
    private fun toMode(position: Int): Int {
        return if (position == 1) {
            1
        } else {
            0
        }
    }

    private fun savePassword() {
        // Before showPassword has run, the spinner is null and the mode defaults to 0.
        val mode = toMode(modeSpinner?.selectedItemPosition ?: 0)

        // On errors the screen stays open with the field errors shown.
        if (validateInput(mode)) return

        val url = urlField?.text?.toString() ?: ""
        val title = titleField?.text?.toString() ?: ""
        val login = loginField?.text?.toString() ?: ""
        val password = passwordField?.text?.toString() ?: ""
        val comment = noteField?.text?.toString() ?: ""

        presenter.savePassword(mode, url, title, login, password, comment)

        // RESULT_OK is set right after the save is handed to the presenter, without waiting for
        // any result from it.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun setupBackground() {
        rootContainer = findViewById(R.id.root_container)
        // Theme value 1 selects the light background and every other value the dark one.
        rootContainer?.setBackgroundResource(
            if (prefs.getAppTheme() == 1) R.drawable.bg_notepad_light
            else R.drawable.bg_notepad_dark
        )
    }

    private fun restoreMode(password: PasswordItem) {
        // A type other than 0 or 1 leaves the spinner at its default selection.
        when (password.type) {
            0 -> modeSpinner?.setSelection(0)
            1 -> modeSpinner?.setSelection(1)
        }

        updateGeneratorVisibility(password.type)
    }

    private fun initPresenter(savedInstanceState: Bundle?, id: Long) {
        // The key matches the one written in onSaveInstanceState, so the presenter gets back its
        // own saved state after recreation.
        val bundle = savedInstanceState?.getBundle("presenter_state")
        (application as NotepadApp).appComponent
            .passwordEditInjector(TaskModule(bundle, id))
            .inject(this)
    }

    companion object intentFactory {
        private val TAG = "TAGG : " + PasswordEditActivity::class.java.simpleName

        /**
         * A null id is stored as -1L, the same value getPasswordId uses when the intent has no
         * extras.
         */
        fun createIntent(context: Context, id: Long?): Intent {
            val intent = Intent(context, PasswordEditActivity::class.java)
            intent.putExtra("password_id", id ?: -1L)
            return intent
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle("presenter_state", presenter.saveInstanceState())
        super.onSaveInstanceState(outState)
    }

    override fun showPassword(password: PasswordItem) {
        // The spinner is set up before the editors are bound, and restoreMode applies the stored
        // type as part of that setup.
        setupModeSpinner(password)
        bindPassword(password)
    }

    private fun setupModeSpinner(password: PasswordItem) {
        modeSpinner = findViewById(R.id.spinner_mode)

        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.new_password_types,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        modeSpinner?.adapter = adapter

        // Each selection, including the one made by restoreMode, turns the generator section on or
        // off for the chosen mode.
        modeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateGeneratorVisibility(toMode(position))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        restoreMode(password)
    }

    private fun bindPassword(password: PasswordItem) {
        generatorSection = findViewById(R.id.generator_group)
        urlField = findViewById(R.id.url_editor)
        titleField = findViewById(R.id.title_editor)
        loginField = findViewById(R.id.login_editor)
        passwordField = findViewById(R.id.password_editor)
        noteField = findViewById(R.id.note_editor)

        urlField?.setText(password.siteAddress)
        titleField?.setText(password.name)
        loginField?.setText(password.login)
        passwordField?.setText(password.password)
        // The generate icon is visible only while the password editor has focus.
        passwordField?.setOnFocusChangeListener { _, hasFocus ->
            generateButton?.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }
        noteField?.setText(password.comment)
    }

    override fun showError(resId: Int) {
        showToast(getString(resId))
    }

    /**
     * The current app theme is passed to the dialog, which writes its result back through
     * setPasswordText.
     */
    private fun showPasswordGenerator() {
        val generator = PasswordGeneratorDialog.newInstance(prefs.getAppTheme())
        generator.show(supportFragmentManager, "password_generator_dialog_tag")
    }

    private fun updateGeneratorVisibility(mode: Int) {
        // A mode other than 0 or 1 leaves the visibility unchanged.
        when (mode) {
            0 -> generatorSection?.visibility = View.VISIBLE
            1 -> generatorSection?.visibility = View.GONE
        }
    }

    /**
     * Public so that PasswordGeneratorDialog can set the password text on its host activity.
     */
    fun setPasswordText(password: String) {
        passwordField?.setText(password)
    }

}
