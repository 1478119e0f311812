/*
 * Checks two rules in AdoptujZycie: the pregnancy day counted from the stored start date, and the
 * rosary mystery text for today.
 */
package pl.sellanix.adoptujzycie;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.*;

public class RulesTest extends AppTestCase {

    @Test
    public void pregnancyDayCountsWholeDaysFromAStoredValidDate() {
        // With no startDate stored, or one that does not parse, the count is -1.
        assertEquals(-1, AdoptujZycie.getCurrentPregnancyDay(context));
        prefs.edit().putString("startDate", "not a date").commit();
        assertEquals(-1, AdoptujZycie.getCurrentPregnancyDay(context));
        prefs.edit().putString("startDate", daysAgo(0)).commit();
        assertEquals(0, AdoptujZycie.getCurrentPregnancyDay(context));
        prefs.edit().putString("startDate", daysAgo(279)).commit();
        // A date 279 days back counts 279 whole days, so the day of the start itself is day 0.
        assertEquals(279, AdoptujZycie.getCurrentPregnancyDay(context));
    }

    @Test
    public void rosaryMysteryFollowsTheWeekdayAndTheWeek() {
        // Sunday to Saturday, as Calendar counts them from 1
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // Indexed by DAY_OF_WEEK minus 1, so Sunday is 0 and Saturday 6.
        int[] sets = {R.array.mysteries_glorious, R.array.mysteries_joyful, R.array.mysteries_sorrowful,
                R.array.mysteries_glorious, R.array.mysteries_luminous, R.array.mysteries_sorrowful, R.array.mysteries_joyful};
        String[] titles = {"Glorious", "Joyful", "Sorrowful", "Glorious", "Luminous", "Sorrowful", "Joyful"};
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_WEEK) - 1;
        String[] set = context.getResources().getStringArray(sets[day]);
        // The item follows the week of the year modulo the set's size: week 23 with five items
        // picks index 3.
        String item = set[today.get(Calendar.WEEK_OF_YEAR) % set.length];

        String mystery = AdoptujZycie.getRosaryMystery(context);
        assertTrue(mystery, mystery.startsWith(days[day] + ": " + titles[day] + " Mysteries<br>"));
        // The text turns each newline into <br> and each strong tag into b.
        assertTrue(mystery, mystery.endsWith(item.replace("\n", "<br>").replace("strong", "b")));
        assertTrue(mystery, mystery.contains("<b>"));
    }
}
