/*
 * Tests the daily prayer reminder: the pop-up that MainActivity opens, the WorkManager request
 * that brings the next reminder, the worker that request runs, and the broadcasts that notify or
 * reschedule. Each test first writes the preferences startDate, notifyTime, prayedTodayDate or
 * showNotifications, then launches the activity or sends a broadcast. It then checks the shown
 * dialog, the active notifications and the pending reminder requests. ShadowLooper.idleMainLooper
 * follows clicks, preference writes and broadcasts so the work they post on the main looper has
 * run before the asserts.
 */
package pl.sellanix.adoptujzycie;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;

public class ReminderTest extends AppTestCase {

    @Test
    public void prayerPopUpShowsWhenDueAndPrayedStoresTodayAndClearsTheNotification() {
        // A notify time of 00:00 has passed at any hour the test runs, so the pop-up is due; a
        // start ten days back makes it read day 11.
        prefs.edit().putString("startDate", daysAgo(10)).putString("notifyTime", "00:00").commit();
        // Posts the notification first, so the prayed click can be shown to remove it.
        AlarmReceiver.notify(context);
        MainActivity main = launchMain().get();
        Dialog dialog = shownDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "Day 11: I am your girl."));

        dialog.findViewById(R.id.prayed_today_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(daysAgo(0), prefs.getString("prayedTodayDate", null));
        assertEquals(0, notifications().getActiveNotifications().length);
        main.finish();

        // prayed today: no pop-up, unless the reminder opens the app
        launchMain();
        // prayedTodayDate now holds today, so a plain launch opens no pop-up.
        assertNull(shownDialog());
        // The fromAlarm extra shows the pop-up even on a prayed day, and cancelling it finishes
        // the activity.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fromAlarm", true)).setup().get();
        dialog = shownDialog();
        assertNotNull(dialog);
        dialog.cancel();
        // The cancel handling is posted to the main looper, so isFinishing is only true after
        // idling it.
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void prayerPopUpNeedsRemindersOnAndTodaysTimePassedAndNoPrayerToday() {
        // A prayer stored yesterday does not count for today, so the pop-up is due.
        prefs.edit().putString("startDate", daysAgo(10)).putString("notifyTime", "00:00")
                .putString("prayedTodayDate", daysAgo(1)).commit();
        launchMain();
        assertNotNull(shownDialog());
        shownDialog().dismiss();

        // With reminders switched off the pop-up stays hidden although today's time has passed and
        // no prayer is stored.
        prefs.edit().putBoolean("showNotifications", false).commit();
        launchMain();
        assertNull(shownDialog());

        Calendar now = Calendar.getInstance();
        prefs.edit().putBoolean("showNotifications", true).putString("notifyTime", "23:59").commit();
        launchMain();
        // 23:59 has not passed but in the last minute of the day
        assertEquals(now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59, shownDialog() != null);
    }

    @Test
    public void reminderIsScheduledForTheNextNotifyTimeAndItsWorkerNotifiesAndReschedules() throws Exception {
        prefs.edit().putString("startDate", daysAgo(10)).putString("prayedTodayDate", daysAgo(0)).commit();
        ActivityController<MainActivity> main = launchMain();
        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
        // HH:mm drops the seconds, so the delay falls up to a minute short of two hours: at
        // 10:15:40 the time stored is 12:15, about 2 h minus 40 s away; apply plus idling lets the
        // preference listener reschedule.
        prefs.edit().putString("notifyTime", new SimpleDateFormat("HH:mm").format(inTwoHours.getTime())).apply();
        ShadowLooper.idleMainLooper();

        WorkInfo reminder = reminders().get(0);
        assertEquals(1, reminders().size());
        // the job that WorkManager hands to Android waits for the delay
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        // The last pending job is taken to be the reminder's.
        long delay = jobs.get(jobs.size() - 1).getMinLatencyMillis();
        assertTrue("delay " + delay, delay > 2 * 3600000L - 61000 && delay <= 2 * 3600000L);

        // WorkManager runs the request's worker when the delay is over
        String workerClass = null;
        // WorkManager tags each request with its worker's class name, so the tag containing
        // "Worker" names the class to build.
        for (String tag : reminder.getTags()) {
            workerClass = tag.contains("Worker") ? tag : workerClass;
        }
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        // Built by hand with Runnable::run as the executor, so the worker runs at once on this
        // thread instead of waiting for its delay.
        WorkerParameters parameters = new WorkerParameters(reminder.getId(), Data.EMPTY, reminder.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, workManager.getWorkTaskExecutor(),
                workManager.getConfiguration().getWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context, workerClass, parameters);
        assertTrue(worker.startWork().get() instanceof ListenableWorker.Result.Success);
        assertEquals(1, notifications().getActiveNotifications().length);
        assertEquals(1, reminders().size());
        // A different id shows the worker enqueued a fresh request for the next reminder in place
        // of the one that ran.
        assertNotEquals(reminder.getId(), reminders().get(0).getId());

        // Switching reminders off removes the pending request.
        prefs.edit().putBoolean("showNotifications", false).apply();
        ShadowLooper.idleMainLooper();
        assertTrue(reminders().isEmpty());
        main.pause().stop().destroy();
    }

    @Test
    public void broadcastsNotifyOnAdoptionDaysAndRescheduleAfterBoot() throws Exception {
        prefs.edit().putString("startDate", daysAgo(10)).commit();
        // Setting the package makes the custom notify action reach only this app's receiver.
        context.sendBroadcast(new Intent("pl.com.sellanix.adoptujzycie.NOTIFY_ACTION").setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, notifications().getActiveNotifications().length);
        // The notify broadcast both posts a notification and schedules the next reminder.
        assertEquals(1, reminders().size());

        // Waiting on the cancel result empties the queue, so the single request counted next comes
        // from the boot broadcast.
        WorkManager.getInstance().cancelAllWorkByTag("AdoptujZycieNotification").getResult().get();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, reminders().size());

        AlarmReceiver.cancel(context);
        // Day 300 lies past the 279 days counted in RulesTest; at that day the notify broadcast
        // posts nothing, switches reminders off and leaves no request.
        prefs.edit().putString("startDate", daysAgo(300)).commit();
        context.sendBroadcast(new Intent("pl.com.sellanix.adoptujzycie.NOTIFY_ACTION").setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().getActiveNotifications().length);
        assertFalse(prefs.getBoolean("showNotifications", true));
        assertTrue(reminders().isEmpty());
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
