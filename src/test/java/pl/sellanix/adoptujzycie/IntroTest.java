/*
 * Covers the intro and outro that MainActivity starts in SlideActivity when no adoption is running
 * or an adoption has ended. The tests peek at the intent started for a result, launch
 * SlideActivity from it, and drive its screens by tapping texts and the next button. They then
 * hand the result back to MainActivity and check the stored preferences, the queued reminders, and
 * whether the app closes.
 */
package pl.sellanix.adoptujzycie;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class IntroTest extends AppTestCase {

    @Test
    public void firstStartWalksThroughTheIntroAndShowsTheChild() throws Exception {
        ActivityController<MainActivity> main = launchMain();
        // Peeking leaves the intent in place for launchStarted, and it is kept so the result can
        // be delivered back later.
        Intent introIntent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        ActivityController<SlideActivity> intro = launchStarted(main.get());
        assertNotNull(find(root(intro), "Čeština"));

        // the language recreates the intro in it, at the start-date screen
        tap(root(intro), "Deutsch");
        // Choosing a language recreates the intro, so the resources now carry the German locale.
        assertEquals("de", intro.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        tap(root(intro), "Start today");
        assertNotNull(find(root(intro), context.getString(R.string.oath_text)));
        next(intro);
        tap(root(intro), "Reminder time");
        TimePickerDialog picker = (TimePickerDialog) shownDialog();
        // Picking 7:45 should be stored zero-padded as "07:45".
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(root(intro), context.getString(R.string.good_deed_text)));
        next(intro);
        assertNotNull(find(root(intro), context.getString(R.string.intro_screen_usage_text)));
        next(intro);

        assertTrue(intro.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro.get()).getResultCode());
        assertEquals("de", prefs.getString("languagePreference", null));
        assertEquals(daysAgo(0), prefs.getString("startDate", null));
        assertEquals("07:45", prefs.getString("notifyTime", null));
        assertTrue(prefs.getBoolean("showNotifications", false));
        // The intro stores an end-screen number from 0 to 2 and one of the two sexes; the test
        // accepts any of them.
        assertTrue(prefs.getInt("lastEndScreenNumber", -1) >= 0 && prefs.getInt("lastEndScreenNumber", -1) <= 2);
        assertTrue(prefs.getString("sex", "").matches("male|female"));
        // Finishing the intro queues exactly one reminder that has not yet run.
        assertEquals(1, reminders().size());

        shadowOf(main.get()).receiveResult(introIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // Started today, the adoption opens at index 0, shown as Day 1.
        assertEquals("Day 1", text(main.get(), R.id.list_item_day_number));
    }

    @Test
    public void backDuringTheIntroClosesTheApp() {
        ActivityController<MainActivity> main = launchMain();
        Intent introIntent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        ActivityController<SlideActivity> intro = launchStarted(main.get());
        intro.get().onBackPressed();
        assertTrue(intro.get().isFinishing());
        // Whatever code the intro set when back was pressed, MainActivity must finish once it
        // receives it.
        shadowOf(main.get()).receiveResult(introIntent, shadowOf(intro.get()).getResultCode(), null);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void continuedAdoptionKeepsADateWithinRangeAndReplacesAFutureOne() {
        ActivityController<SlideActivity> intro = launchStarted(launchMain().get());
        tap(root(intro), "English");
        // A date ten days back lies inside the 280-day range, so it is kept as the start date.
        pickDate(intro, -10);
        assertTrue(find(root(intro), context.getString(R.string.intro_screen_notification_text)) != null);
        finishIntro(intro);
        assertEquals(daysAgo(10), prefs.getString("startDate", null));

        // With the start date removed, MainActivity starts the intro again on the next launch.
        prefs.edit().remove("startDate").commit();
        intro = launchStarted(launchMain().get());
        tap(root(intro), "English");
        // A date tomorrow is in the future, so it is replaced by today and a toast says so.
        pickDate(intro, 1);
        finishIntro(intro);
        assertEquals(daysAgo(0), prefs.getString("startDate", null));
        assertEquals("The start date must lie within the last 280 days. It is set to " + daysAgo(0),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endOfTheAdoptionShowsTheOutroWhoseButtonClosesTheApp() throws Exception {
        // 300 days is past the 280-day range, so MainActivity opens the outro instead of the
        // child.
        prefs.edit().putString("startDate", daysAgo(300)).putString("languagePreference", "de")
                .putString("notifyTime", "07:45").putString("sex", "male").commit();
        ActivityController<MainActivity> main = launchMain();
        Intent outroIntent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        ActivityController<SlideActivity> outro = launchStarted(main.get());
        assertNotNull(find(root(outro), context.getString(R.string.outro_text)));

        next(outro);
        assertTrue(outro.get().isFinishing());
        shadowOf(main.get()).receiveResult(outroIntent, shadowOf(outro.get()).getResultCode(), null);
        assertTrue(main.get().isFinishing());
        // The reminder and preference checks come after the outro has gone through pause, stop and
        // destroy.
        outro.pause().stop().destroy();
        assertFalse(prefs.getBoolean("showNotifications", true));
        assertTrue(reminders().isEmpty());
        // the choices stay; the next start begins a new adoption
        assertEquals("de", prefs.getString("languagePreference", null));
        assertEquals("07:45", prefs.getString("notifyTime", null));
        assertEquals("male", prefs.getString("sex", null));
        // The start date is left empty rather than removed, and the language, time and sex remain
        // for the next adoption.
        assertEquals("", prefs.getString("startDate", null));
    }

    /**
     * Taps the continue option, then sets the date picker to a day offset from today;
     * Calendar.MONTH is zero-based, as updateDate expects.
     */
    private void pickDate(ActivityController<SlideActivity> intro, int daysFromToday) {
        tap(root(intro), "Continue an adoption");
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) shownDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Three taps of next are the count these tests use to pass the screens that follow the date
     * picker.
     */
    private static void finishIntro(ActivityController<SlideActivity> intro) {
        for (int screen = 0; screen < 3; screen++) {
            next(intro);
        }
    }

    /** A tap on the intro's next button. */
    private static void next(ActivityController<SlideActivity> intro) {
        // After each tap the main looper is idled, so the next screen is in place before the
        // following search.
        intro.get().findViewById(R.id.fab_next).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View root(ActivityController<SlideActivity> intro) {
        // The decor view holds the whole activity window, so find can reach any screen the intro
        // shows.
        return intro.get().getWindow().getDecorView();
    }
}
