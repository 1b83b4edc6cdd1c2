/*
 * Lets the user pick an app theme and toggle the automatic dark theme, saving both through prefs.
 * onCreate sets the layout, then wires the toolbar, the auto switch and ten theme rows; each row
 * calls selectTheme with its number and whether it needs premium, and only themes 0 and 1 are
 * free. A real theme change stores the new value, recreates this activity and sends a close-all
 * broadcast. initializeEvents in onCreate is paired with clearEventState in onDestroy.
 */
package ru.talrefen.protectednotes.module.pref_themes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import app.host.BaseActivity
import ru.talrefen.protectednotes.R

class PrefThemesActivity : BaseActivity() {

    companion object Factory {

        fun createIntent(context: Context): Intent = Intent(context, PrefThemesActivity::class.java)
    }

    /**
     * Icons that show a check mark on the current theme or a premium badge; each is looked up once
     * in setupThemeOptions.
     */
    private var themeIcon0: ImageView? = null
    private var themeIcon1: ImageView? = null
    private var themeIcon2: ImageView? = null
    private var themeIcon3: ImageView? = null
    private var themeIcon4: ImageView? = null
    private var themeIcon5: ImageView? = null
    private var themeIcon9: ImageView? = null
    private var themeIcon6: ImageView? = null
    private var themeIcon8: ImageView? = null
    private var themeIcon7: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before the setup calls, which all look up views in this layout.
        setContentView(R.layout.activity_pref_themes)

        setupToolbar()
        setupAutoThemeSwitch()
        setupThemeOptions()

