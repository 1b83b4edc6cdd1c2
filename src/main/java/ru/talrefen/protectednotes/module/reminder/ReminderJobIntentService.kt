/*
 * A queue-backed worker for reminder tasks. enqueueWork submits intents under job id 1, onCreate
 * injects ReminderHelper, and onHandleWork dispatches on the task_type extra to either a full
 * reminder check or the removal of one note's reminder.
 */
package ru.talrefen.protectednotes.module.reminder

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.di2.ReminderJobModule
import app.reminder.ReminderHelper
import ru.talrefen.protectednotes.NotepadApp

class ReminderJobIntentService : JobIntentService() {

    lateinit var reminderHelper: ReminderHelper

    companion object {
        fun enqueueWork(context: Context, startIntent: Intent) {
            JobIntentService.enqueueWork(context, ReminderJobIntentService::class.java, 1, startIntent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val application = application as NotepadApp
        application.appComponent.reminderJobInjector(ReminderJobModule()).inject(this)
    }

    override fun onHandleWork(intent: Intent) {
        // Unknown or missing task types fall through without effect.
        when (intent.getStringExtra("task_type")) {
            "type_check_reminders" -> reminderHelper.checkReminders()
            "type_remove_reminder" -> removeReminder(intent)
        }
    }

    private fun removeReminder(intent: Intent) {
        val noteId = intent.getLongExtra("note_id", -1)
        // -1 marks a missing note_id, and such intents are skipped.
        if (noteId != -1L) reminderHelper.scheduleRemoval(noteId)
    }
}
