/*
 * Application-wide helpers backed by the private "appPrefs" SharedPreferences and string
 * resources. At startup the application loads libGDX native libraries. Static methods derive a
 * pregnancy day count from a stored start date, read the saved text size, and build HTML-formatted
 * rosary text. In that text the mystery set depends on the current weekday and the chosen entry
 * rotates with the week of the year.
 */
package pl.sellanix.adoptujzycie;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.badlogic.gdx.utils.GdxNativesLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AdoptujZycie extends Application {

    /**
     * Name of the preferences file. This class and AlarmReceiver read keys such as "startDate",
     * "text_size", "showNotifications" and "notifyTime" from it.
     */
    public static final String PREFS_NAME = "appPrefs";

    /**
     * Returns the whole number of days between the stored start date and today's midnight, or -1
     * when no date can be read.
     */
    public static int getCurrentPregnancyDay(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String startDateString = sp.getString("startDate", "");
        Date date = null;
        // A malformed or missing "startDate" makes parse throw ParseException. The exception is
        // swallowed, so date stays null and the method returns -1.
        try {
            date = format.parse(startDateString);
        } catch (ParseException e) {
            //ignore
        }
        if (date == null){
            return -1;
        }
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(date);
        Calendar calendarToday = Calendar.getInstance();
        // Clearing the time fields puts today at midnight, the same time of day the parsed date
        // carries, so the difference is a whole number of days.
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        // Because of Math.abs, a start date in the future also gives a positive count.
        long diff = Math.abs(calendarToday.getTimeInMillis() - calendarStart.getTimeInMillis());
        // 8.64E07 is the number of milliseconds in a day. Rounding absorbs daylight-saving shifts:
        // a 23-hour span gives 0.958 and rounds to 1. For example, a start of 01-03 with today
        // 11-03 gives 864,000,000 / 86,400,000 = 10.
        return (int) Math.round(diff / 8.64E07);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity is created, so later libGDX code finds its
        // native libraries loaded.
        GdxNativesLoader.load();
    }

    public static float getTextSize(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to 14 when no size was ever saved.
        return sp.getFloat("text_size", 14.0f);
    }

    public static String getRosaryMystery(Context context) {
        // The array is indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7
        // (Saturday). Slot 0 only pads the array so Sunday lands at index 1. The mysteries array
        // below uses the same indexing.
        String[] daysOfWeek = new String[] {context.getString(R.string.rosary_day_of_week_Mon),
                context.getString(R.string.rosary_day_of_week_Sun),
                context.getString(R.string.rosary_day_of_week_Mon),
                context.getString(R.string.rosary_day_of_week_Tue),
                context.getString(R.string.rosary_day_of_week_Wed),
                context.getString(R.string.rosary_day_of_week_Thu),
                context.getString(R.string.rosary_day_of_week_Fri),
                context.getString(R.string.rosary_day_of_week_Sat)};
        String[] mysteries = new String[] {context.getString(R.string.rosary_mysteries_joyful),
                context.getString(R.string.rosary_mysteries_glorious),
                context.getString(R.string.rosary_mysteries_joyful),
                context.getString(R.string.rosary_mysteries_sorrowful),
                context.getString(R.string.rosary_mysteries_glorious),
                context.getString(R.string.rosary_mysteries_luminous),
                context.getString(R.string.rosary_mysteries_sorrowful),
                context.getString(R.string.rosary_mysteries_joyful)};
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
        StringBuilder builder = new StringBuilder();
        if (dayOfWeek >= 0) {
            String title = context.getResources().getString(R.string.rosary_mysteries_title, daysOfWeek[dayOfWeek], mysteries[dayOfWeek]);
            builder.append(title);
        }
        String[] joyfulMysteries = context.getResources().getStringArray(R.array.mysteries_joyful);
        String[] gloriousMysteries = context.getResources().getStringArray(R.array.mysteries_glorious);
        String[] sorrowfulMysteries = context.getResources().getStringArray(R.array.mysteries_sorrowful);
        String[] luminousMysteries = context.getResources().getStringArray(R.array.mysteries_luminous);
        builder.append("<br>");
        // The cases mirror the mysteries array: Sunday and Wednesday are glorious, Monday and
        // Saturday joyful, Tuesday and Friday sorrowful, and Thursday luminous. Within a set,
        // weekOfYear modulo the array length rotates the text weekly; for example, week 23 with 5
        // entries picks index 3.
        switch (dayOfWeek) {
            case 0:
            case 2:
            case 7:
                // Newlines become HTML breaks and "strong" tags are renamed to "b", so the text
                // matches the "<br>" markup appended above.
                builder.append(joyfulMysteries[weekOfYear % joyfulMysteries.length].replaceAll("\\n", "<br>").replaceAll("strong", "b"));
                break;
            case 1:
            case 4:
                builder.append(gloriousMysteries[weekOfYear % gloriousMysteries.length].replaceAll("\\n", "<br>").replaceAll("strong", "b"));
                break;
            case 3:
            case 6:
                builder.append(sorrowfulMysteries[weekOfYear % sorrowfulMysteries.length].replaceAll("\\n", "<br>").replaceAll("strong", "b"));
                break;
            case 5:
                builder.append(luminousMysteries[weekOfYear % luminousMysteries.length].replaceAll("\\n", "<br>").replaceAll("strong", "b"));
                break;
        }
        return builder.toString();
    }

}
