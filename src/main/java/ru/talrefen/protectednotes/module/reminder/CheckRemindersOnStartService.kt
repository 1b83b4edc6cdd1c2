/*
 * An IntentService that gets its ReminderHelper from the app component's reminder-check
 * subcomponent in onCreate. For each intent it handles, it asks that helper to check reminders and
 * ignores the intent's contents.
 */
package ru.talrefen.protectednotes.module.reminder

import android.app.IntentService
import android.content.Intent
import app.analytics.NoteRepository
import app.di2.CheckRemindersModule
import app.reminder.ReminderHelper
import ru.talrefen.protectednotes.NotepadApp

class CheckRemindersOnStartService : IntentService(CheckRemindersOnStartService::class.java.simpleName) {

    lateinit var appComponent: NoteRepository
    lateinit var reminderHelper: ReminderHelper

    override fun onCreate() {
        super.onCreate()
        (application as NotepadApp).appComponent.checkRemindersInjector(CheckRemindersModule()).inject(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        reminderHelper.checkReminders()
    }
}
