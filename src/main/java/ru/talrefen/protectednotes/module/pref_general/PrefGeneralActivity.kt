/*
 * Builds the general settings screen, where each row reads its current value from prefs and writes
 * the user's change back right away. Switch rows share one pattern: tapping the row toggles the
 * switch, and the switch's change listener does the save. Swipe-to-delete and text size also send
 * a note-list broadcast. Text size uses an alert dialog over a fixed list, the home screen uses a
 * HomeScreenDialog, and language uses a prompt that leads to system app settings. Dialog listeners
 * are fields that onCreate re-attaches by tag, because restored dialogs come back without them.
 */
package ru.talrefen.protectednotes.module.pref_general

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import app.di2.PrefGeneralModule
import app.host.BaseActivity
import app.language.AppLanguage
import options.HomeScreen
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import app.util.DeviceInfo
import app.util.LocaleManager
import javax.inject.Inject
import kotlin.system.exitProcess

class PrefGeneralActivity : BaseActivity() {

    private var textSizeView: TextView? = null
    private var languageView: TextView? = null
    private var homeScreenView: TextView? = null

    @Inject lateinit var localeManager: LocaleManager

    private val languageListener = object : LanguageDialogFragment.LanguageListener {
        override fun onLanguageSelected(language: AppLanguage) {
            applyLanguage(language)
        }
    }

    /**
     * Saves and applies the code first. A null code ends the process here, so recreate and the
     * broadcast run only for a non-null code.
     */
    private fun applyLanguage(language: AppLanguage) {
        showLanguageText(language.name)
        localeManager.saveLanguage(language.code)
        localeManager.setLocale(applicationContext, language.code)
        if (language.code == null) exitProcess(0)
        recreate()
        sendRecreateBroadcast()
    }

    private val homeScreenListener = object : HomeScreenDialog.Listener {
        override fun onHomeScreenSelected(homeScreen: HomeScreen) {
            prefs.setHomeScreenType(homeScreen.type)
            showHomeScreenName(homeScreen.type)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection runs before setup, so localeManager is set before any listener can reach
        // applyLanguage.
        initComponent()

        setContentView(R.layout.activity_pref_general)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { finish() }

        setupSettings()
        restoreDialogListeners()
    }

    private fun initComponent() {
        (application as NotepadApp).appComponent.prefGeneralInjector(PrefGeneralModule()).inject(this)
    }

    private fun setupSettings() {
        setupAutoDarkThemeSwitch()
        setupSpellCheckSwitch()
        setupTextSizeRow()

        setupFolderedNotesSwitch()
        setupSwipeToDeleteSwitch()
        setupAutoLinksSwitch()

        setupHomeScreenRow()
        setupLanguageRow()

        setupEngagementTipsSwitch()

        // Must follow the row setups, which assign homeScreenView and languageView. Called
        // earlier, the null-checked calls would write nowhere.
        showHomeScreenName(prefs.getHomeScreenType())
        showLanguageName()

    }

    private fun setupAutoDarkThemeSwitch() {
        val container = findViewById<View>(R.id.ll_pref_auto_dark_theme)
        val switch = findViewById<Switch>(R.id.sw_auto_dark_theme)
        container.setOnClickListener { switch.toggle() }

        // The stored value is set before the listener is attached, so the initial state is not
        // written back. Every switch on this screen keeps this order.
        switch.isChecked = prefs.isAutoDarkThemeEnabled()
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.setAutoDarkThemeEnabled(isChecked)
        }
    }

