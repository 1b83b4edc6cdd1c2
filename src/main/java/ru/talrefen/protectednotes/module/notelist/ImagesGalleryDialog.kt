/*
 * Shows a title-less dialog that offers to open the image gallery activity. On a fresh creation it
 * turns off the preference set through setNotifyAboutBurglarPhotos. Dependencies are injected from
 * the application component at the start of onCreate, before prefManager is used. Either button
 * dismisses the dialog, and the gallery button first starts the gallery from the hosting activity.
 */
package ru.talrefen.protectednotes.module.notelist

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import app.analytics.AppPreferences
import javax.inject.Inject
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.editnote.ImagesGalleryActivity

class ImagesGalleryDialog : DialogFragment() {

    @Inject
    lateinit var prefManager: AppPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to run before prefManager is read below. It also needs the fragment to be
        // attached, because the component is reached through the activity's application.
        injectDependencies()
        super.onCreate(savedInstanceState)

        // A null state means a new dialog rather than one restored after rotation or process
        // recreation, so a recreation does not write the flag a second time.
        if (savedInstanceState == null) prefManager.setNotifyAboutBurglarPhotos(false)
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
        val view = inflater.inflate(R.layout.dialog_gallery_burglar, container, false)

        view.findViewById<View>(R.id.btnOpenGallery).setOnClickListener { onGalleryButtonClick(it) }
        view.findViewById<View>(R.id.btnDialogCancel).setOnClickListener { onCancelButtonClick(it) }

        return view
    }

    private fun onGalleryButtonClick(view: View) {
        openImagesGallery()
        dismiss()
    }

    private fun onCancelButtonClick(view: View) {
        dismiss()
    }

    /**
     * With no attached activity nothing is started, and the handler still dismisses.
     */
    private fun openImagesGallery() {
        activity?.let {
            it.startActivity(ImagesGalleryActivity.createIntent(it))
        }
    }

    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    companion object {

        fun newInstance(): ImagesGalleryDialog {
            return ImagesGalleryDialog()
        }
    }
}
