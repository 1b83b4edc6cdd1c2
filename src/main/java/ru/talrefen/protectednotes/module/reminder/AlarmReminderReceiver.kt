/*
 * Receives alarm broadcasts and turns them into notifications. Each broadcast first injects
 * dependencies and the notification manager, then dispatches on the notification_type extra. A
 * note reminder is posted under the note's id, and then a removal task is queued for
 * ReminderJobIntentService. An engagement tip must pass several gates (the tip id, the preference,
 * the idle time and an available tip) before it is posted under a fixed id and logged. The
 * preference and no-tip gates also call disableEngagementTips.
 */
package ru.talrefen.protectednotes.module.reminder

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.attrs.NotificationFactory
import app.attrs.Repository
import app.reminder.ReminderHelper
import app.reminder.ReminderIntents
import app.util.DeviceInfo
import ru.talrefen.protectednotes.NotepadApp

class AlarmReminderReceiver : BroadcastReceiver() {

    /**
     * These are filled by appComponent.inject in injectDependencies. Reading any of them before
     * onReceive has injected throws UninitializedPropertyAccessException.
     */
    lateinit var reminderHelper: ReminderHelper
    lateinit var prefManager: AppPreferences
    lateinit var engagementTipGenerator: Repository
    lateinit var analytics: EventTracker

    private var notificationManager: NotificationManager? = null
    private val logTag = "TAGG + ${AlarmReminderReceiver::class.java.simpleName}"
    /**
     * This flag gates every Log.d call in this receiver.
     */
    private var debugLogging = false
    private val tipNotificationId = 42

    override fun onReceive(context: Context, intent: Intent) {
        injectDependencies(context)

        // Broadcasts without extras are dropped before any notification work is done.
        val extras = intent.extras ?: return
        for (key in extras.keySet()) {
            if (debugLogging) Log.d(logTag, key + " = " + extras.get(key))
        }

        val factory = NotificationFactory(context)

        // 1 is a note reminder, 2 is an engagement tip
        when (intent.getIntExtra("notification_type", 0)) {
            // A missing type reads as 0 and matches neither branch, so nothing is shown.
            1 -> showNoteNotification(factory, context, intent)
            2 -> handleTipIntent(factory, intent)
        }
    }

    private fun injectDependencies(context: Context) {
        (context.applicationContext as NotepadApp).appComponent.inject(this)
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun showNoteNotification(factory: NotificationFactory, context: Context, intent: Intent) {
        // -100 marks an absent note_id, and such intents are ignored.
        val noteId = intent.getLongExtra("note_id", -100)
        if (noteId == -100L) return

        if (debugLogging) Log.d(logTag, "Got message with noteId")

        val notification: Notification = factory.createNoteNotification(intent, noteId)

        // Notification channels exist only from API 26 on. Creating a channel that already exists
        // does nothing, so it is safe to do this on every reminder.
        if (DeviceInfo.isAtLeastSdk26()) {
            val notificationChannel = factory.createNoteChannel()
            notificationManager?.createNotificationChannel(notificationChannel)
        }

        // The note id, narrowed to Int, is used as the notification id, so a later reminder for
        // the same note replaces the earlier notification.
        notificationManager?.notify(noteId.toInt(), notification)

        enqueueReminder(context, noteId)
    }

    private fun enqueueReminder(context: Context, noteId: Long) {
        val intent = ReminderIntents.removeReminderIntent(context, noteId)
        ReminderJobIntentService.enqueueWork(context, intent)
    }

    private fun handleTipIntent(factory: NotificationFactory, intent: Intent) {
        val tipId = intent.getIntExtra("tip_id", -1)
        // Only this one tip_id value proceeds; any other value, including the -1 default, is
        // ignored.
        if (tipId != 100500) return

        if (debugLogging) Log.d(logTag, "Got message with tipId")

        // When tips are switched off in preferences, the helper's disableEngagementTips is called
        // and nothing is shown.
        if (!prefManager.areEngagementTipsEnabled()) {
            reminderHelper.disableEngagementTips()
            return
        }

        if (!isTipDue()) {
            if (debugLogging) Log.d(logTag, "No need to show engagement tip")
            return
        }

        val tip: Repository.EngagementTip? = engagementTipGenerator.nextTip()
        if (tip == null) {
            reminderHelper.disableEngagementTips()
            return
        }

        val notification = factory.createTipNotification(tip)

        if (DeviceInfo.isAtLeastSdk26()) {
            val notificationChannel = factory.createTipChannel()
            notificationManager?.createNotificationChannel(notificationChannel)
        }

        // Because the id is fixed, each new tip replaces the previous tip notification.
        notificationManager?.notify(tipNotificationId, notification)

        analytics.logEngagementTipShown()

        if (debugLogging) Log.d(logTag, "Created notification with message = ${tip.message}")
    }

    /**
     * For example, if the app was last used 23 hours ago, the difference is 82,800,000 ms, which
     * exceeds 79,200,000, so the method returns true.
     */
    private fun isTipDue(): Boolean {
        // 22 hours since the app was last used
        return (System.currentTimeMillis() - prefManager.lastAppUsageTime) > 79200000L
    }
}
