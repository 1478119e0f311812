/*
 * WorkManager job that posts the notification through AlarmReceiver and then calls its
 * updateNotifications().
 */
package pl.sellanix.adoptujzycie.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import pl.sellanix.adoptujzycie.AlarmReceiver;

public class NotificationWorker extends Worker {

    public NotificationWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        AlarmReceiver.notify(getApplicationContext());
        AlarmReceiver.updateNotifications(getApplicationContext());
        // Success is returned unconditionally, so WorkManager never retries a run that returns
        // normally.
        return Result.success();
    }
}
