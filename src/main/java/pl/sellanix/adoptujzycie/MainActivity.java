package pl.sellanix.adoptujzycie;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.android.material.navigation.NavigationView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.sellanix.adoptujzycie.fragments.ChildViewFragment;
import pl.sellanix.adoptujzycie.fragments.menu.AboutAppFragment;
import pl.sellanix.adoptujzycie.fragments.menu.AboutSpiritualAdoptionFragment;
import pl.sellanix.adoptujzycie.fragments.menu.DailyPrayerFragment;
import pl.sellanix.adoptujzycie.fragments.menu.GoodDeedFragment;
import pl.sellanix.adoptujzycie.fragments.menu.OathFragment;
import pl.sellanix.adoptujzycie.fragments.menu.RosaryFragment;
import pl.sellanix.adoptujzycie.fragments.menu.SettingsFragment;
import pl.sellanix.adoptujzycie.utils.LocaleHelper;

public class MainActivity extends AppCompatActivity implements AndroidFragmentApplication.Callbacks, NavigationView.OnNavigationItemSelectedListener {
    /** The key for the current navigation view item */
    private static final String NAV_ITEM_ID = "navItemId";
    /** The request code for starting the intro activity */
    private static final int REQUEST_INTRO = 291;
    /** The request code used when starting the outro activity */
    private static final int REQUEST_OUTRO = 801;

    /** Stores the previously selected item in the navigation menu */
    private MenuItem prevMenuItem = null;
    /** The currently visible fragment */
    private Fragment currentFragment;

    /** The current pregnancy day for the mother and her child */
    private int pregnancyDay;

