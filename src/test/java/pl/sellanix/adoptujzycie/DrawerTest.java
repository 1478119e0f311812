/*
 * Walks MainActivity's navigation drawer. Each menu entry is checked against the screen it opens,
 * the text and text size shown there, and the back press that brings the child view back. The rate
 * and share entries are checked through the intents they start. The select helper triggers a menu
 * item the way a tap would, and the main looper then runs the fragment transaction before anything
 * is asserted.
 */
package pl.sellanix.adoptujzycie;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import pl.sellanix.adoptujzycie.fragments.ChildViewFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestCase {

    @Test
    public void eachEntryOpensItsScreenInTheTextSizeAndBackReturnsToTheChild() {
        adoptionOfDay(20);
        // A stored size of 18 lets every screen's text size be checked against a known value.
        prefs.edit().putFloat("text_size", 18f).commit();
        MainActivity main = launchMain().get();
        // The rosary screen shows HTML, so the expected text is that HTML converted to plain text
        // in the same way.
        String mystery = Html.fromHtml(AdoptujZycie.getRosaryMystery(context)).toString();
        // Each row holds the menu item, the text view the screen fills, and the text expected in
        // it.
        Object[][] screens = {
                {R.id.nav_daily_prayer, R.id.text_view_daily_prayer, context.getString(R.string.daily_prayer_small)},
                {R.id.nav_rosary, R.id.text_view_rosary, mystery},
                {R.id.nav_oath, R.id.text_view_oath, context.getString(R.string.oath_text)},
                {R.id.nav_good_deed, R.id.text_view_good_deed, context.getString(R.string.good_deed_text)},
                {R.id.nav_about_spiritual_adoption, R.id.text_view_about_spiritual_adoption, context.getString(R.string.about_spiritual_adoption_text)},
                {R.id.nav_about_app, R.id.text_view_about_app_text, context.getString(R.string.about_app_text)}};
        for (Object[] screen : screens) {
            select(main, (Integer) screen[0]);
            TextView text = main.findViewById((Integer) screen[1]);
            assertEquals(screen[2], text.getText().toString());
            // 18 sp becomes 18 × scaledDensity pixels, compared with a tolerance of 0.01.
            assertEquals(18f * main.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertTrue(shown(main) instanceof ChildViewFragment);
            // After going back, the drawer must mark the main entry checked again, not the screen
            // just left.
            assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_main).isChecked());
        }
        select(main, R.id.nav_about_app);
        assertEquals("Version 4.2.7\n\n", ((TextView) main.findViewById(R.id.text_view_about_app_info)).getText().toString());
        select(main, R.id.nav_settings);
        assertNotNull(shown(main).getView());
        // The first back press leaves settings for the child, and only a back press on the child
        // finishes the activity.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateOpensTheMarketOrTheWebAndShareOffersTheText() {
        adoptionOfDay(20);
        MainActivity main = launchMain().get();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=pl.sellanix.adoptujzycie"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser activity is registered for the web link so that the fallback has something to
        // start.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));

        select(main, R.id.nav_send);
        // While activities are not checked, the first attempt with the market link is simply
        // recorded.
        assertEquals("market://details?id=pl.sellanix.adoptujzycie", shadowOf(main).getNextStartedActivity().getDataString());

        // no market app: the web page
        shadowOf((Application) context).checkActivities(true);
        select(main, R.id.nav_send);
        assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());

        // Checking is turned off again so the share chooser is recorded without needing a
        // resolver.
        shadowOf((Application) context).checkActivities(false);
        select(main, R.id.nav_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.share_app_text_body), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());
    }

    /** A tap on the drawer's entry. */
    static void select(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The fragment in fragment_holder is the screen the drawer shows at that moment.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }
}
