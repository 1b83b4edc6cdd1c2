/*
 * Builds Intents for CheckRemindersOnStartService, each tagged with a task_type extra that names
 * the job to run.
 */
package app.reminder

import android.content.Context
import android.content.Intent
import ru.talrefen.protectednotes.module.reminder.CheckRemindersOnStartService

object ReminderIntents {

    /**
     * Carries only task_type, with no note id.
     */
    fun checkRemindersIntent(context: Context): Intent =
        Intent(context, CheckRemindersOnStartService::class.java)
            .putExtra("task_type", "type_check_reminders")

    /**
     * Also carries the note id under note_id.
     */
    fun removeReminderIntent(context: Context, id: Long): Intent =
        Intent(context, CheckRemindersOnStartService::class.java)
            .putExtra("task_type", "type_remove_reminder")
            .putExtra("note_id", id)
}
