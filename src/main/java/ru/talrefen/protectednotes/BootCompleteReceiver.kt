/*
 * Restarts reminder checking after the device boots by queueing a reminder-check intent on
 * ReminderJobIntentService.
 */
package ru.talrefen.protectednotes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.reminder.ReminderIntents
import ru.talrefen.protectednotes.module.reminder.ReminderJobIntentService

class BootCompleteReceiver : BroadcastReceiver() {

    private val TAG = "TAGG : " + BootCompleteReceiver::class.java.simpleName

    private val action = "android.intent.action.BOOT_COMPLETED"

    override fun onReceive(context: Context, intent: Intent) {
        // The action is compared against the boot-completed string, so any other broadcast
        // delivered to this receiver is ignored.
        if (action == intent.action) {
            val reminderIntent = ReminderIntents.checkRemindersIntent(context)
            ReminderJobIntentService.enqueueWork(context, reminderIntent)
        }
    }
}