    /** the preferences */
    private SharedPreferences prefs;
    /** the preferences listener */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /** The navigation menu navigationView */
    private NavigationView navigationView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }

    /**
     * Shows the daily prayer pop-up only if notifications are on, nothing was marked as prayed
     * today, and today's notify time has passed.
     */
    private void checkForDailyPrayer() {
        // only when the notifications are enabled
        if (prefs.getBoolean("showNotifications", true)) {
            // check whether the prayer was already done
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            // parse() with a ParsePosition returns null instead of throwing, so a missing or
            // malformed stored date is caught by the error index below.
            ParsePosition pos = new ParsePosition(0);
            Date prayedTodayDate = sdf.parse(prefs.getString("prayedTodayDate", ""), pos);
            if (pos.getErrorIndex() != -1) {
                // wrong date
                prayedTodayDate = null;
            }
            // set up today's calendar
            Calendar today = Calendar.getInstance();
            // Truncating to midnight makes after() true only for a stored day before today,
            // because the stored date parses to midnight of its day. A date already marked today
            // compares equal and blocks the pop-up.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            boolean showDialog = false;
            // if today's date is later than the date stored in the preferences, it's okay to show the pop-up
            // (or if the date was not set properly)
            if (prayedTodayDate == null || today.getTime().after(prayedTodayDate)) {
                // setup the saved notify time in this
                String timeString = prefs.getString("notifyTime", "12:00");
                // Expects "HH:mm". A value without ':' or with non-numeric parts throws here.
                String[] timeParts = timeString.split(":");
                // have the calendar set to the notify time for today
                today.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
                today.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
                // if today's notify time has already passed, show the pop-up
                if (today.before(Calendar.getInstance())) {
                    showDialog = true;
                }
            }

            if (showDialog) {
                showPrayTodayDialog();
            }
        }
    }

    /**
     * Both launches of SlideActivity use REQUEST_INTRO, so any result except RESULT_OK finishes
     * this activity as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check the start-up intro
        if (requestCode == REQUEST_INTRO) {
            if (resultCode == RESULT_OK) {
                // intro finished
                recreate();
            } else {
                // finish() app
                finish();
            }
        }
        // check the back intro (outro)
        else if (requestCode == REQUEST_OUTRO) {
            // simply finish() the app
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // unless the child's progress is already shown, go back to it
        if (!(currentFragment instanceof ChildViewFragment)) {
            // Back from any other screen returns to the child view instead of leaving the app. The
            // fragments are not on a back stack.
            currentFragment = new ChildViewFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("dayOfLife", pregnancyDay);
            currentFragment.setArguments(bundle);
            switchFragment(currentFragment);
            // mark the appropriate menu item
            if (prevMenuItem != null) {
                // mark the last one unmarked
                prevMenuItem.setChecked(false);
            }
            if (navigationView != null && navigationView.getMenu().findItem(R.id.nav_main) != null) {
                // mark the correct one
                navigationView.getMenu().findItem(R.id.nav_main).setChecked(true);
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same "appPrefs" file that SlideActivity writes the intro choices to.
        prefs = getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE);

        // pick the theme according to the text size
        setTheme(AdoptujZycie.getTextSize(this) == 14.0F ? R.style.ActivityThemeSmall : R.style.ActivityThemeLarge);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        // find the navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        int activeNavItemId = R.id.nav_main;
        if (savedInstanceState != null) {
            // restore the last nav item
            activeNavItemId = savedInstanceState.getInt(NAV_ITEM_ID);
        }
        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            if (navigationView.getMenu().findItem(activeNavItemId) != null) {
                navigationView.getMenu().findItem(activeNavItemId).setChecked(true);
            }
        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            // Attaching the listener and then calling syncState() keeps the toolbar icon in step
            // with whether the drawer is open.
            drawer.setDrawerListener(toggle);
        }
        toggle.syncState();

        // setup preferences listener
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The key can be null when the preferences are cleared, and switch on a null
                // String throws.
                if (key != null) {
                    switch (key) {
                        case "startDate":
                            pregnancyDay = AdoptujZycie.getCurrentPregnancyDay(MainActivity.this);
                            break;
                        case "showNotifications":
                        case "notifyTime":
                            // update the notifications
                            AlarmReceiver.updateNotifications(MainActivity.this);
                            break;
                    }
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // if the notifications have not been migrated yet, migrate them to the new WorkManager API
        if (!prefs.getBoolean("updatedToWorkManager", false)) {
            // reschedule the notifications
            AlarmReceiver.updateNotifications(this);
            prefs.edit().putBoolean("updatedToWorkManager", true).apply();
        }

        pregnancyDay = AdoptujZycie.getCurrentPregnancyDay(this);

        // A negative day means no valid start date yet, which leads to the intro. Day 280 or later
        // means the adoption has ended, which leads to the outro. Only days 0 to 279 show the
        // child.
        if (pregnancyDay < 0) {
            // show the intro screen
            Intent intent = new Intent(this, SlideActivity.class);
            intent.putExtra("show", SlideActivity.SHOW_INTRO);
            startActivityForResult(intent, REQUEST_INTRO);
        } else if (pregnancyDay >= SettingsFragment.PREGNANCY_FULL_DAYS) {
            // show the outro screen
            Intent intent = new Intent(this, SlideActivity.class);
            intent.putExtra("show", SlideActivity.SHOW_OUTRO);
            startActivityForResult(intent, REQUEST_INTRO);
        } else {
            // show child's story
            currentFragment = new ChildViewFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("dayOfLife", pregnancyDay);
            currentFragment.setArguments(bundle);
            switchFragment(currentFragment);
            // check if the app was started from the daily prayer notification (true), or by simply opening the app (false)
            if (getIntent().getBooleanExtra("fromAlarm", false)) {
                // remove the alarm header (so that the dialog won't show again if the user e.g. rotates the screen)
                getIntent().removeExtra("fromAlarm");
                // display the daily prayer dialog
                showPrayTodayDialog();
            } else {
                // check if the daily prayer is not done
                checkForDailyPrayer();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // aby nie bylo wyciekow pamieciowych
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        // Unregistered before super so the listener cannot fire into a destroyed activity.
        super.onDestroy();
    }

    @Override
    public void exit() {

    }

    /**
     * Each selection unchecks the previous item. The rate and share entries leave toShow null, so
     * the visible fragment stays while that item is still marked.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (prevMenuItem != null) {
            prevMenuItem.setChecked(false);
        }
        item.setChecked(true);

        int id = item.getItemId();
        Fragment toShow = null;

        if (id == R.id.nav_main) {
            Fragment fragment = new ChildViewFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("dayOfLife", pregnancyDay);
            fragment.setArguments(bundle);
            toShow = fragment;
        } else if (id == R.id.nav_daily_prayer) {
            toShow = new DailyPrayerFragment();
        } else if (id == R.id.nav_rosary) {
            toShow = new RosaryFragment();
        } else if (id == R.id.nav_oath) {
            toShow = new OathFragment();
        } else if (id == R.id.nav_good_deed) {
            toShow = new GoodDeedFragment();
        } else if (id == R.id.nav_about_spiritual_adoption) {
            toShow = new AboutSpiritualAdoptionFragment();
        } else if (id == R.id.nav_about_app) {
            toShow = new AboutAppFragment();
        } else if (id == R.id.nav_settings) {
            toShow = new SettingsFragment();
        } else if (id == R.id.nav_send) {
            // rate this app
            Uri uri = Uri.parse("market://details?id=" + this.getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // To count with Play market backstack
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName())));
            }
        } else if (id == R.id.nav_share) {
            // share this app
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareBodyText = getString(R.string.share_app_text_body);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject_text));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app_choose_share_option)));
        }
        if (toShow != null) {
            // remember the currently visible fragment
            currentFragment = toShow;
            switchFragment(toShow);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        prevMenuItem = item;
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // the user clicked the daily prayer notification
        if (intent.getBooleanExtra("fromAlarm", false)) {
            // remove the alarm header (so that the dialog won't show again if the user e.g. rotates the screen)
            intent.removeExtra("fromAlarm");
            // display the daily prayer dialog
            showPrayTodayDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(R.string.app_name);
    }

    /**
     * Dismissing the dialog by back or an outside tap counts as a cancel and closes the whole
     * activity. Only the button dismisses it without finishing.
     */
    private void showPrayTodayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // closes the activity
                finish();
            }
        });

        // inflate the dialog layout
        View layout = LayoutInflater.from(MainActivity.this).inflate(R.layout.fragment_prayed_today, navigationView, false);
        final ExpandableTextView thought = layout.findViewById(R.id.prayer_expand_text_view1);
        adjustTextSize(thought);
        final ExpandableTextView prayer = layout.findViewById(R.id.prayer_expand_text_view2);
        adjustTextSize(prayer);
        final ExpandableTextView mystery = layout.findViewById(R.id.prayer_expand_text_view3);
        adjustTextSize(mystery);

        // With no stored value the default is "female". The null check covers a null stored value.
        String sex = prefs.getString("sex", "female");
        // fallback to 'male'
        sex = sex != null ? sex : "male";
        // Any value other than "male" selects the female thoughts.
        String[] childThoughtsList = getResources().getStringArray(sex.equals("male") ? R.array.child_thoughts : R.array.child_thoughts_female);
        int currentDay = AdoptujZycie.getCurrentPregnancyDay(MainActivity.this);
        // The thought is set only for days 0 to 280. Otherwise the view keeps its layout text.
        if (currentDay >= 0 && currentDay <= SettingsFragment.PREGNANCY_FULL_DAYS) {
            thought.setText(childThoughtsList[currentDay]);
        }
        prayer.setText(getString(R.string.daily_prayer_small));
        mystery.setText(Html.fromHtml(AdoptujZycie.getRosaryMystery(MainActivity.this)));

        builder.setView(layout);
        final AlertDialog dialog = builder.show();
        // getWindow() can return null, so the gravity and background are set only when a window
        // exists.
        if (dialog.getWindow() != null) {

            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The button is looked up on the dialog after show(), once the layout has been attached to
        // the dialog.
        Button prayedButton = dialog.findViewById(R.id.prayed_today_button);
        prayedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mark it as done
                SharedPreferences.Editor editor = prefs.edit();
                // Must use the same "dd-MM-yyyy" pattern that checkForDailyPrayer parses.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                editor.putString("prayedTodayDate", sdf.format(new Date()));
                editor.putBoolean("prayedOnDayZero", true);
                // commit() writes synchronously, so the date is stored before today's alarm is
                // cancelled.
                editor.commit();
                // cancel the alarm for today
                AlarmReceiver.cancel(MainActivity.this);
                // close the dialog
                dialog.dismiss();
            }
        });
    }

    /**
     * Applies the user's text size to the inner TextView of an ExpandableTextView, looked up by
     * its expandable_text id.
     */
    private void adjustTextSize(ExpandableTextView view) {
        //  find the TextView and change the text size
        View expandableText = view.findViewById(R.id.expandable_text);
        if (expandableText != null) {
            ((TextView) expandableText).setTextSize(AdoptujZycie.getTextSize(this));
        }
    }


    /**
     * Switches the fragment displayed in the activity
     *
     * @param toShow the fragment to show
     */
    private void switchFragment(Fragment toShow) {
        // replace() is used without addToBackStack, so back navigation is handled entirely by
        // onBackPressed.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.fragment_holder, toShow);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
