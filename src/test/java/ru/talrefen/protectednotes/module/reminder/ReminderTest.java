/*
 * Robolectric tests for note reminders and the daily tip. The first test drives the UI from a list
 * tap through the toolbar menu, the reminder dialog's date and time pickers and the notification
 * permission. It checks the exact alarm, then imitates a reboot by cancelling that alarm and
 * sending BOOT_COMPLETED. The work that the boot broadcast enqueues is captured by the JobQueue
 * shadow and run synchronously by runJobs. The rearmed alarm is then fired, and the notification's
 * tap is followed through SplashActivity. The second test checks that a launcher start arms a
 * daily repeating tip alarm, which posts only when tips are enabled.
 */
package ru.talrefen.protectednotes.module.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Robo.idle;
import static host.Robo.waitFor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.analytics.AppPreferences;
import app.model2.Note;
import ru.talrefen.protectednotes.R;
import ru.talrefen.protectednotes.SplashActivity;
import ru.talrefen.protectednotes.module.notelist.NotesActivity;

/**
 * A reminder set in the reminder dialog of the editor over the notes list arms an exact alarm at its time, is
 * armed again after a restart, and when it fires posts a notification whose tap opens the app at the note.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderTest.JobQueue.class)
public class ReminderTest {

    @Test
    public void reminderSetInTheEditorRingsAtItsTimeSurvivesARestartAndOpensItsNote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AppPreferences(app).hideAppTutorial();
        // The user has allowed exact alarms (API 31+).
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Read back through its Robolectric shadow to inspect and fire scheduled alarms.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        Note stored = new Note();
        stored.setTitle("Dentist");
        stored.setContent("Call [Dr. Lee]");
        // The returned id is reused later as the reminder's owner, the notification id and the
        // expected note_id extra.
        long id = notes.router.saveNote(stored);
        // The broadcast makes the list fragment reload, so the saved note appears.
        notes.sendNoteListUpdateBroadcast();

        // The user taps the note in the list and picks its reminder: tomorrow at 9:30, once, showing the note.
        RecyclerView recycler = notes.getSupportFragmentManager().findFragmentById(R.id.notes_list_frame)
                .requireView().findViewById(R.id.recycler_view);
        // Without a measure and layout pass the recycler creates no view holders, and
        // findViewHolderForAdapterPosition would return null. layOut forces that pass on every
        // poll and always returns true, so the condition really waits on the item count.
        waitFor(() -> layOut(recycler) && recycler.getAdapter().getItemCount() == 1);
        tap(recycler, recycler.findViewHolderForAdapterPosition(0).itemView);
        // The editor loads the note asynchronously; its title text shows that it is open.
        waitFor(() -> "Dentist".equals(((EditText) notes.findViewById(R.id.edit_title)).getText().toString()));
        Toolbar toolbar = notes.findViewById(R.id.toolbar_note);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_note_reminder, 0));
        idle(0);
        DialogFragment dialog = (DialogFragment) notes.getSupportFragmentManager().findFragmentByTag("set_reminder_dialog_tag");
        // Adding one day of the year rolls over month and year boundaries, for example from 31
        // December to 1 January.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        dialog.requireView().findViewById(R.id.txt_reminder_date).performClick();
        // The latest dialog is the date picker opened by tapping the date text.
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // updateDate only moves the picker; the positive button is what delivers the date to the
        // reminder dialog.
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        dialog.requireView().findViewById(R.id.txt_reminder_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 9 on the 24-hour clock, so 9:30 in the morning.
        timePicker.updateTime(9, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Switch showContent = dialog.requireView().findViewById(R.id.switch_show_content);
        // Clicked only when off, so the switch ends up on whatever its default is.
        if (!showContent.isChecked()) showContent.performClick();
        dialog.requireView().findViewById(R.id.button_set_reminder).performClick();
        idle(0);
        // Android 13+ asks for the notification permission first; the user allows it.
        String[] asked = shadowOf(notes).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // Granting in the shadow does not call back into the activity, so the result is delivered
        // by hand with the recorded request code.
        notes.onRequestPermissionsResult(shadowOf(notes).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);

        // The next scheduled alarm is the reminder just set.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Checking the day of the year together with hour and minute pins the trigger to tomorrow
        // at 9:30.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The saved reminder's id is expected to equal the alarm's trigger time in milliseconds.
        // The save can land after the alarm is armed, hence the wait.
        waitFor(() -> notes.router.getNoteById(id).getReminder().getId() == alarm.getTriggerAtMs());
        notes.onBackPressed();
        idle(0);

        // A restart drops every alarm and pending intent; BOOT_COMPLETED queues the reminder job, which the
        // system then runs.
        alarms.cancel(alarm.operation);
        // Both the alarm and its PendingIntent are cancelled, as a reboot clears both; the null
        // check confirms nothing is left scheduled.
        alarm.operation.cancel();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The queue is static and survives earlier work, so it is emptied before the boot
        // broadcast.
        JobQueue.work.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        // The boot broadcast queues work instead of arming the alarm itself; the alarm appears
        // only after that work is run.
        assertFalse(JobQueue.work.isEmpty());
        runJobs();
        ShadowAlarmManager.ScheduledAlarm rearmed = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(rearmed);
        // The rearmed alarm must keep the original trigger time.
        assertEquals(alarm.getTriggerAtMs(), rearmed.getTriggerAtMs());

        // The alarm goes off: the receiver posts the note's notification.
        shadowOf(alarms).fireAlarm(rearmed);
        idle(0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the note id cast to int.
        Notification notification = shadowOf(notifications).getNotification((int) id);
        assertNotNull(notification);
        assertEquals("Dentist", notification.extras.getString(Notification.EXTRA_TITLE));
        // The stored content "Call [Dr. Lee]" is expected as "Call Dr. Lee", with the square
        // brackets removed.
        assertEquals("Call Dr. Lee", notification.extras.getString(Notification.EXTRA_TEXT));

        // Tapping it starts the launcher, which opens the notes with the note's id.
        notification.contentIntent.send();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), next.getComponent().getClassName());
        // A default of -100 makes a missing extra fail the comparison with the real id.
        assertEquals(id, next.getLongExtra("note_id", -100L));
        NotesActivity opened = Robolectric.buildActivity(NotesActivity.class, next).setup().get();
        waitFor(() -> opened.findViewById(R.id.edit_title) != null
                && "Dentist".equals(((EditText) opened.findViewById(R.id.edit_title)).getText().toString()));
    }

    @Test
    public void aStartArmsTheDailyTipWhichShowsADayAfterTheLastUseUntilTipsAreTurnedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        prefs.hideAppTutorial();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // A launcher start of the splash screen starts CheckRemindersOnStartService, and a tip
        // alarm is scheduled afterwards.
        assertEquals(CheckRemindersOnStartService.class.getName(),
                shadowOf(splash).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm tip = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(tip);
        // The tip alarm repeats once every day.
        assertEquals(AlarmManager.INTERVAL_DAY, tip.getIntervalMs());

        // The app was last used a day ago: the alarm posts a tip whose tap opens the app with its id.
        app.getSharedPreferences("protected_notes_preferences", Context.MODE_PRIVATE).edit()
                .putLong("last_app_usage_time", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY).commit();
        // Sending the operation directly has the same effect as the alarm firing.
        tip.operation.send();
        idle(0);
        // The tip notification is looked up under id 42.
        Notification shown = shadowOf(notifications).getNotification(42);
        assertNotNull(shown);
        shown.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class, open).setup().get()).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), next.getComponent().getClassName());
        // The tip id extra is expected to be 0; the default of -1 makes a missing extra fail.
        assertEquals(0, next.getIntExtra("tip_id", -1));

        // With tips turned off the next firing posts nothing and cancels the alarm.
        notifications.cancelAll();
        prefs.setEngagementTipsEnabled(false);
        tip.operation.send();
        idle(0);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // With tips off, the firing cancels its own repeating alarm.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** A finger down and up on the view, as the list's touch listener reads it. */
    private static void tap(RecyclerView recycler, View row) {
        // The centre of the row, taken from its bounds in the recycler's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart, short enough to be read as a tap rather than
        // a long press.
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    private static boolean layOut(RecyclerView recycler) {
        // Exact specs give the recycler a fixed 1080 by 1920 size regardless of any parent.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        // Always true, so the call can sit at the front of an && condition inside waitFor.
        return true;
    }

    /** Runs the work queued for ReminderJobIntentService as the job scheduler would. */
    private static void runJobs() {
        // create() runs the service's onCreate; the queued work is then handed to onHandleWork
        // directly instead of going through the scheduler.
        ReminderJobIntentService service = Robolectric.buildService(ReminderJobIntentService.class).create().get();
        // Iterates a copy, so any work enqueued while handling is not run in this pass and cannot
        // disturb the loop.
        for (Intent work : new ArrayList<>(JobQueue.work)) service.onHandleWork(work);
    }

    /** The job scheduler, keeping the work each enqueue brings. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so every shadow instance and both tests share it; the reboot step clears it
         * before use.
         */
        static final List<Intent> work = new ArrayList<>();

        /**
         * Records each work item's intent and then delegates, so the shadow scheduler keeps its
         * own bookkeeping and returns its usual result.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }
}
