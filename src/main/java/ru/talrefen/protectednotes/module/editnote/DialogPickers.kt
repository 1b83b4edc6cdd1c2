package ru.talrefen.protectednotes.module.editnote

/**
 * Callbacks of the reminder dialog's date and time pickers.
 */
interface DialogPickers {

    /** Told once the picked value is in the dialog's calendar. */
    interface PickerCallback {
        /**
         * Has no parameter; read the picked value from the dialog's calendar.
         */
        fun onPicked()
    }
}
