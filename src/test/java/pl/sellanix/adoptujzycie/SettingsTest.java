/*
 * Drives the settings screen that MainActivity shows in its fragment holder. Text size and
 * language recreate the screen in the new value; the date and time pickers store startDate and
 * notifyTime and replace the pending reminder; the switch cancels it. A new beginning clears every
 * preference but the text size and opens SlideActivity.
 */
package pl.sellanix.adoptujzycie;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    @Test
    public void textSizeAndLanguageRecreateTheScreenInThem() {
        adoptionOfDay(20);
        ActivityController<MainActivity> main = launchMain();
        ((ListPreference) settings(main).findPreference("text_size")).callChangeListener("18.0");
        ShadowLooper.idleMainLooper();
        assertEquals(18f, prefs.getFloat("text_size", 0), 0);
        TypedValue size = new TypedValue();
        // Read from the activity's theme, so this passes only once the recreated screen has taken
        // the new size.
        main.get().getTheme().resolveAttribute(android.R.attr.textSize, size, true);
        assertEquals(18f, TypedValue.complexToFloat(size.data), 0);

        ((ListPreference) settings(main).findPreference("languagePreference")).callChangeListener("pl");
        ShadowLooper.idleMainLooper();
        assertEquals("pl", prefs.getString("languagePreference", null));
        // The recreated activity's resources carry the chosen language.
        assertEquals("pl", main.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void startDateTimeAndSwitchReachThePreferencesAndTheReminder() throws Exception {
        adoptionOfDay(20);
        ActivityController<MainActivity> main = launchMain();
        PreferenceFragmentCompat settings = settings(main);

        settings.findPreference("btnDateFilter").performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        DatePickerDialog date = (DatePickerDialog) shownDialog();
        // Tomorrow is picked yet today is stored: the date is stored one day before the picked
        // one, and the toast ends with it.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(daysAgo(0), prefs.getString("startDate", null));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(daysAgo(0)));

        // The current request id, to show that a new time replaces the reminder.
        String before = reminders().get(0).getId().toString();
        settings.findPreference("btnTimeFilter").performClick();
        TimePickerDialog time = (TimePickerDialog) shownDialog();
        time.updateTime(6, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Hour and minute are stored zero-padded, 6 and 5 giving 06:05.
        assertEquals("06:05", prefs.getString("notifyTime", null));
        assertEquals(1, reminders().size());
        assertNotEquals(before, reminders().get(0).getId().toString());

        // The switch starts on, so one click turns reminders off and cancels the request.
        settings.findPreference("showNotifications").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("showNotifications", true));
        assertTrue(reminders().isEmpty());
    }

    @Test
    public void newBeginningKeepsOnlyTheTextSizeAndReturnsToTheIntro() {
        adoptionOfDay(20);
        // The sex key stands for every other preference, which must be removed while text_size
        // stays.
        prefs.edit().putFloat("text_size", 18f).putString("sex", "male").commit();
        ActivityController<MainActivity> main = launchMain();
        settings(main).findPreference("btnNewBeginning").performClick();
        AlertDialog confirm = (AlertDialog) shownDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(18f, prefs.getFloat("text_size", 0), 0);
        assertFalse(prefs.contains("startDate"));
        assertFalse(prefs.contains("sex"));
        // The confirmed reset starts SlideActivity next.
        assertEquals(SlideActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens settings through the drawer item, then takes the fragment that the holder shows.
     */
    private static PreferenceFragmentCompat settings(ActivityController<MainActivity> main) {
        DrawerTest.select(main.get(), R.id.nav_settings);
        return (PreferenceFragmentCompat) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }
}
