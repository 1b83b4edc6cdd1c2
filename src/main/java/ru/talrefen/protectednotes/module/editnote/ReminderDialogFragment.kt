/*
 * Lets the user choose a date, time and repeat option for a reminder. The choice goes to a
 * ReminderListener as a Category built from the time in millis and the spinner position. One
 * Calendar holds the chosen moment: it is seeded from the existing reminder or from ten minutes
 * ahead, changed field by field by the pickers, and read when saving. The dialog swaps between the
 * scheduling form and a second panel, shown when ReminderHelper reports that alarms are not
 * permitted; that panel's buttons open an intent from DataStore or go back to the form. Saving
 * also stores the show-content switch in AppPreferences and logs an event.
 */
package ru.talrefen.protectednotes.module.editnote

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.attrs.DataStore
import app.host.BaseActivity
import app.model2.Category
import app.util.DateTimeUtils
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import app.reminder.ReminderHelper
import java.util.Calendar
import javax.inject.Inject

class ReminderDialogFragment : DialogFragment() {

    companion object Factory {

        /**
         * A null reminder means a new one, and hasReminder then hides the remove button.
         */
        fun newInstance(currentReminder: Category?): ReminderDialogFragment {
            val fragment = ReminderDialogFragment()
            val args = Bundle().apply {
                putParcelable("current_reminder", currentReminder)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private var scheduleContainer: ViewGroup? = null
    private var noReminderContainer: ViewGroup? = null

    private var dateView: TextView? = null
    private var timeView: TextView? = null
    private var repeatSpinner: Spinner? = null
    private var enabledSwitch: Switch? = null

    /**
     * Created with the fragment, so its first value is the construction time that
     * getInitialTimeMillis adds ten minutes to.
     */
    private val calendar = Calendar.getInstance()

    private val REMINDER_PERIODS = longArrayOf(
        0, // No repeating
        24 * DateUtils.HOUR_IN_MILLIS, // Every day
        7 * 24 * DateUtils.HOUR_IN_MILLIS, // Every week
        30 * 24 * DateUtils.HOUR_IN_MILLIS // Every month
    )

    @Inject lateinit var prefManager: AppPreferences
    @Inject lateinit var reminderHelper: ReminderHelper
    @Inject lateinit var analytics: EventTracker
    @Inject lateinit var outerIntentFactory: DataStore

    private var listener: ReminderListener? = null

    private val themedActivity: BaseActivity?
        get() = activity as? BaseActivity

    private val currentReminder: Category?
        get() = arguments?.getParcelable("current_reminder")

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    fun setListener(callback: ReminderListener) {
        this.listener = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_reminder, container, false)

        initViews(view)
        bindActionButtons(view)
        // Each new view starts on the scheduling form, even if the other panel was showing before
        // recreation.
        showReminderState()

        return view
    }

    private fun bindActionButtons(view: View) {
        view.findViewById<View>(R.id.reminder_open_calendar).setOnClickListener {
            // When DataStore returns no intent, nothing is launched, and both paths go back to the
            // form.
            val calIntent = outerIntentFactory.createExactAlarmIntent()
            if (calIntent != null) {
                startActivity(calIntent)
            }
            showReminderState()
        }
        view.findViewById<View>(R.id.reminder_cancel).setOnClickListener { showReminderState() }
    }

    private fun initViews(view: View) {
        scheduleContainer = view.findViewById(R.id.reminder_state_scheduled)
        noReminderContainer = view.findViewById(R.id.reminder_state_off)

        dateView = view.findViewById(R.id.txt_reminder_date)
        timeView = view.findViewById(R.id.txt_reminder_time)

        repeatSpinner = view.findViewById(R.id.spinner_repeating)
        enabledSwitch = view.findViewById(R.id.switch_show_content)

        // This runs before the labels below are formatted, so they show the seeded time.
        calendar.timeInMillis = getInitialTimeMillis()
        // The switch starts from the stored preference, and saveReminder writes its final state
        // back.
        enabledSwitch?.isChecked = prefManager.shouldShowReminderContentFlag()

        dateView?.text = DateTimeUtils.formatDayLabel(resources, calendar.timeInMillis)
        timeView?.text = DateTimeUtils.formatTime(resources, prefManager.is24HoursTime,
                calendar.timeInMillis)

        // The reminder's type is used directly as the spinner position, the same index
        // saveReminder sends back when it builds the Category.
        repeatSpinner?.setSelection(getInitialRepeatIndex())

        bindPickers()

        view.findViewById<View>(R.id.button_set_reminder).setOnClickListener {
            // Permission is checked at tap time, so a user who grants it from the opened screen
            // and returns can save on the next tap.
            if (reminderHelper.isAlarmPermitted) {
                saveReminder()
            } else {
                showNoReminderState()
            }
        }
        view.findViewById<View>(R.id.button_cancel_reminder).setOnClickListener { dismiss() }

        val removeButton = view.findViewById<View>(R.id.button_remove_reminder)

        removeButton.visibility = if (hasReminder()) View.VISIBLE else View.GONE
        removeButton.setOnClickListener {
            listener?.onReminderRemoved()
            dismiss()
        }
    }

    private fun getInitialTimeMillis(): Long {
        // A positive id is taken as the stored reminder time. Otherwise the default is ten minutes
        // after the calendar's current value, so 12:00:00 becomes 12:10:00.
        val timeMillis = currentReminder?.id ?: 0L
        return if (timeMillis > 0) {
            timeMillis
        } else {
            calendar.timeInMillis + 10 * DateUtils.MINUTE_IN_MILLIS
        }
    }

    private fun getInitialRepeatIndex(): Int = currentReminder?.type ?: 0

    private fun hasReminder(): Boolean = currentReminder != null

    private fun saveReminder() {
        // The picked date and time can still land in the past, for example today with an earlier
        // hour, so the check happens here before anything is sent.
        if (!isReminderInFuture()) {
            Toast.makeText(themedActivity, getString(R.string.error_reminder_in_past),
                    Toast.LENGTH_SHORT).show()
            return
        }

        var typeIndex = 0

        if (repeatSpinner != null) {
            typeIndex = repeatSpinner!!.selectedItemPosition
        }

        // Without the switch, the content is shown by default.
        val isShowContent = if (enabledSwitch != null) {
            enabledSwitch!!.isChecked
        } else {
            true
        }

        prefManager.setShowReminderContentAlt(isShowContent)

        // The listener is told before dismissal. With no listener set, the reminder is dropped,
        // though the preference and the analytics event are still written.
        listener?.onReminderSet(Category(calendar.timeInMillis, typeIndex))

        analytics.logReminderCreated(isShowContent)
        dismiss()
    }

    private fun bindPickers() {
        dateView?.setOnClickListener {
            showDatePicker(object : DialogPickers.PickerCallback {
                override fun onPicked() {
                    dateView?.text = DateTimeUtils.formatDayLabel(resources, calendar.timeInMillis)
                }
            })
        }

        timeView?.setOnClickListener {
            showTimePicker(object : DialogPickers.PickerCallback {
                override fun onPicked() {
                    timeView?.text = DateTimeUtils.formatTime(resources, prefManager.is24HoursTime,
                            calendar.timeInMillis)
                }
            })
        }
    }

    private fun showNoReminderState() {
        scheduleContainer?.visibility = View.GONE
        noReminderContainer?.visibility = View.VISIBLE
    }

    private fun showReminderState() {
        scheduleContainer?.visibility = View.VISIBLE
        noReminderContainer?.visibility = View.GONE
    }

    private fun showDatePicker(callback: DialogPickers.PickerCallback) {
        val activity = activity ?: return

        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            callback.onPicked()
        }

        val themeRes = themedActivity?.themeSubtitleRes ?: 2131886387

        val dialog = DatePickerDialog(activity, themeRes, dateSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // One second is taken off the current time so that today itself stays selectable.
        dialog.datePicker.minDate = System.currentTimeMillis() - 1000

        dialog.show()
    }

    private fun showTimePicker(callback: DialogPickers.PickerCallback) {
        val timeListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)

            callback.onPicked()
        }

        val themeId = themedActivity?.themeSubtitleRes ?: 2131886387

        val timeDialog = TimePickerDialog(activity, themeId, timeListener,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
        timeDialog.show()
    }

    private fun isReminderInFuture(): Boolean {
        // The reminder must be strictly more than five seconds ahead of now: 5,000 ms ahead is
        // rejected, while 5,001 ms is accepted.
        val minFutureDiff = 5000L
        return calendar.timeInMillis - Calendar.getInstance().timeInMillis > minFutureDiff
    }

    private fun injectDependencies() {
        val application = activity?.application as NotepadApp
        application.appComponent.inject(this)
    }

    interface ReminderListener {
        fun onReminderSet(reminder: Category)

        fun onReminderRemoved()
    }
}
