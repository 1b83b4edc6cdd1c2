/*
 * Shows a small fixed-size dialog of ten color swatches and marks the one matching the color
 * passed to newInstance. Tapping a swatch sends its color to the listener and dismisses the
 * dialog. Views are found through COLOR_IDS, and a view's index in that array decides which one
 * gets the check mark. The click listener maps each view id directly to its color resource, so the
 * two mappings have to agree.
 */
package ru.talrefen.protectednotes.module.editnote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import ru.talrefen.protectednotes.R

/**
 * Dialog for choosing a color.
 */
class ColorPickerDialog : DialogFragment() {

    /**
     * Set through setColorSelectedListener; if none is set, a tap only dismisses the dialog.
     */
    private var listener: ColorSelectedListener? = null

    private val initialColor: Int
        get() {
            val arguments = arguments
            // The default color is used only when there is no arguments bundle; a bundle without
            // the key yields 0 from getInt.
            return arguments?.getInt(COLOR_KEY) ?: resources.getColor(R.color.color_picker_default)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Sizing goes through dialog?.window, so it is skipped when there is no dialog.
        setDialogSize()

        val colorPickerView = inflater.inflate(R.layout.dialog_color_picker, container, false)

        val colorViews = arrayOfNulls<ImageView>(COLOR_IDS.size)
        // colorViews is filled in COLOR_IDS order, so index 4 is the color_6 view and index 9 is
        // the color_5 view.
        COLOR_IDS.forEachIndexed { index, id ->
            val colorView = colorPickerView.findViewById<ImageView>(id)
            colorViews[index] = colorView
            // A missing id returns null from findViewById, and this call then throws.
            colorView.setOnClickListener(colorClickListener)
        }

        val initialColor = initialColor
        // Compares resolved color ints and marks only the first matching branch; a color matching
        // none, such as 0, leaves every swatch unmarked. The default swatch gets the light variant
        // of the mark.
        when (initialColor) {
            resources.getColor(R.color.color_picker_grey) -> colorViews[0]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_blue_sky) -> colorViews[1]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_red) -> colorViews[2]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_green) -> colorViews[3]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_blue) -> colorViews[4]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_yellow_light) -> colorViews[5]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_purple) -> colorViews[6]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_yellow) -> colorViews[7]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_orange) -> colorViews[8]?.setImageResource(R.drawable.ic_select_color)
            resources.getColor(R.color.color_picker_default) -> colorViews[9]?.setImageResource(R.drawable.ic_select_color_light)
        }

        return colorPickerView
    }

    private fun setDialogSize() {
        val width = resources.getDimensionPixelSize(R.dimen.color_picker_width)
        val height = resources.getDimensionPixelSize(R.dimen.color_picker_height)
        dialog?.window?.setLayout(width, height)
    }

    /**
     * Initialized when the dialog object is constructed, so it already exists when onCreateView
     * attaches it. It reads resources only at click time.
     */
    private val colorClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.color_1 -> selectColor(resources.getColor(R.color.color_picker_grey))
            R.id.color_2 -> selectColor(resources.getColor(R.color.color_picker_blue_sky))
            R.id.color_3 -> selectColor(resources.getColor(R.color.color_picker_red))
            R.id.color_4 -> selectColor(resources.getColor(R.color.color_picker_green))
            R.id.color_5 -> selectColor(resources.getColor(R.color.color_picker_default))
            R.id.color_6 -> selectColor(resources.getColor(R.color.color_picker_blue))
            R.id.color_7 -> selectColor(resources.getColor(R.color.color_picker_yellow_light))
            R.id.color_8 -> selectColor(resources.getColor(R.color.color_picker_purple))
            R.id.color_9 -> selectColor(resources.getColor(R.color.color_picker_yellow))
            R.id.color_10 -> selectColor(resources.getColor(R.color.color_picker_orange))
        }
    }

    /**
     * The listener is notified before the dialog is dismissed.
     */
    private fun selectColor(color: Int) {
        listener?.onColorSelected(color)
        dismiss()
    }

    fun setColorSelectedListener(listener: ColorSelectedListener) {
        this.listener = listener
    }

    interface ColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    companion object {

        private val TAG = "TAGG : " + ColorPickerDialog::class.java.simpleName

        /**
         * color_5 is placed last so that index 9 is the default swatch in onCreateView, matching
         * color_5 mapping to color_picker_default in the click listener.
         */
        private val COLOR_IDS = intArrayOf(
            R.id.color_1,
            R.id.color_2,
            R.id.color_3,
            R.id.color_4,
            R.id.color_6,
            R.id.color_7,
            R.id.color_8,
            R.id.color_9,
            R.id.color_10,
            R.id.color_5
        )

        private val COLOR_KEY = "current_color"

        /**
         * Stores the selected color in the arguments, where initialColor reads it.
         */
        fun newInstance(color: Int): ColorPickerDialog {
            val args: Bundle = Bundle()
            args.putInt(COLOR_KEY, color)
            val fragment = ColorPickerDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