        initializeEvents()
    }

    override fun onDestroy() {
        clearEventState()
        super.onDestroy()
    }

    private fun setupAutoThemeSwitch() {
        val toggleRow = findViewById<ViewGroup>(R.id.autoRow)
        val autoSwitch = findViewById<Switch>(R.id.switchAuto)
        // Tapping anywhere on the row toggles the switch, which in turn fires the checked-change
        // listener below.
        toggleRow.setOnClickListener { onSwitchRowClick(autoSwitch, it) }
        // The stored value is applied before the listener is attached, so opening the screen does
        // not trigger onSwitchChanged.
        autoSwitch.isChecked = prefs.isAutoDarkThemeEnabled()
        autoSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onSwitchChanged(this, buttonView, isChecked)
        }
    }

    private fun onSwitchRowClick(autoSwitch: Switch, view: View?) {
        autoSwitch.toggle()
    }

    private fun onSwitchChanged(
        activity: PrefThemesActivity,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // Saved first so the check below reads the new value.
        activity.prefs.setAutoDarkThemeEnabled(isChecked)

        // Only switching on while the system is in dark mode recreates; isChecked true with a
        // light system, or isChecked false, just saves the value.
        if (activity.prefs.isAutoDarkThemeEnabled() && activity.prefs.isSystemDarkMode()) {
            activity.recreate()
            activity.sendCloseAllBroadcast()
        }
    }

    private fun setupThemeOptions() {
        // Read once; each row compares it with its own number, so for a stored value from 0 to 9
        // exactly one icon gets the check mark, and any other value gives none.
        val currentTheme = prefs.getAppTheme()

        themeIcon0 = findViewById(R.id.iconTheme0)
        updateThemeIcon(themeIcon0, false, currentTheme == 0)
        findViewById<ViewGroup?>(R.id.rowTheme0)?.setOnClickListener { onTheme0Click(this, it) }

        themeIcon1 = findViewById(R.id.iconTheme1)
        updateThemeIcon(themeIcon1, false, currentTheme == 1)
        findViewById<ViewGroup?>(R.id.rowTheme1)?.setOnClickListener { onTheme1Click(this, it) }

        themeIcon2 = findViewById(R.id.iconTheme2)
        updateThemeIcon(themeIcon2, true, currentTheme == 2)
        findViewById<ViewGroup?>(R.id.rowTheme2)?.setOnClickListener { onTheme2Click(this, it) }

        themeIcon3 = findViewById(R.id.iconTheme3)
        updateThemeIcon(themeIcon3, true, currentTheme == 3)
        findViewById<ViewGroup?>(R.id.rowTheme3)?.setOnClickListener { onTheme3Click(this, it) }

        themeIcon4 = findViewById(R.id.iconTheme4)
        updateThemeIcon(themeIcon4, true, currentTheme == 4)
        findViewById<ViewGroup?>(R.id.rowTheme4)?.setOnClickListener { onTheme4Click(this, it) }

        themeIcon5 = findViewById(R.id.iconTheme5)
        updateThemeIcon(themeIcon5, true, currentTheme == 5)
        findViewById<ViewGroup?>(R.id.rowTheme5)?.setOnClickListener { onTheme5Click(this, it) }

        themeIcon9 = findViewById(R.id.iconTheme9)
        updateThemeIcon(themeIcon9, true, currentTheme == 9)
        findViewById<ViewGroup?>(R.id.rowTheme9)?.setOnClickListener { onTheme9Click(this, it) }

        themeIcon6 = findViewById(R.id.iconTheme6)
        updateThemeIcon(themeIcon6, true, currentTheme == 6)
        findViewById<ViewGroup?>(R.id.rowTheme6)?.setOnClickListener { onTheme6Click(this, it) }

        themeIcon8 = findViewById(R.id.iconTheme8)
        updateThemeIcon(themeIcon8, true, currentTheme == 8)
        findViewById<ViewGroup?>(R.id.rowTheme8)?.setOnClickListener { onTheme8Click(this, it) }

        themeIcon7 = findViewById(R.id.iconTheme7)
        updateThemeIcon(themeIcon7, true, currentTheme == 7)
        findViewById<ViewGroup?>(R.id.rowTheme7)?.setOnClickListener { onTheme7Click(this, it) }
    }

    private fun onTheme6Click(activity: PrefThemesActivity, view: View?) {
        // Each handler passes a fixed theme number and premium flag, which must match the row it
        // is attached to and the number checked in setupThemeOptions.
        activity.selectTheme(6, true)
    }

    private fun onTheme8Click(activity: PrefThemesActivity, view: View?) {
        activity.selectTheme(8, true)
    }

    private fun onTheme7Click(activity: PrefThemesActivity, view: View?) {
        activity.selectTheme(7, true)
    }

    private fun onTheme0Click(activity: PrefThemesActivity, view: View?) {
        // Themes 0 and 1 pass false, so selectTheme always applies them.
        activity.selectTheme(0, false)
    }

    private fun onTheme1Click(activity: PrefThemesActivity, view: View?) {
        activity.selectTheme(1, false)
    }

    private fun onTheme2Click(activity: PrefThemesActivity, view: View?) {
        activity.selectTheme(2, true)
    }

    private fun onTheme3Click(activity: PrefThemesActivity, view: View?) {
        activity.selectTheme(3, true)
    }

    private fun onTheme4Click(activity: PrefThemesActivity, view: View?) {
        activity.selectTheme(4, true)
    }

    private fun onTheme5Click(activity: PrefThemesActivity, view: View?) {
        activity.selectTheme(5, true)
    }

    private fun onTheme9Click(activity: PrefThemesActivity, view: View?) {
        activity.selectTheme(9, true)
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
            setNavigationOnClickListener { onBackClick(this@PrefThemesActivity, it) }
        }
    }

    private fun onBackClick(activity: PrefThemesActivity, view: View?) {
        // Choices are stored as soon as they are made, so leaving only needs to finish the
        // activity.
        activity.finish()
    }

    private fun applyTheme(themeToApply: Int) {
        // Returns early on the current theme, so choosing it again neither recreates nor
        // broadcasts; selectTheme still calls logThemeChanged.
        if (prefs.getAppTheme() == themeToApply) return

        // Stored before recreate so the recreated activity reads the new theme.
        prefs.setAppTheme(themeToApply)
        recreate()
        // recreate only schedules the relaunch, so this broadcast is still sent by the current
        // instance.
        sendCloseAllBroadcast()
    }

    private fun selectTheme(theme: Int, premium: Boolean) {
        // A premium theme opens the premium screen with the tag "themes" when isLocked() is false,
        // and then the stored theme stays unchanged and nothing is logged. For example, theme 6
        // with isLocked() false opens the premium screen, while theme 0 always goes to applyTheme.
        if (premium && !isLocked()) {
            openPremiumScreen("themes")
        } else {
            applyTheme(theme)
            analyticsLogger.logThemeChanged()
        }
    }

    /**
     * Three cases: the current theme gets a check mark; otherwise a premium theme gets the premium
     * badge when isLocked() is false; every other icon is hidden. For example, stored theme 3 with
     * isLocked() false gives theme 3 a check, theme 2 a badge and theme 0 no icon.
     */
    private fun updateThemeIcon(icon: ImageView?, themeNeedsPremium: Boolean, themeIsSet: Boolean) {
        if (themeIsSet) {
            icon?.setImageResource(R.drawable.ic_baseline_done_24)
            icon?.visibility = View.VISIBLE
        } else {
            if (!isLocked() && themeNeedsPremium) {
                icon?.setImageResource(R.drawable.ic_premium_24)
                icon?.visibility = View.VISIBLE
            } else {
                icon?.visibility = View.GONE
            }
        }
    }
}
