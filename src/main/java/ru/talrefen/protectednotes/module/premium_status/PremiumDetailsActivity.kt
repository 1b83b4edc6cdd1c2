/*
 * Shows a fixed list of premium features. Two string arrays read from resources and a fixed icon
 * array go to ListItemAdapter, which backs the list view. The toolbar's back arrow closes the
 * screen.
 */
package ru.talrefen.protectednotes.module.premium_status

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import app.adapters.ListItemAdapter
import app.host.BaseActivity
import ru.talrefen.protectednotes.R

class PremiumDetailsActivity : BaseActivity() {
    companion object {
        fun createIntent(context: Context) = Intent(context, PremiumDetailsActivity::class.java)
    }

    /**
     * This getter reads the resource array each time it is accessed; setupViews reads it once,
     * when it builds the adapter.
     */
    private val titles: Array<String>
        get() = resources.getStringArray(R.array.premium_details_list_item_titles)

    private val subtitles: Array<String>
        get() = resources.getStringArray(R.array.premium_details_list_item_subtitles)

    /**
     * Ten drawable ids are handed to the adapter together with the title and subtitle arrays, so
     * reordering them changes which icon the adapter receives at each index.
     */
    private val itemIcons = intArrayOf(
            R.drawable.ic_note,
            R.drawable.ic_drawer_color,
            R.drawable.ic_export,
            R.drawable.ic_reminder,
            R.drawable.ic_auto_unlock,
            R.drawable.ic_income_news,
            R.drawable.ic_locked,
            R.drawable.ic_speech_to_text,
            R.drawable.ic_call,
            R.drawable.ic_close)

    private var listView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_details)
        setupViews()
    }

    private fun setupViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.arrow_back_24x24_white)
        toolbar.setNavigationOnClickListener { onBackClick(this) }

        // Subtitles are passed before titles in this argument list. isNonDefaultTheme is inherited
        // rather than declared here.
        val adapter = ListItemAdapter(this, subtitles, titles, itemIcons, isNonDefaultTheme)
        listView = findViewById(R.id.list_premium_details)
        listView?.adapter = adapter
    }

    private fun onBackClick(activity: PremiumDetailsActivity) {
        activity.finish()
    }
}
