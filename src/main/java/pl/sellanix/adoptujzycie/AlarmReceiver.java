/*
 * Shows an ongoing daily notification during the pregnancy period and keeps the next one scheduled
 * through WorkManager. A broadcast with the custom notify action posts the notification only while
 * the pregnancy day from AdoptujZycie is at least 0 and below
 * SettingsFragment.PREGNANCY_FULL_DAYS; otherwise it switches "showNotifications" off. Either way
 * that broadcast then reschedules, and boot completion only reschedules. updateNotifications
 * removes any earlier AlarmManager broadcast and any queued work with the worker tag, then
 * enqueues one delayed NotificationWorker for the next occurrence of the saved time. notify and
 * cancel use the same tag and id 0, so cancel removes what notify posted.
 */
package pl.sellanix.adoptujzycie;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import pl.sellanix.adoptujzycie.fragments.menu.SettingsFragment;
import pl.sellanix.adoptujzycie.utils.NotificationUtils;
import pl.sellanix.adoptujzycie.utils.NotificationWorker;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The intent must carry this action for onReceive to post and reschedule. updateNotifications
     * also uses it to rebuild the PendingIntent it looks up.
     */
    private static final String NOTIFY_ACTION = "pl.com.sellanix.adoptujzycie.NOTIFY_ACTION";
    private static final String NOTIFY_BOOT = Intent.ACTION_BOOT_COMPLETED;
    /**
     * Together with the intent, this request code identifies the AlarmManager broadcast to cancel.
     */
    private static final int NOTIFY_REQ = 0x111;

    public static void cancel(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NotificationUtils.NOTIFICATION_TAG, 0);
        }
    }

    public static void notify(final Context ctx) {
        Resources res = ctx.getResources();
        Bitmap picture = BitmapFactory.decodeResource(res, R.drawable.ic_serduszko_full_vector);
        String tickerText = ctx.getString(R.string.main_adoptuj_zycie_notification_ticker);
        String title = res.getString(R.string.main_adoptuj_zycie_notification_title_template);
        String text = res.getString(R.string.main_adoptuj_zycie_notification_placeholder_text_template);

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromAlarm", true);
        // Tapping the notification starts MainActivity with "fromAlarm" set. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification tag doubles as the channel id. Because the notification is ongoing and
        // not auto-cancelled, it stays until cancel is called.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NotificationUtils.NOTIFICATION_TAG)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_serduszko_full_vector)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setLargeIcon(picture)
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Channels exist only from Android O. The channel is created once and reused on later
            // calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NotificationUtils.NOTIFICATION_TAG) == null){
                CharSequence name = ctx.getString(R.string.daily_prayer_title);
                notificationManager.createNotificationChannel(
                        new NotificationChannel(NotificationUtils.NOTIFICATION_TAG, name, NotificationManager.IMPORTANCE_HIGH));
            }
            notificationManager.notify(NotificationUtils.NOTIFICATION_TAG, 0, builder.build());
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (NOTIFY_ACTION.equals(action)) {
            int pregnancyDay = AdoptujZycie.getCurrentPregnancyDay(ctx);
            // Outside the range the preference is turned off, so the following updateNotifications
            // call cancels pending work and schedules nothing new.
            if (pregnancyDay >= 0 && pregnancyDay < SettingsFragment.PREGNANCY_FULL_DAYS) {
                notify(ctx);
            } else {
                ctx.getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("showNotifications", false).apply();
            }
            updateNotifications(ctx);
        } else if (NOTIFY_BOOT.equals(action)) {
            updateNotifications(ctx);
        }
    }

    public static void updateNotifications(Context ctx) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(ctx, AlarmReceiver.class);
            intent.setAction(NOTIFY_ACTION);

            // FLAG_NO_CREATE returns null instead of creating an intent, so nothing is cancelled
            // when no earlier broadcast exists.
            PendingIntent oldIntent = PendingIntent.getBroadcast(ctx, NOTIFY_REQ, intent, PendingIntent.FLAG_NO_CREATE);

            if (oldIntent != null) {
                alarmManager.cancel(oldIntent);
                oldIntent.cancel();
            }
        }

        // Clearing tagged work first means repeated calls replace the scheduled work rather than
        // add to it.
        WorkManager.getInstance().cancelAllWorkByTag(NotificationUtils.WORKER_TAG);

        SharedPreferences sp = ctx.getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE);
        // Notifications count as on unless they were explicitly disabled.
        if (sp.getBoolean("showNotifications", true)) {
            String timeString = sp.getString("notifyTime", "12:00");
            // Expects "HH:mm". A value without a colon, or with non-numeric parts, throws from the
            // array indexing or from parseInt.
            String[] notifyTime = timeString.split(":");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(notifyTime[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(notifyTime[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Calendar now = Calendar.getInstance();
            // A target equal to or earlier than now moves to tomorrow. For example, at 13:05 with
            // "12:00" the target becomes tomorrow 12:00 and the delay is 22 h 55 min.
            if (now.before(calendar)) {
                //ok
            } else {
                //add day
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            // A one-time request fires once, so the following day is scheduled only by a later
            // updateNotifications call.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                    .setInitialDelay(calendar.getTimeInMillis() - now.getTimeInMillis(), TimeUnit.MILLISECONDS)
                    .addTag(NotificationUtils.WORKER_TAG)
                    .build();
            WorkManager.getInstance().enqueue(workRequest);
        }
    }
}