    private fun setupAutoLinksSwitch() {
        val container = findViewById<View>(R.id.ll_pref_auto_links)
        val switch = findViewById<Switch>(R.id.sw_auto_links)
        container.setOnClickListener { switch.toggle() }

        switch.isChecked = prefs.isAutoLinks()
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.setAutoLinks(isChecked)
        }
    }

    private fun setupEngagementTipsSwitch() {
        val container = findViewById<View>(R.id.ll_pref_show_engagement_tips)
        val switch = findViewById<Switch>(R.id.sw_pref_show_engagement_tips)
        container.setOnClickListener { switch.toggle() }

        switch.isChecked = prefs.areEngagementTipsEnabled()
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.setEngagementTipsEnabled(isChecked)
        }
    }

    private fun setupSwipeToDeleteSwitch() {
        val container = findViewById<View>(R.id.ll_pref_swipe_to_delete)
        val switch = findViewById<Switch>(R.id.sw_pref_swipe_to_delete)
        container.setOnClickListener { switch.toggle() }
        switch.isChecked = prefs.isSwipeToDeleteEnabled()
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.setSwipeToDeleteEnabled(isChecked)
            // Unlike the other switches, this one also sends the note-list update broadcast.
            sendNoteListUpdateBroadcast()
        }
    }

    private fun setupSpellCheckSwitch() {
        val container = findViewById<View>(R.id.ll_pref_spell_check)
        val switch = findViewById<Switch>(R.id.sw_pref_spell_check)
        container.setOnClickListener { switch.toggle() }
        switch.isChecked = prefs.isSpellCheckEnabled()
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.setSpellCheckEnabled(isChecked)
        }
    }

    private fun setupFolderedNotesSwitch() {
        val container = findViewById<View>(R.id.ll_pref_show_foldered_notes)
        val switch = findViewById<Switch>(R.id.sw_pref_show_foldered_notes)

        container.setOnClickListener { switch.toggle() }
        switch.isChecked = prefs.isShowFolderedNotesInList()
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.setShowFolderedNotesInList(isChecked)
        }
    }

    private fun setupHomeScreenRow() {
        val container = findViewById<ViewGroup>(R.id.rl_pref_home_screen)
        homeScreenView = findViewById(R.id.tv_pref_home_screen)

        container.setOnClickListener { showHomeScreenDialog() }
    }

    private fun setupLanguageRow() {
        val container = findViewById<ViewGroup>(R.id.rl_pref_language)
        // Hidden below API 33, yet languageView is still assigned so showLanguageName can fill it.
        container.visibility = if (DeviceInfo.isAtLeastSdk33()) View.VISIBLE else View.GONE
        languageView = findViewById(R.id.tv_pref_language)

        container.setOnClickListener { showLanguageDialog() }
    }

    private fun setupTextSizeRow() {
        findViewById<View>(R.id.rl_pref_text_size).setOnClickListener { showTextSizeDialog() }
        textSizeView = findViewById(R.id.tv_pref_text_size)
        // Shows the stored string as it is, for example "16".
        textSizeView?.text = prefs.getNoteTextSize()
    }

    private fun showTextSizeDialog() {
        val builder = newAlertBuilder()
                .setTitle(R.string.title_pref_text_size)

        val dialog = builder
                .setSingleChoiceItems(
                        TEXT_SIZES, indexOfTextSize(prefs.getNoteTextSize())
                ) { dialog, which ->
                    applyTextSize(which)
                    // Choosing a row applies it immediately, with no confirm step. Reset applies
                    // index 2, which is "16". Cancel changes nothing.
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.reset) { _, _ ->
                    applyTextSize(DEFAULT_TEXT_SIZE_INDEX)
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .create()
        dialog.show()
    }

    private fun indexOfTextSize(size: String): Int {
        // Linear search by string equality over the six sizes, falling back to
        // DEFAULT_TEXT_SIZE_INDEX.
        for (i in TEXT_SIZES.indices) {
            if (TEXT_SIZES[i] == size) return i
        }
        return DEFAULT_TEXT_SIZE_INDEX
    }

    private fun applyTextSize(index: Int) {
        // The index must be within 0..5. Callers pass either a dialog row or the default index.
        val size = TEXT_SIZES[index]
        prefs.setNoteTextSize(size)
        textSizeView?.text = size
        sendNoteListUpdateBroadcast()
    }

    private fun showHomeScreenDialog() {
        val dialog = HomeScreenDialog.newInstance(prefs.getAppTheme(), prefs.getHomeScreenType())
        dialog.setListener(homeScreenListener)
        // This tag must match the one restoreDialogListeners looks up.
        dialog.show(supportFragmentManager, "bs_home_screens")
    }

    private fun showLanguageDialog() {
        val locs = AppCompatDelegate.getApplicationLocales()
        Log.d("TAGG", "size = " + locs.size())

        newAlertBuilder()
                .setMessage(R.string.message_system_language_settings)
                .setPositiveButton(R.string.system) { _, _ -> openAppSettings() }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .create().show()
    }

    private fun openAppSettings() {
        // ACTION_APPLICATION_DETAILS_SETTINGS needs a package URI naming this app to open its
        // details page.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }


    /**
     * After recreation the fragment manager restores these dialogs but not their listener fields.
     * Finding them by tag and setting the listeners again keeps selections working. A tag with no
     * fragment casts to null and is skipped.
     */
    private fun restoreDialogListeners() {
        (supportFragmentManager.findFragmentByTag("bs_languages")
                as LanguageDialogFragment?)?.setListener(languageListener)

        (supportFragmentManager.findFragmentByTag("bs_home_screens")
                as HomeScreenDialog?)?.setListener(homeScreenListener)
    }

    private fun showHomeScreenName(type: Int) {
        // Sets the name of the entry whose type matches, so type 12 shows the widgets title. With
        // no match, the row keeps its current text.
        getHomeScreens().forEach { screen ->
            if (screen.type == type) homeScreenView?.setText(screen.name)
        }
    }

    private fun showLanguageName() {
        // Uses the first app locale. When none is set, it shows the default-language string.
        val appLocale = AppCompatDelegate.getApplicationLocales().get(0)
        val languageName = appLocale?.displayName ?: getString(R.string.default_language)
        showLanguageText(languageName)
    }

    private fun showLanguageText(text: String?) {
        languageView?.text = text
    }

    companion object {
        /**
         * Sizes are stored in prefs as these strings, so indexOfTextSize compares text, not
         * numbers.
         */
        private val TEXT_SIZES = arrayOf("12", "14", "16", "18", "20", "22")

        /**
         * Index 2 is "16", used both for unknown stored values and for Reset.
         */
        private val DEFAULT_TEXT_SIZE_INDEX = 2

        private val SELECT_COLOR_DIALOG_TAG = "select_color_dialog"

        @JvmStatic
        fun getTextSizes(): Array<String> {
            return TEXT_SIZES
        }

        @JvmStatic
        fun getTextSizeIndex(): Int {
            return DEFAULT_TEXT_SIZE_INDEX
        }

        fun getSelectColorDialogTag(): String {
            return SELECT_COLOR_DIALOG_TAG
        }

        /**
         * Builds a new array on each call. Its order sets the row positions in HomeScreenDialog,
         * so reordering changes what a tapped position means there.
         */
        fun getHomeScreens(): Array<HomeScreen> = arrayOf(
                HomeScreen(11, R.string.all_notes, R.drawable.ic_list_element),
                HomeScreen(1, R.string.favorites, R.drawable.ic_favorite_checked),
                HomeScreen(2, R.string.title_folders, R.drawable.ic_pref_fonts_size),
                HomeScreen(12, R.string.settings_widgets, R.drawable.ic_pref_url_open)
        )

        fun createIntent(context: Context): Intent {
            return Intent(context, PrefGeneralActivity::class.java)
        }
    }
}
