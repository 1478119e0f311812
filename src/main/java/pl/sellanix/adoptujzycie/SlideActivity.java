package pl.sellanix.adoptujzycie;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import pl.sellanix.adoptujzycie.fragments.OutroFragment;
import pl.sellanix.adoptujzycie.fragments.intro.IntroStartDateFragment;
import pl.sellanix.adoptujzycie.fragments.intro.IntroStartGoodDeedFragment;
import pl.sellanix.adoptujzycie.fragments.intro.IntroStartLanguageFragment;
import pl.sellanix.adoptujzycie.fragments.intro.IntroStartNotificationTimeFragment;
import pl.sellanix.adoptujzycie.fragments.intro.IntroStartOathTextFragment;
import pl.sellanix.adoptujzycie.fragments.intro.IntroStartSimpleUsageSwipeFromBottomFragment;
import pl.sellanix.adoptujzycie.utils.LocaleHelper;

/**
 * Runs either the first-start intro sequence or the end-of-adoption outro, as chosen by the "show"
 * extra.
 */
public class SlideActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /** Intent extra key for the selected language */
    private static final String KEY_LANGUAGE = "language";
    public static final int SHOW_INTRO = 1;
    public static final int SHOW_OUTRO = 2;
    private static final int PREGNANCY_FULL_DAYS = 280;

    /**
     * This is used for storing the last end screen used, so that user does not get the same screen twice in a row
     */
    private int lastEndScreenNumber;
    private Fragment currentFragment;
    private FloatingActionButton fabNext;

    private String language;
    private String startDateString;
    private String notificationTimeString;
    private boolean showNotifications;
    private String sex;

    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED makes MainActivity finish as well.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The FAB steps through the screens in order: date, oath, notify time, good deed, usage,
        // then save and finish.
        int viewId = v.getId();
        if (viewId == R.id.fab_next) {
            if (currentFragment instanceof IntroStartDateFragment) {
                // start date fragment
                switchToFragment(new IntroStartOathTextFragment());
            }
            else if (currentFragment instanceof IntroStartOathTextFragment) {
                // spiritual adoption oath fragment (introduction)
                switchToFragment(new IntroStartNotificationTimeFragment());
            }
            else if (currentFragment instanceof IntroStartNotificationTimeFragment) {
                // notify time fragment
                switchToFragment(new IntroStartGoodDeedFragment());
            }
            else if (currentFragment instanceof IntroStartGoodDeedFragment) {
                // simple usage fragment
                switchToFragment(new IntroStartSimpleUsageSwipeFromBottomFragment());
                // after this, change the image to a checkmark
                ((FloatingActionButton) v).setImageResource(R.drawable.ic_check_white_24dp);
            }
            else if (currentFragment instanceof IntroStartSimpleUsageSwipeFromBottomFragment) {
                // save the changes and finish this activity
                savePreferences();
                setResult(RESULT_OK);
                finish();
            }
            else if (currentFragment instanceof OutroFragment) {
                // the FAB closes this activity
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE);

        // pick the theme according to the text size
        setTheme(AdoptujZycie.getTextSize(this) == 14.0F ? R.style.ActivityThemeSmall : R.style.ActivityThemeLarge);

        setContentView(R.layout.activity_intro);

        fabNext = findViewById(R.id.fab_next);
        fabNext.setOnClickListener(this);

        // Defaults used until the user picks otherwise. The sex is chosen at random with even
        // odds, 50 of the 100 values.
        language = "en";
        startDateString = "";
        notificationTimeString = "12:00";
        showNotifications = true;
        sex = new Random().nextInt(100) % 2 == 0 ? "female" : "male";

        int startingScreen = getIntent().getIntExtra("show", SHOW_INTRO);
        if (startingScreen == SHOW_INTRO) {
            List<Integer> randomNumbersList = new ArrayList<>();
            randomNumbersList.add(0);
            randomNumbersList.add(1);
            randomNumbersList.add(2);

            // prevent the user from getting the same end screen twice in a row
            if (prefs.contains("lastEndScreenNumber")) {
                int lastScreenNumber = prefs.getInt("lastEndScreenNumber", 0);
                if (lastScreenNumber >= 0 && lastScreenNumber < randomNumbersList.size()) {
                    randomNumbersList.remove(lastScreenNumber);
                }
            }
            // Stored only when savePreferences runs at the end of the intro.
            lastEndScreenNumber = randomNumbersList.get(new Random().nextInt(randomNumbersList.size()));

            // The language extra is present only after onLanguageSelect recreated this activity,
            // so the language screen is skipped.
            if (getIntent() != null && getIntent().hasExtra(KEY_LANGUAGE)) {
                language = getIntent().getStringExtra(KEY_LANGUAGE);
                // we jump into the date selection activity
                switchToFragment(new IntroStartDateFragment());
            }
            else {
                // start from the language selection
                switchToFragment(new IntroStartLanguageFragment());
            }
        }
        else if (startingScreen == SHOW_OUTRO) {
            // no randomness here - show the last end screen that was randomly chosen before
            lastEndScreenNumber = prefs.getInt("lastEndScreenNumber", 0);
            // keep the stored choices when onDestroy saves; only the start date stays empty, so
            // that the next start begins a new adoption
            language = prefs.getString("languagePreference", language);
            notificationTimeString = prefs.getString("notifyTime", notificationTimeString);
            sex = prefs.getString("sex", sex);

            // start the ending sequence
            switchToFragment(new OutroFragment());
        }
        // no valid value was provided
        else {

            // No result is set here, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    public void onContinueAdoptionIntroScreenClick(View view) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // Opens on today's date. Making it not cancelable forces the user to choose a date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setCancelable(false);
        datePickerDialog.setTitle(null);
        datePickerDialog.setMessage(getString(R.string.intro_screen_start_date_select));
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // format date and store it
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        // save this date to the calendar
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);


        // check if the date is within correct bounds [at most 280 days ago and not in the future]
        long validDateFromDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(PREGNANCY_FULL_DAYS);
        Calendar validFromDate = Calendar.getInstance();
        validFromDate.setTimeInMillis(validDateFromDate);
        validFromDate.set(Calendar.HOUR_OF_DAY, 0);
        validFromDate.set(Calendar.MINUTE, 0);
        validFromDate.set(Calendar.SECOND, 0);
        validFromDate.set(Calendar.MILLISECOND, 0);

        Calendar today = Calendar.getInstance();

        // Both checks are strict. With validFromDate at midnight 280 days ago, that exact day is
        // rejected, so the earliest accepted day is 279 days ago. Today's midnight is before now
        // and is accepted, while any future day is rejected.
        boolean validDate = selectedDate.after(validFromDate) && selectedDate.before(today);
        if (!validDate) {
            // set the current date
            startDateString = sdf.format(System.currentTimeMillis());
            // give the user a toast
            String message = getString(R.string.preferences_start_date_wrong_range);
            message += startDateString;
            Toast toast = Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            // store the actual date as correctly formatted string
            startDateString = sdf.format(selectedDate.getTime());
        }

        // start appropriate next activity
        switchToFragment(new IntroStartNotificationTimeFragment());
    }

    @Override
    protected void onDestroy() {
        // Leaving the outro turns off the notifications and saves that choice, with an empty
        // start date.
        if (currentFragment instanceof OutroFragment) {
            // the adoption has ended, turn off the notifications
            showNotifications = false;
            savePreferences();
        }
        super.onDestroy();
    }

    /**
     * An id not listed here keeps the previous language.
     */
    public void onLanguageSelect(View v) {
        switch (v.getId()) {
            case R.id.text_cs:
                language = "cs";
                break;
            case R.id.text_de:
                language = "de";
                break;
            case R.id.text_en:
                language = "en";
                break;
            case R.id.text_es:
                language = "es";
                break;
            case R.id.text_fr:
                language = "fr";
                break;
            case R.id.text_hr:
                language = "hr";
                break;
            case R.id.text_it:
                language = "it";
                break;
            case R.id.text_lt:
                language = "lt";
                break;
            case R.id.text_nb:
                language = "nb";
                break;
            case R.id.text_pl:
                language = "pl";
                break;
            case R.id.text_pt:
                language = "pt";
                break;
            case R.id.text_sk:
                language = "sk";
                break;
            case R.id.text_uk:
                language = "uk";
                break;
        }
        // The extra set below survives recreate(), so onCreate continues at the date screen.
        // attachBaseContext then picks up the locale.
        LocaleHelper.setLocale(this, language);
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        // store the new language in the intent, and then recreate the activity
        intent.putExtra(KEY_LANGUAGE, language);
        setIntent(intent);
        recreate();
    }

    public void onNotificationTimeSetupClick(View view) {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        // The true argument selects the 24-hour format, which matches the "HH:mm" format stored
        // later.
        TimePickerDialog reminderPicker = new TimePickerDialog(this, this, hour, minutes, true);
        reminderPicker.setTitle(R.string.preferences_time_summary);
        reminderPicker.show();
    }

    public void onStartAdoptionIntroScreenClick(View view) {
        // format date and store it
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        startDateString = sdf.format(System.currentTimeMillis());
        switchToFragment(new IntroStartOathTextFragment());
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the hour and minute reach the "HH:mm" string, so the date fields do not affect the
        // result.
        Date dateToStore = new Date(2016, 1, 1, hourOfDay, minute, 0);
        notificationTimeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(dateToStore);
        // no need to save the preferences yet, only do that later
        switchToFragment(new IntroStartGoodDeedFragment());
    }

    /**
     * Saves the chosen settings to the preferences and updates the notifications
     */
    private void savePreferences() {
        // save eventual changes made to the settings
        prefs.edit()
                .putString("languagePreference", language)
                .putString("startDate", startDateString)
                .putString("notifyTime", notificationTimeString)
                .putBoolean("showNotifications", showNotifications)
                .putInt("lastEndScreenNumber", lastEndScreenNumber)
                .putString("sex", sex)
                .apply();
        // update all the alarms
        AlarmReceiver.updateNotifications(this);
    }

    private void switchToFragment(Fragment fragment) {
        // hide the fab on the language and start date screens
        boolean activeNext = fragment instanceof IntroStartLanguageFragment || fragment instanceof IntroStartDateFragment;
        fabNext.setVisibility(activeNext ? View.GONE : View.VISIBLE);

        // Set before the commit so that onClick already sees the new screen.
        currentFragment = fragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        ft.replace(R.id.fragment_holder, fragment);
        ft.commit();
    }
}
