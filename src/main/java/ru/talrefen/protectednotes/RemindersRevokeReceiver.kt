/*
 * Broadcast receiver that queues a reminder check with ReminderJobIntentService after the device
 * boots. On API 31 and later it also does so when the exact-alarm permission changes to granted,
 * building the same intent from ReminderIntents in both cases.
 */
package ru.talrefen.protectednotes

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.util.DeviceInfo
import app.reminder.ReminderIntents
import ru.talrefen.protectednotes.module.reminder.ReminderJobIntentService

class RemindersRevokeReceiver : BroadcastReceiver() {

    private var debugEnabled = false
    private val logTag = "TAGG : " + RemindersRevokeReceiver::class.java.simpleName

    private val bootAction = "android.intent.action.BOOT_COMPLETED"

    override fun onReceive(context: Context, intent: Intent) {
        if (debugEnabled) Log.d(logTag, "GOT Intent with action: ${intent.action}")

        if (bootAction == intent.action) rescheduleReminders(context)

        // canScheduleExactAlarms exists only from API 31, so the permission-change branch sits
        // behind the SDK check; a revoked permission triggers no rescheduling.
        if (DeviceInfo.isAtLeastSdk31()) {
            if (intent.action == "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED" && hasExactAlarmPermission(context)) {
                rescheduleReminders(context)
            }
        }
    }

    private fun hasExactAlarmPermission(context: Context): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // A missing AlarmManager counts as no permission.
        return alarmManager?.canScheduleExactAlarms() ?: false
    }

    private fun rescheduleReminders(context: Context) {
        val scheduleRemindersIntent = ReminderIntents.checkRemindersIntent(context)
        ReminderJobIntentService.enqueueWork(context, scheduleRemindersIntent)
    }
}
