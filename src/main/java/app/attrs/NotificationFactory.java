/*
 * Turns a reminder alarm intent or an engagement tip into a ready Notification whose tap opens the
 * app's launcher activity with the note or tip id as an extra. Each kind has its own channel id.
 * The matching createNoteChannel or createTipChannel result has to be registered with
 * NotificationManager before such a notification can show on Android 8 and later. The factory only
 * builds objects; posting them is left to the caller.
 */
package app.attrs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import ru.talrefen.protectednotes.R;

/**
 * Builds the note reminder and engagement tip notifications and their channels. A tap starts
 * app's launcher (SplashActivity), which passes note_id and tip_id on to the screen it opens.
 */
public class NotificationFactory {

    /**
     * A builder names its channel only by these ids, so each id must match the one in the channel
     * created further down.
     */
    private static final String NOTE_CHANNEL_ID = "note_reminders";
    private static final String TIP_CHANNEL_ID = "engagement_tips";
    /**
     * A fixed request code means every tip notification shares one PendingIntent, and
     * FLAG_UPDATE_CURRENT rewrites its tip_id to that of the latest tip built.
     */
    private static final int TIP_REQUEST_CODE = 42;

    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context;
    }

    /**
     * Title and text are the extras ReminderHelper put on the alarm intent. The request code is
     * the note id, so each note's notification opens its own note.
     */
    public Notification createNoteNotification(Intent intent, long noteId) {
        Intent openIntent = launchIntent().putExtra("note_id", noteId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) noteId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The message is read once and used both as the collapsed one-line text and as the
        // BigTextStyle body, so a long reminder is shown in full when expanded.
        String message = intent.getStringExtra("message");
        return new NotificationCompat.Builder(context, NOTE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_reminder)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    public NotificationChannel createNoteChannel() {
        // High importance lets reminders appear as heads-up alerts, while the tip channel below
        // uses default importance and stays quieter.
        return new NotificationChannel(NOTE_CHANNEL_ID,
                context.getString(R.string.notification_channel_reminders), NotificationManager.IMPORTANCE_HIGH);
    }

    public Notification createTipNotification(Repository.EngagementTip tip) {
        Intent openIntent = launchIntent().putExtra("tip_id", tip.getId());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, TIP_REQUEST_CODE, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, TIP_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_tip)
                .setContentTitle(context.getString(R.string.app_title))
                .setContentText(tip.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(tip.getMessage()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    public NotificationChannel createTipChannel() {
        return new NotificationChannel(TIP_CHANNEL_ID,
                context.getString(R.string.notification_channel_tips), NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Going through the launcher intent makes every tap enter the app at its start screen rather
     * than at the target screen directly.
     */
    private Intent launchIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
