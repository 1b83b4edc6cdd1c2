/*
 * Builds an extras-free Intent that targets CheckRemindersOnStartService.
 */
package app.reminder

import android.content.Context
import android.content.Intent
import ru.talrefen.protectednotes.module.reminder.CheckRemindersOnStartService

object CheckRemindersIntents {

    /**
     * Unlike ReminderIntents, this attaches no task_type extra.
     */
    fun createIntent(context: Context): Intent =
        Intent(context, CheckRemindersOnStartService::class.java)
}
