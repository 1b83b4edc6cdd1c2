/*
 * Shows a bottom sheet that builds a random password from a length and a set of character classes.
 * setupContent applies the defaults and wires the controls; every checkbox change and every
 * release of the seek bar calls regeneratePassword. regeneratePassword reads the current controls
 * and passes them to generatePassword. The generate button copies the shown text into the host
 * PasswordEditActivity and closes the sheet. The theme arrives through the arguments bundle built
 * by newInstance.
 */
package ru.talrefen.protectednotes.module.password_manager

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import app.host.BaseBottomSheetDialogFragment
import app.di2.PreferenceModule
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class PasswordGeneratorDialog : BaseBottomSheetDialogFragment() {

    private var passwordView: TextView? = null
    private var lengthView: TextView? = null
    private var lengthBar: SeekBar? = null
    private var digitsCheck: CheckBox? = null
    private var lowercaseCheck: CheckBox? = null
    private var uppercaseCheck: CheckBox? = null
    private var symbolsCheck: CheckBox? = null

    /**
     * The theme comes from the arguments set in newInstance, with 0 used when there are no
     * arguments.
     */
    override fun getBackgroundMode(): Int = arguments?.getInt("current_app_theme") ?: 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection is skipped when the fragment has no activity.
        activity?.let {
            (it.application as NotepadApp).appComponent.passwordManagerInjector(PreferenceModule()).inject(this)
        }
    }

    override fun getLayoutResId(): Int = R.layout.dialog_password_generator

    override fun setupContent(rootView: View) {
        passwordView = rootView.findViewById(R.id.password)

        passwordView?.setOnClickListener { regeneratePassword() }
        lengthBar = rootView.findViewById(R.id.length_bar)
        // Set before the listener is attached, so this does not trigger showLength or a
        // regeneration.
        lengthBar?.progress = 10
        lengthBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                showLength(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The password is regenerated only when the drag ends, not on every progress step.
                regeneratePassword()
            }
        })

        lengthView = rootView.findViewById(R.id.length_value)

        digitsCheck = rootView.findViewById(R.id.digits_check)
        // The checkboxes get their initial states before bindCheckboxes attaches listeners, so
        // setting them does not regenerate the password four times.
        digitsCheck?.isChecked = true

        lowercaseCheck = rootView.findViewById(R.id.lowercase_check)
        lowercaseCheck?.isChecked = true

        uppercaseCheck = rootView.findViewById(R.id.uppercase_check)
        uppercaseCheck?.isChecked = true

        symbolsCheck = rootView.findViewById(R.id.symbols_check)
        symbolsCheck?.isChecked = false

        bindCheckboxes(listOf(digitsCheck, lowercaseCheck, uppercaseCheck, symbolsCheck))

        rootView.findViewById<Button>(R.id.generate_button).setOnClickListener { applyAndDismiss() }

        regeneratePassword()
        // lengthView is looked up after the seek bar is set, so the initial length is written here
        // explicitly.
        showLength(DEFAULT_LENGTH)
    }

    private fun bindCheckboxes(checkboxes: List<CheckBox?>) {
        checkboxes.forEach { checkbox ->
            checkbox?.setOnCheckedChangeListener { _, _ -> regeneratePassword() }
        }
    }

    private fun generatePassword(
        length: Int,
        numbers: Boolean,
        lowerCase: Boolean,
        upperCase: Boolean,
        symbols: Boolean
    ): String {
        val upperCaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()
        val lowerCaseLetters = "abcdefghijklmnopqrstuvwxyz".toCharArray()
        val digitsLetters = "0123456789".toCharArray()
        val specialSymbols = "&%#{},~@;!^".toCharArray()

        // Enabled classes are added in a fixed order: digits, upper case, lower case, symbols.
        // With the defaults that gives 10 + 26 + 26 = 62 characters.
        var allowedChars = charArrayOf()
        if (numbers) allowedChars += digitsLetters
        if (upperCase) allowedChars += upperCaseLetters
        if (lowerCase) allowedChars += lowerCaseLetters
        if (symbols) allowedChars += specialSymbols

        // Each character is drawn independently and uniformly from the combined pool, so an
        // enabled class is not guaranteed to appear, and larger classes appear more often.
        val random = SecureRandom().asKotlinRandom()
        return when {
            // With no class enabled, or length 0, the result is an empty string.
            allowedChars.isEmpty() -> ""
            length == 0 -> ""
            else -> (1..length)
                .map { allowedChars.random(random) }
                .joinToString("")
        }
    }

    private fun getPasswordActivity(): PasswordEditActivity? {
        // The cast yields null when the host is another activity, and applyAndDismiss then only
        // closes the sheet.
        return activity as? PasswordEditActivity
    }

    private fun showLength(length: Int) {
        lengthView?.text = length.toString()
    }

    private fun regeneratePassword() {
        val password = passwordView ?: return
        // Any view that is null falls back to DEFAULT_LENGTH or to true for its class.
        password.text = generatePassword(
            length = lengthBar?.progress ?: DEFAULT_LENGTH,
            numbers = digitsCheck?.isChecked ?: true,
            lowerCase = lowercaseCheck?.isChecked ?: true,
            upperCase = uppercaseCheck?.isChecked ?: true,
            symbols = symbolsCheck?.isChecked ?: true
        )
    }

    private fun applyAndDismiss() {
        // The password text is copied to the activity before the sheet is dismissed.
        getPasswordActivity()?.setPasswordText(passwordView?.text?.toString() ?: "")
        dismiss()
    }

    companion object Factory {
        /**
         * Matches the initial seek bar progress set in setupContent.
         */
        private const val DEFAULT_LENGTH = 10

        fun newInstance(theme: Int): PasswordGeneratorDialog {
            val args = Bundle()
            args.putInt("current_app_theme", theme)

            val fragment = PasswordGeneratorDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
