/*
 * Shows a title-less dialog with an image, a message and two buttons. The drawable and string
 * resource ids come from the fragment arguments. The two factory methods build those arguments:
 * one pairs the login drawable with the login prompt text, and the other pairs the cloud-upload
 * drawable with the Google Drive prompt text. onCreateView reads the arguments back under the same
 * keys. The action button opens the general preferences screen and dismisses, while the close
 * button only dismisses. The preferences, analytics and intent-factory fields are injected at the
 * start of onCreate.
 */
package ru.talrefen.protectednotes.module.notelist

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.attrs.DataStore
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.pref_general.PrefGeneralActivity

class MessageDialog : DialogFragment() {

    @Inject
    lateinit var outerIntentFactory: DataStore

    @Inject
    lateinit var prefManager: AppPreferences

    @Inject
    lateinit var analytics: EventTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()

        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_message, container, false)

        // When arguments are absent, the inflated layout is returned as is: no image or text is
        // set and no button gets a listener.
        val args = arguments
        if (args != null) {
            // getInt yields 0 for a missing key. setBackgroundResource(0) clears the background,
            // but setText(0) cannot resolve a string, so both keys are expected to be present, as
            // both factory methods ensure.
            val imageResId = args.getInt(imageResIdKey)
            val messageResId = args.getInt(messageResIdKey)

            val imageView = view.findViewById<ImageView>(R.id.ivMessage)
            // The drawable is applied as the view's background, not its image source, so it is
            // stretched to the view's bounds.
            imageView.setBackgroundResource(imageResId)

            val message = view.findViewById<TextView>(R.id.tvMessage)
            message.setText(messageResId)

            val btnClose = view.findViewById<TextView>(R.id.btnClose)
            btnClose.setOnClickListener { onCloseButtonClick(it) }

            val btnActioin = view.findViewById<TextView>(R.id.btnAction)
            btnActioin.setOnClickListener { onActionButtonClick(it) }
        }

        return view
    }

    private fun onCloseButtonClick(view: View) {
        dismiss()
    }

    private fun onActionButtonClick(view: View) {
        openGeneralPrefs()
        dismiss()
    }

    private fun openGeneralPrefs() {
        activity?.let {
            // This uses the fragment's own startActivity. The let block supplies the activity as
            // the intent's context and skips the launch when the fragment is detached.
            startActivity(PrefGeneralActivity.createIntent(it))
        }
    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    companion object {

        /**
         * These keys link the factory methods to onCreateView. For example, newDefaultInstance
         * stores R.drawable.vd_login under image_res_id, and that value ends up as the background
         * of ivMessage.
         */
        private val imageResIdKey = "image_res_id"
        private val messageResIdKey = "message_res_id"

        fun newDefaultInstance(): MessageDialog {
            val bundle = Bundle()
            bundle.putInt(imageResIdKey, R.drawable.vd_login)
            bundle.putInt(messageResIdKey, R.string.login_prompt_message)

            val messageDialog = MessageDialog()
            messageDialog.arguments = bundle

            return messageDialog
        }

        fun newAlternateInstance(): MessageDialog {
            val bundle = Bundle()
            bundle.putInt(imageResIdKey, R.drawable.vd_cloud_up)
            bundle.putInt(messageResIdKey, R.string.google_drive_prompt_message)

            val messageDialog = MessageDialog()
            messageDialog.arguments = bundle

            return messageDialog
        }
    }
}
