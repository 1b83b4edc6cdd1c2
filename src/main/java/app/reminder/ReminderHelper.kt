package app.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.analytics.NoteRepository
import app.model2.Category
import app.model2.Note
import app.util.DeviceInfo
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.reminder.AlarmReminderReceiver
import java.util.Calendar

/**
 * Schedules one-time and periodic note reminders and the daily engagement tip through
 * AlarmManager. A reminder's trigger time in epoch milliseconds is kept in note.reminder.id.
 */
class ReminderHelper(
    private val context: Context,
    private val prefManager: AppPreferences,
    private val localCache: NoteRepository,
    private val analytics: EventTracker
) {
    private val tag = "TAGG : " + ReminderHelper::class.java.simpleName
    /**
     * Debug logs below print only while this is true.
     */
    private var loggingEnabled = false

    private val alarmManager: AlarmManager
        get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * From API 31 exact alarms need the user's permission. Below that, setExact is always allowed.
     */
    val isAlarmPermitted: Boolean
        get() = if (DeviceInfo.isAtLeastSdk31()) alarmManager.canScheduleExactAlarms() else true


    /**
     * Returns true on the first one-time reminder whose time is still ahead. Periodic reminders
     * never count, and a read failure yields false.
     */
    fun checkIfActiveRemindersExist(): Boolean {
        try {
            val notesWithReminders = localCache.getNotesWithReminders() as List<Note>
            for (note in notesWithReminders) {
                if (isReminderTypeDefault(note.reminder) && //remind only once
                    (note.reminder.id > System.currentTimeMillis())
                ) { //is not outdated
                    return true
                }
            }
        } catch (e: IllegalStateException) {
            Log.e(tag, "Error checking any active reminders", e)
            analytics.logException("hasAnyActiveReminders Error", e)
        }
        return false
    }

    /**
     * Go through all saved reminders.
     * A one-time reminder that is not outdated gets scheduled if it is not scheduled yet,
     * an outdated one-time reminder is removed from its Note.
     */
    fun checkReminders() {
        // Periodic reminders are neither scheduled nor removed here. Only one-time reminders are
        // handled.
        try {
            val notesWithReminders = localCache.getNotesWithReminders() as List<Note>
            for (note in notesWithReminders) {
                if (isReminderTypeDefault(note.reminder) && //remind only once
                    (note.reminder.id > System.currentTimeMillis())
                ) { //is not outdated
                    createReminder(note)
                } else if (isReminderTypeDefault(note.reminder)) { //remind only once
                    // The note object still holds its id, title and content, so the cancel below
                    // can rebuild the matching PendingIntent after the reminder is cleared.
                    localCache.clearReminder(note.id)
                    cancelReminder(note)
                    sendUpdateBroadcast(note.id)
                }
            }
        } catch (e: IllegalStateException) {
            Log.e(tag, "Error checking reminder system", e)
            analytics.logException("checkReminderInSystem Error", e)
        }
    }

    /**
     * Schedule the reminder unless its PendingIntent already exists
     */
    private fun createReminder(note: Note) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an alarm that is
        // already set is not set twice.
        if (isAlarmPermitted && getReminderPIntent(note, PendingIntent.FLAG_NO_CREATE) == null) {
            setAlarm(note)
        }
    }

    /**
     * One-time reminders are cleared. Periodic ones move to the next time, get rearmed and are
     * saved. Listeners are told in both cases.
     */
    fun scheduleRemoval(id: Long) {
        val note = localCache.getNoteById(id)
        if (isReminderTypeDefault(note.reminder)) { // remind only once
            localCache.clearReminder(id)
        } else { // daily, weekly, monthly
            val newReminderTime = getReminderNextTime(note)
            note.reminder.id = newReminderTime
            setAlarm(note)
            //save the new reminder time
            localCache.saveNote(note)
        }
        sendUpdateBroadcast(id)
    }

    /**
     * Arms the note's alarm, or cancels it when the note has no reminder (any more).
     */
    fun updateReminder(note: Note) {
        if (note.hasReminder()) setAlarm(note) else cancelReminder(note)
    }

    fun setAlarm(note: Note) {
        if (!isAlarmPermitted) return
        if (loggingEnabled)
            Log.d(
                tag, "Schedule alarm for Note: " + note.title
            )

        // Request code and receiver component identify this PendingIntent, and extras are ignored
        // when matching. FLAG_UPDATE_CURRENT therefore replaces the extras of an earlier alarm for
        // the same note.
        val pendingIntent = PendingIntent.getBroadcast(
            context, getRequestCodeForReminder(note),
            createNoteIntent(note.id, note.title, note.content),
            PendingIntent.FLAG_UPDATE_CURRENT.withImmutableFlag()
        ) ?: return
        // RTC_WAKEUP fires at wall-clock time even while the device sleeps. setExact is why
        // isAlarmPermitted is checked first.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, note.reminder.id, pendingIntent)
    }

    /**
     * Compute the next reminder time for periodic reminders
     */
    private fun getReminderNextTime(note: Note): Long {
        // 1 is daily, 2 weekly and 3 monthly, matching the types named in scheduleRemoval.
        val code = note.reminder.type
        // Any other type yields 0, a time already in the past.
        val reminderNextTime: Long = when (code) {
            1 -> note.reminder.id + AlarmManager.INTERVAL_DAY
            // 7 × 86,400,000 ms = 604,800,000 ms.
            2 -> note.reminder.id + 7 * AlarmManager.INTERVAL_DAY
            3 -> {
                // month in milliseconds may vary, so further code is needed
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = note.reminder.id
                calendar.add(Calendar.MONTH, 1)
                calendar.timeInMillis
            }
            else -> 0
        }
        return reminderNextTime
    }

    fun enableEngagementTips() {
        if (loggingEnabled) Log.d(tag, "Setting alarm at 14 o clock...")

        // An existing tip alarm is left as it is, so repeated calls don't move its start.
        if (getEngagementTipsPIntent(PendingIntent.FLAG_NO_CREATE) != null) {  // Engagement Tips reminder is set up
            if (loggingEnabled) Log.d(
                tag,
                "enableEngagementTips(): Alarm is ALREADY set, cancel setting"
            )
        } else {

            val pendingIntent = getEngagementTipsPIntent(PendingIntent.FLAG_UPDATE_CURRENT)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()

            // After noon the first run is tomorrow, while at 12:xx it is today. Minutes and
            // seconds stay as now, so 15:20 gives 14:20 tomorrow.
            if (calendar[Calendar.HOUR_OF_DAY] > 12) { // start tomorrow if the current hour is past
                // A lenient Calendar rolls the last day of a year into the next year.
                calendar[Calendar.DAY_OF_YEAR] = calendar[Calendar.DAY_OF_YEAR] + 1
            }
            calendar[Calendar.HOUR_OF_DAY] = 14

            // Inexact repeating on RTC lets the system batch the daily tip, and it never wakes the
            // device.
            alarmManager.setInexactRepeating(
                AlarmManager.RTC,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                pendingIntent
            )
            if (loggingEnabled) Log.d(tag, "Enable engagement tips")

        }
    }

    fun disableEngagementTips() {

        // Cancel only when the tip alarm exists. The lookup with FLAG_UPDATE_CURRENT then returns
        // that same PendingIntent.
        if (getEngagementTipsPIntent(PendingIntent.FLAG_NO_CREATE) != null) {  // Engagement Tips reminder is set up
            val pendingIntent = getEngagementTipsPIntent(PendingIntent.FLAG_UPDATE_CURRENT)
            alarmManager.cancel(pendingIntent)
            if (loggingEnabled) Log.d(tag, "Disable engagement tips")
        }
    }

    /**
     * Create an Intent with fields for [AlarmReminderReceiver]
     * [AlarmReminderReceiver] will receive these info and create Notification upon it
     */
    private fun createNoteIntent(id: Long, title: String, content: String): Intent {
        val notificationIntent = Intent(context, AlarmReminderReceiver::class.java)
        // notification_type 1 marks a note reminder and 2 an engagement tip.
        notificationIntent.putExtra("notification_type", 1)
        notificationIntent.putExtra("note_id", id)
        notificationIntent.putExtra("title", titleOrDefault(title))
        notificationIntent.putExtra("message", sanitizeContent(content))
        return notificationIntent
    }

    /**
     * With the preference off, the app title replaces the note title so the notification does not
     * show it.
     */
    private fun titleOrDefault(title: String): String = if (prefManager.shouldShowReminderContentFlag()) {
        title
    } else context.getString(R.string.app_title)


    /**
     * Same request code and intent as setAlarm, so a FLAG_NO_CREATE lookup finds the alarm set
     * there.
     */
    private fun getReminderPIntent(note: Note, flag: Int) = PendingIntent.getBroadcast(
        context, getRequestCodeForReminder(note),
        createNoteIntent(note.id, note.title, note.content),
        flag.withImmutableFlag()
    )

    /**
     * Request code derived from the note id
     */
    private fun getRequestCodeForReminder(note: Note): Int = note.id.toInt()

    /**
     * Rebuilds the PendingIntent used by setAlarm so AlarmManager cancels that alarm.
     */
    fun cancelReminder(note: Note) {
        if (!isAlarmPermitted) return
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            getRequestCodeForReminder(note),
            createNoteIntent(note.id, note.title, note.content),
            PendingIntent.FLAG_UPDATE_CURRENT.withImmutableFlag()
        ) ?: return
        alarmManager.cancel(pendingIntent)
    }


    private fun sendUpdateBroadcast(id: Long) {
        val intent = Intent("action_update_data_list").apply {
            putExtra("note_id", id)
            // setPackage limits delivery to receivers inside this app.
            setPackage(context.packageName)
        }
        context.sendBroadcast(intent)
    }

    private fun createTipsIntent(id: Int): Intent {
        val notificationIntent = Intent(context, AlarmReminderReceiver::class.java)
        notificationIntent.putExtra("notification_type", 2)
        notificationIntent.putExtra("tip_id", id)
        return notificationIntent
    }

    /**
     * A fixed request code and tip intent keep a single tips PendingIntent, so the check, set and
     * cancel paths all address one alarm.
     */
    private fun getEngagementTipsPIntent(flag: Int) = PendingIntent.getBroadcast(
        context, TIP_REQUEST_CODE,
        createTipsIntent(100500),
        flag.withImmutableFlag()
    )

    /**
     * Check if reminder type equals to default type (remind only once)
     */
    private fun isReminderTypeDefault(reminder: Category): Boolean =
        reminder.isDefaultType()

    /**
     * Apps targeting API 31 or higher must give every PendingIntent a mutability flag.
     */
    private fun Int.withImmutableFlag() = this or PendingIntent.FLAG_IMMUTABLE


    private fun sanitizeContent(defaultValue: String): String =
        if (prefManager.shouldShowReminderContentFlag()) {
            // Removes every '[' and ']', so "[a] b" becomes "a b". With the preference off a stub
            // string is shown instead.
            defaultValue.replace("\\[".toRegex(), "").replace("\\]".toRegex(), "")
        } else context.getString(R.string.content_stub)

    companion object {
        private const val TIP_REQUEST_CODE = 136 // a REQUEST_CODE for PendingIntent Obj for Tips
    }


}
