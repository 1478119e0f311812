/*
 * Tag strings for the notification work and the posted notifications.
 */
package pl.sellanix.adoptujzycie.utils;

public interface NotificationUtils {
    String WORKER_TAG = "AdoptujZycieNotification";
    String NOTIFICATION_TAG = "MainAdoptujZycie";
}
