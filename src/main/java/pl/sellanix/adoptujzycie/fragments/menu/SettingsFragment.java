/*
 * Runs the settings screen: it loads the preference tree from R.xml.preferences and wires each
 * entry to the app's own shared-preferences file, AdoptujZycie.PREFS_NAME. Text size and language
 * are written there and then force the activity to recreate, so the new values take effect when
 * the activity rebuilds. Start date and notification time open platform pickers, and this fragment
 * is their callback. The callbacks validate and format the picked value, store it and copy it into
 * the entry's summary. One reset entry, after confirmation, clears the whole file except the
 * current text size.
 */
package pl.sellanix.adoptujzycie.fragments.menu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.sellanix.adoptujzycie.AdoptujZycie;
import pl.sellanix.adoptujzycie.R;
import pl.sellanix.adoptujzycie.utils.LocaleHelper;

public class SettingsFragment extends PreferenceFragmentCompat implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Length of the allowed window for the start date: 28 × 10 = 280 days before now.
     */
    public static final int PREGNANCY_FULL_DAYS = 28 * 10;
    /**
     * One editor shared by every listener and picker callback; each write is followed by apply or
     * commit on it.
     */
    private SharedPreferences.Editor editor;
    /**
     * Kept as fields so the picker callbacks can refresh these entries' summaries after storing a
     * new value.
     */
    private Preference btnDateFilter;
    private Preference btnTimeFilter;
    private ListPreference languagePreference;
    private ListPreference textSizePreference;
    private SharedPreferences appSharedPreferences;

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // super.onCreate has already run onCreatePreferences, so the preference tree exists and
        // findPreference can locate the entries below.
        appSharedPreferences = getContext().getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        editor = appSharedPreferences.edit();

        textSizePreference = findPreference("text_size");

        // The stored float becomes the ListPreference value as text, for example 14f gives "14.0",
        // so the list's entry values must use that same form to match.
        String currentSizeValue = String.valueOf(appSharedPreferences.getFloat("text_size", 14f));
        textSizePreference.setValue(currentSizeValue);
        setTextSizeSummaryText(currentSizeValue);

        // Returning false stops the preference from keeping newValue itself. The float is written
        // to the app file instead, and the recreated activity reads it back through the code
        // above.
        textSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                float newValueFloat = Float.parseFloat(newValue.toString());
                editor.putFloat("text_size", newValueFloat);
                editor.apply();

                final Activity activity = getActivity();
                if (activity != null) {
                    activity.recreate();
                }

                return false;
            }
        });

        btnDateFilter = findPreference("btnDateFilter");
        // The summary shows the stored date string as saved, in dd-MM-yyyy form.
        btnDateFilter.setSummary(appSharedPreferences.getString("startDate", ""));
        btnDateFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {

                // The chosen date arrives later in onDateSet, because this fragment is the
                // dialog's listener.
                showDateDialog();
                return false;
            }
        });

        btnTimeFilter = findPreference("btnTimeFilter");
        btnTimeFilter.setSummary(appSharedPreferences.getString("notifyTime", ""));
        btnTimeFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {

                showTimeDialog();
                return false;
            }
        });

        Preference switchPreference = findPreference("showNotifications");

        // This listener runs before the switch toggles, so the inverse of the current checked
        // state is the new value. Returning true then lets the switch flip.
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SwitchPreferenceCompat pref = (SwitchPreferenceCompat) preference;

                boolean bIsChecked = pref.isChecked();
                editor.putBoolean("showNotifications", !bIsChecked);
                editor.apply();
                return true;
            }
        });


        Preference btnNewBeginning = findPreference("btnNewBeginning");

        btnNewBeginning.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                resetApplication();

                return false;
            }
        });

        languagePreference = findPreference("languagePreference");
        // The language falls back first to what LocaleHelper.getLanguage returns, then to the
        // device locale when that is null or empty.
        String current_language = appSharedPreferences.getString("languagePreference", LocaleHelper.getLanguage(getActivity()));

        if (current_language == null || current_language.isEmpty()) {
            current_language = Locale.getDefault().getLanguage();
        }

        languagePreference.setDefaultValue(current_language);
        setLanguageSettingSummaryText(current_language);

        // The locale is reapplied on every creation of this fragment, not only when the user
        // changes it.
        LocaleHelper.setLocale(getActivity(), current_language);
        languagePreference.setValue(current_language);

        // The new language is stored, shown in the summary, and then applied, which recreates the
        // activity.
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                editor.putString("languagePreference", (String) newValue);
                editor.apply();
                languagePreference.setDefaultValue(newValue);
                setLanguageSettingSummaryText(newValue.toString());

                setApplicationLocale((String) newValue);
                return true;
            }
        });

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * The preference list is drawn on a transparent background, and its context gets a small or
     * large preference theme. That choice uses the same exact 14f test as the other screens.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
            float current_size = appSharedPreferences.getFloat("text_size", 14f);
            if (current_size == 14.0f) {
                view.getContext().setTheme(R.style.my_preference_small);
            } else {
                view.getContext().setTheme(R.style.my_preference_large);
            }
        }

        return view;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // the start date must lie within the last 280 days
        long minAgeDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(PREGNANCY_FULL_DAYS);

        Calendar minAgeCalendar = Calendar.getInstance();
        minAgeCalendar.setTimeInMillis(minAgeDate);

        Calendar maxAgeCalendar = Calendar.getInstance();

        boolean set = calendar.after(minAgeCalendar) && calendar
                .before(maxAgeCalendar);

        // An out-of-range pick, for example 300 days back, is replaced by today's date. A toast
        // then appends the date that was actually stored.
        if (!set) {
            String fixedDate = dateFormat.format(new Date().getTime());
            editor.putString("startDate", fixedDate);
            editor.apply();
            btnDateFilter.setSummary(appSharedPreferences.getString("startDate", ""));

            String msg = getString(R.string.preferences_start_date_wrong_range);
            msg += appSharedPreferences.getString("startDate", "");
            Toast.makeText(view.getContext().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } else {
            String formattedDate = dateFormat.format(calendar.getTime());
            editor.putString("startDate", formattedDate);
            editor.apply();
            btnDateFilter.setSummary(appSharedPreferences.getString("startDate", ""));
        }
    }


    /**
     * Only hour and minute reach the output because the format is HH:mm, so the fixed date fields
     * have no effect on the stored string. For example, 7 and 5 are stored as "07:05".
     */
    @Override
    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
        Date hour = new Date(2016, 1, 1, selectedHour, selectedMinute, 0);
        String hour_format = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(hour);

        editor.putString("notifyTime", hour_format);
        // commit writes synchronously, before the summary below reads the value back.
        editor.commit();

        btnTimeFilter.setSummary(appSharedPreferences.getString("notifyTime", ""));
    }


    /**
     * Recreating the activity makes the new locale take effect in its UI, this fragment included.
     */
    private void setApplicationLocale(String newLocaleValue) {
        LocaleHelper.setLocale(getActivity(), newLocaleValue);
        getActivity().recreate();
    }

    /**
     * The summary label comes from R.array.text_size_key at the position the value has in the
     * list's entry values, so both arrays must be in the same order. An unknown value falls back
     * to the first label.
     */
    private void setTextSizeSummaryText(String currentSize) {

        int index = textSizePreference.findIndexOfValue(currentSize);
        index = (index < 0) ? 0 : index;

        String[] size = getResources().getStringArray(R.array.text_size_key);
        textSizePreference.setSummary(size[index]);
    }

    /**
     * Same lookup as the text-size summary, against R.array.Language. An unlisted language code
     * shows the first label.
     */
    private void setLanguageSettingSummaryText(String current_lang) {

        int index = languagePreference.findIndexOfValue(current_lang);
        index = (index < 0) ? 0 : index;

        String[] lang = getResources().getStringArray(R.array.Language);
        languagePreference.setSummary(lang[index]);
    }

    /**
     * The wipe happens only after a confirmation dialog; the negative button passes no listener,
     * so it just dismisses.
     */
    private void resetApplication() {

        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.preferences_newBeginning_alert_title))
                .setMessage(getResources().getString(R.string.preferences_newBeginning_alert_text))
                .setPositiveButton(getResources().getString(R.string.preferences_newBeginning_alert_tak), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The current text size is read before clear so that it can be written
                        // back. This makes it the only setting that survives the reset.
                        String currentTextValue = textSizePreference.getValue();

                        editor.clear();
                        editor.putFloat("text_size", Float.parseFloat(currentTextValue));
                        // commit writes synchronously, so the recreated activity already sees the
                        // cleared file.
                        editor.commit();
                        getActivity().recreate();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.preferences_newBeginning_alert_nie), null)
                .show();
    }


    /**
     * The picker opens on the stored start date when one parses as dd-MM-yyyy. Without one, or
     * when parsing fails, it opens on today.
     */
    private void showDateDialog() {
        int year;
        int month;
        int day;

        Calendar calendar = Calendar.getInstance();

        if (appSharedPreferences.contains("startDate")) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            try {
                calendar.setTime(format.parse(appSharedPreferences.getString("startDate", "")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        datePickerDialog.setMessage(getString(R.string.intro_screen_start_date_select));

        datePickerDialog.show();
    }

    /**
     * The picker always starts at the current time, not the stored notification time, and uses a
     * 24-hour clock. The chosen time arrives in onTimeSet.
     */
    private void showTimeDialog() {

        Calendar calendar = Calendar.getInstance();

        int hoursToday = calendar.get(Calendar.HOUR_OF_DAY);
        int minutesNow = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, hoursToday, minutesNow, true);
        timePickerDialog.setTitle(R.string.preferences_time_summary);
        timePickerDialog.show();
    }

}
