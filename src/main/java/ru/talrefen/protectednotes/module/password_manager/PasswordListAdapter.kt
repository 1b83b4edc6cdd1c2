/*
 * Shows password entries in a RecyclerView and filters them by search text. The adapter keeps a
 * full list and a filtered list: setPasswords fills both, filter rebuilds only the filtered one,
 * and binding, item count and positions all read from the filtered list. Binding fills the row's
 * texts and masks the password according to a visible flag stored on each item. It routes copy,
 * open and item clicks to an optional listener, and colors the card and its shadow from the
 * appTheme preference.
 */
package ru.talrefen.protectednotes.module.password_manager

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView
import app.model2.PasswordItem
import app.analytics.AppPreferences
import ru.talrefen.protectednotes.R
import app.util.DeviceInfo
import app.util.ColorPalette

class PasswordListAdapter(private val context: Context, private val prefManager: AppPreferences)
    : RecyclerView.Adapter<PasswordListAdapter.PasswordViewHolder>() {

    /**
     * Stays null until setListener is called; until then every click handler that goes through it
     * does nothing.
     */
    private var listener: PasswordActionListener? = null

    /**
     * Full source list, replaced only by setPasswords; filter reads from it but never changes it.
     */
    private var allPasswords: MutableList<PasswordItem> = mutableListOf()
    /**
     * Rows currently shown; onBindViewHolder indexes into this list, so adapter positions refer to
     * it and not to allPasswords.
     */
    private var filteredPasswords: MutableList<PasswordItem> = mutableListOf()
    /**
     * Worked out once in init from the palette primary color mixed with black at factor 0.45, then
     * reused for every bound row's shadow.
     */
    private val shadowColor: Int

    init {
        shadowColor = ColorPalette.blendColors(ColorPalette.getPrimaryColor(context), Color.BLACK, 0.45f)
    }


    /*
    Filter and search
     */

    override fun getItemCount(): Int = filteredPasswords.size

    /**
     * Empty text restores every item. Otherwise it keeps, in their original order, the items whose
     * matches(text) returns true. It then triggers a full refresh instead of per-item change
     * events.
     */
    fun filter(text: String) {
        filteredPasswords.clear()
        if (text.isEmpty()) {
            filteredPasswords.addAll(allPasswords)
        } else {
            addMatching(text)
        }
        notifyDataSetChanged()
    }

    private fun addMatching(text: String) {
        for (item in allPasswords) {
            if (item.matches(text)) {
                filteredPasswords.add(item)
            }
        }
    }

    /**
     * Emits one asterisk per character, so "abc1" becomes "****" and an empty password becomes an
     * empty string; the masked text still shows the password's length.
     */
    private fun maskPassword(text: String): String {
        val builder = StringBuilder()
        for (i in 1..text.length) {
            builder.append("*")
        }

        return builder.toString()
    }

    fun setListener(listener: PasswordActionListener) {
        this.listener = listener
    }

    /**
     * Copies the given items into both lists, so any active filter text is dropped and all items
     * are shown until filter is called again.
     */
    fun setPasswords(passwords: List<PasswordItem>) {
        allPasswords.clear()
        allPasswords.addAll(passwords)

        filteredPasswords.clear()
        filteredPasswords.addAll(passwords)

        notifyDataSetChanged()
    }


    /*
    Bind
     */

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PasswordViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_password, parent, false)
        return PasswordViewHolder(view)
    }

    override fun onBindViewHolder(holder: PasswordViewHolder, position: Int) {
        val item = filteredPasswords[position]
        holder.titleText.text = item.name
        holder.urlText.text = item.siteAddress
        holder.loginText.text = item.login
        holder.notesText.text = item.comment

        // Passing false shows the item's stored visible state without flipping it, so a recycled
        // holder reflects the new item rather than the previous one.
        updateMaskedText(holder, item, false)

        // Hides the notes row entirely when the comment is empty instead of showing an empty
        // label.
        holder.notesRow.visibility = if (item.comment.isEmpty()) View.GONE else View.VISIBLE

        // Item type 0 has a site address to show and open
        holder.urlButton.visibility =
                if (item.type == 0) View.VISIBLE else View.GONE
        holder.urlText.visibility =
                if (item.type == 0) View.VISIBLE else View.GONE

        // Handlers are set again on every bind so that each lambda captures the item currently
        // bound to this holder.
        holder.expandIcon.setOnClickListener { notifyItemClick(item, it) }
        holder.headerRow.setOnClickListener { toggleDetails(holder, it) }
        holder.copyLoginButton.setOnClickListener { copyLogin(item, it) }
        holder.copyPasswordButton.setOnClickListener { copyPassword(item, it) }
        holder.visibilityIcon.setOnClickListener {
            toggleVisibility(holder, item, it)
        }
        holder.urlButton.setOnClickListener { openUrl(item, it) }

        applyCardBackground(holder)

        if (DeviceInfo.isAtLeastSdk28()) applyShadowColors(holder)
    }

    /**
     * True for every appTheme value except 1; only the card and shadow colors read it, not the
     * password masking.
     */
    private fun isPasswordMasked(): Boolean = prefManager.appTheme != 1

    private fun notifyItemClick(item: PasswordItem, view: View) {
        listener?.let { it.onItemClick(view, item) }
    }

    private fun toggleDetails(holder: PasswordViewHolder, view: View) {
        // The expanded state lives only in the holder's view and is not stored on the item.
        if (holder.detailsGroup.visibility == View.VISIBLE) {
            holder.detailsGroup.visibility = View.GONE
        } else {
            holder.detailsGroup.visibility = View.VISIBLE
        }
    }

    private fun copyLogin(item: PasswordItem, view: View) {
        listener?.let { it.onCopy(item.login) }
    }

    private fun copyPassword(item: PasswordItem, view: View) {
        listener?.let { it.onCopy(item.password) }
    }

    private fun toggleVisibility(holder: PasswordViewHolder, item: PasswordItem, view: View) {
        updateMaskedText(holder, item, true)
    }

    private fun openUrl(item: PasswordItem, view: View) {
        listener?.let { it.onUrlClick(item.siteAddress) }
    }

    /**
     * With updateVisions true the item's visible flag is flipped first. Because the flag is kept
     * on the item, a later rebind shows the same state.
     */
    private fun updateMaskedText(
            holder: PasswordViewHolder, item: PasswordItem, updateVisions: Boolean) {

        if (updateVisions) item.visible = !item.visible

        if (item.visible) {
            holder.visibilityIcon.setImageResource(R.drawable.ic_visibility_off_white_24dp)
            holder.passwordText.text = item.password
        } else {
            holder.visibilityIcon.setImageResource(R.drawable.ic_visibility_white_24dp)
            holder.passwordText.text = maskPassword(item.password)
        }
    }

    private fun applyCardBackground(holder: PasswordViewHolder) {
        // Loaded on every bind; the casts below need this drawable to be a layer list whose
        // passwordListCardBackground layer is a shape, otherwise a ClassCastException is thrown.
        val backgroundDrawable = context.resources.getDrawable(R.drawable.bkg_password_list_item)
        val layerDrawable = backgroundDrawable as LayerDrawable
        val background = layerDrawable.findDrawableByLayerId(R.id.passwordListCardBackground) as GradientDrawable
        if (isPasswordMasked()) {
            background.setColor(Color.WHITE)
        } else {
            background.setColor(context.resources.getColor(R.color.base_light))
        }

        holder.itemContainer.setBackgroundDrawable(layerDrawable)
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun applyShadowColors(holder: PasswordViewHolder) {
        // Called only on API 28 and above, the level that added outline shadow colors, as the
        // check in onBindViewHolder ensures.
        if (isPasswordMasked()) {
            holder.itemContainer.outlineAmbientShadowColor = shadowColor
            holder.itemContainer.outlineSpotShadowColor = shadowColor
        } else {
            holder.itemContainer.outlineAmbientShadowColor = Color.BLACK
            holder.itemContainer.outlineSpotShadowColor = Color.BLACK
        }
    }

    /*
    View holder
     */

    class PasswordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once per holder and then reused across binds.
         */
        var itemContainer: ViewGroup = itemView.findViewById(R.id.itemContainer)
        var headerRow: ViewGroup = itemView.findViewById(R.id.headerRow)
        var detailsGroup: ViewGroup = itemView.findViewById(R.id.detailsGroup)
        var notesRow: ViewGroup = itemView.findViewById(R.id.notesRow)

        var titleText: TextView = itemView.findViewById(R.id.titleText)
        var urlText: TextView = itemView.findViewById(R.id.urlText)
        var expandIcon: ImageView = itemView.findViewById(R.id.expandIcon)
        var loginText: TextView = itemView.findViewById(R.id.loginText)
        var passwordText: TextView = itemView.findViewById(R.id.passwordText)
        var notesText: TextView = itemView.findViewById(R.id.notesText)

        var copyLoginButton: View = itemView.findViewById(R.id.copyLoginButton)
        var copyPasswordButton: View = itemView.findViewById(R.id.copyPasswordButton)
        var visibilityIcon: ImageView = itemView.findViewById(R.id.visibilityIcon)
        var urlButton: View = itemView.findViewById(R.id.urlButton)
    }

    /*
    Listener
     */

    interface PasswordActionListener {
        /**
         * Receives the expand icon that was tapped along with its item.
         */
        fun onItemClick(view: View, item: PasswordItem)
        /**
         * Receives the raw login or unmasked password text, whatever the row currently displays.
         */
        fun onCopy(text: String)
        fun onUrlClick(url: String)
    }
}
