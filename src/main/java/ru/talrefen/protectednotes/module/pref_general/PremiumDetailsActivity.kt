/*
 * Shows a screen that lists premium options. Titles and descriptions come from string-array
 * resources and icons from a fixed drawable list, and all three are handed to
 * PremiumOptionsAdapter for the list view. Before display, the third description has its digit 6
 * rewritten to a count derived from the theme name array.
 */
package ru.talrefen.protectednotes.module.pref_general

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import kotlinx.android.synthetic.main.activity_premium_details.*
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.BaseActivity
import ru.talrefen.protectednotes.module.pref_premium.PremiumOptionsAdapter

class PremiumDetailsActivity : BaseActivity() {

    private var optionsList: ListView? = null

    /**
     * These ten icons go to the adapter beside the title and description arrays, so their order
     * should stay in step with those resource arrays.
     */
    private val themeIcons = intArrayOf(
            R.drawable.image_sync,
            R.drawable.image_storage_photos,
            R.drawable.image_premium_themes,
            R.drawable.image_pdf_txt_documents,
            R.drawable.image_support,
            R.drawable.image_data_hide,
            R.drawable.image_intruder_photo,
            R.drawable.image_selective_password_protection,
            R.drawable.image_self_destruction,
            R.drawable.image_no_ads
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_details)
        setupToolbarAndList()
    }

    private fun setupToolbarAndList() {
        toolbar.setNavigationIcon(R.drawable.ic_back_white)
        toolbar.setNavigationOnClickListener { finish() }

        val titles = loadTitles()
        val descriptions = loadDescriptions()
        val adapter = PremiumOptionsAdapter(this, titles, descriptions, themeIcons)

        optionsList = findViewById(R.id.lv_premium_options)
        // findViewById may return null; in that case the safe call leaves the list without an
        // adapter.
        optionsList?.adapter = adapter
    }

    private fun loadTitles(): Array<String> {
        return resources.getStringArray(R.array.premium_options_titles)
    }

    private fun loadDescriptions(): Array<String> {
        // This is the theme name count minus one: with 8 names it is 7, and every "6" in the third
        // description becomes "7". The size check keeps index 2 from going out of bounds on a
        // shorter array.
        val themesPosition = resources.getStringArray(R.array.pref_theme_names).size - 1
        val descriptions = resources.getStringArray(R.array.premium_options_descriptions)
        if (descriptions.size >= 3 && descriptions[2].contains("6")) {
            descriptions[2] = descriptions[2].replace("6", themesPosition.toString())
        }
        return descriptions
    }

    companion object IntentFactory {

        fun createIntent(context: Context): Intent {
            return Intent(context, PremiumDetailsActivity::class.java)
        }
    }
}
