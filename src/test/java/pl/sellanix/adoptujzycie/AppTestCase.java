package pl.sellanix.adoptujzycie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as a new process of the app: Android creates the WorkManager initialization
 * provider, then the test launches activities as the launcher and the app itself do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context;
    protected SharedPreferences prefs;

    @Before
    public void startProcess() throws Exception {
        // A new process has no WorkManager yet: the one of an earlier test would keep its context.
        WorkManagerImpl earlier = WorkManagerImpl.getInstance();
        if (earlier != null) {
            // Its database closes once the work queued on it is done, as when a process ends.
            CountDownLatch idle = new CountDownLatch(1);
            earlier.getWorkTaskExecutor().executeOnTaskThread(idle::countDown);
            idle.await();
            earlier.getWorkDatabase().close();
        }
        WorkManagerImpl.setDelegate(null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        prefs = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);
    }

    protected static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime());
    }

    /** Stores a start date and marks today as prayed, so that no pop-up covers the child view. */
    protected void adoptionOfDay(int day) {
        prefs.edit().putString("startDate", daysAgo(day)).putString("prayedTodayDate", daysAgo(0)).commit();
    }

    protected static ActivityController<MainActivity> launchMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launches the activity that the given one started, as Android does. */
    protected static ActivityController<SlideActivity> launchStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SlideActivity.class, intent).setup();
    }

    /** The reminders that WorkManager has yet to run. */
    protected static List<WorkInfo> reminders() throws Exception {
        List<WorkInfo> reminders = new ArrayList<>(WorkManager.getInstance().getWorkInfosByTag("AdoptujZycieNotification").get());
        reminders.removeIf(info -> info.getState().isFinished());
        return reminders;
    }

    /** Taps the view that shows the given text, as a person would. */
    protected static void tap(View root, CharSequence text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static View find(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
