package ru.talrefen.protectednotes.module.pref_main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.host.BaseActivity
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.help.HelpActivity
import ru.talrefen.protectednotes.module.pref_data_protection.PrefDataProtectionActivity
import ru.talrefen.protectednotes.module.pref_about.PrefAboutActivity
import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity
import ru.talrefen.protectednotes.module.pref_themes.PrefThemesActivity

/**
 * Settings hub: one row per settings screen, plus help and the premium screen.
 */
class PrefMainActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, PrefMainActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pref_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<View>(R.id.row_pref_general).setOnClickListener {
            startActivity(PrefGeneralActivity.createIntent(this))
        }
        findViewById<View>(R.id.row_pref_themes).setOnClickListener {
            startActivity(PrefThemesActivity.createIntent(this))
        }
        findViewById<View>(R.id.row_pref_data_protection).setOnClickListener {
            startActivity(PrefDataProtectionActivity.createIntent(this))
        }
        findViewById<View>(R.id.row_pref_about).setOnClickListener {
            startActivity(PrefAboutActivity.createIntent(this))
        }
        findViewById<View>(R.id.row_pref_help).setOnClickListener { HelpActivity.HelpLauncher.open(this) }
        findViewById<View>(R.id.row_pref_premium).setOnClickListener { openPremiumScreen("settings") }
    }
}
