/*
 * Checks the day view of MainActivity: the day and week labels, swipes and seek-bar moves between
 * days, and the heartbeat, picture and thought buttons. The static seek, swipe and touch helpers
 * feed input straight to the seek bar's listener and to the animation view, and AnimationTest
 * reuses them. Media playback is faked through ShadowMediaPlayer, and the data sources it is
 * handed are recorded so the played track can be checked.
 */
package pl.sellanix.adoptujzycie;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.makeramen.roundedimageview.RoundedImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChildViewTest extends AppTestCase {

    @Test
    public void showsTheDayAndMovesBetweenDays() {
        // Counting starts at 1: 50 days after the start is Day 51, in week 50/7 + 1 = 8.
        adoptionOfDay(50);
        MainActivity main = launchMain().get();
        assertEquals("Week\n8", text(main, R.id.list_item_week_number));
        assertEquals("Day 51", text(main, R.id.list_item_day_number));

        // not past today, then one day back
        swipe(main, 300, 100);
        // Right-to-left would go forward, but index 50 is today, so the day stays.
        assertEquals("Day 51", text(main, R.id.list_item_day_number));
        swipe(main, 100, 300);
        assertEquals("Day 50", text(main, R.id.list_item_day_number));

        // Index 6 gives Day 7 and week 6/7 + 1 = 1.
        seek(main, 6);
        assertEquals("Week\n1", text(main, R.id.list_item_week_number));
        assertEquals("Day 7", text(main, R.id.list_item_day_number));
        // The listener is called with 200 directly, so the app itself must clamp to today, Day 51.
        seek(main, 200);
        assertEquals("Day 51", text(main, R.id.list_item_day_number));
        seek(main, 0);
        // At index 0 a backward swipe has no earlier day to go to and stays at Day 1.
        swipe(main, 100, 300);
        assertEquals("Day 1", text(main, R.id.list_item_day_number));
    }

    @Test
    public void buttonsPlayTheHeartbeatShowThePictureAndTheThoughtOfTheShownDay() throws Exception {
        adoptionOfDay(50);
        prefs.edit().putString("sex", "male").commit();
        List<DataSource> played = new ArrayList<>();
        // Each player is told that its source lasts 300 ms, and the source is recorded so the
        // track chosen can be asserted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        MainActivity main = launchMain().get();

        main.findViewById(R.id.action_a).performClick();
        // Index 50 plays w9: the table below fits index/7 + 2, here 7 + 2 = 9.
        assertEquals(DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.w9)), played.get(0));
        // once the sound is over, a second tap plays it again on a new player and frees the first
        MediaPlayer first = field(main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder), "mPlayer");
        // One second is longer than the 300 ms track, so the first player has completed before the
        // second tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.action_a).performClick();
        assertEquals(2, played.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        main.findViewById(R.id.action_b).performClick();
        RoundedImageView picture = shownDialog().findViewById(R.id.fullimage);
        assertNotNull(picture.getDrawable());

        // A backward swipe moves to index 49, and the thought names Day 50.
        swipe(main, 100, 300);
        main.findViewById(R.id.action_c).performClick();
        assertEquals("Day 50: I am your boy.", thought());

        // The sex is read again on every tap, so changing it while the activity runs alters the
        // next thought.
        prefs.edit().putString("sex", "female").commit();
        main.findViewById(R.id.action_c).performClick();
        assertEquals("Day 50: I am your girl.", thought());
    }

    @Test
    public void weekSoundAndPictureFollowTheDayAndTheButtonsTheirBounds() throws Exception {
        adoptionOfDay(279);
        MainActivity main = launchMain().get();
        Fragment child = main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // The rows mark the bounds: the heartbeat button appears from index 35, and both tracks
        // follow index/7 + 2 (34 → w6, 251 → w37) up to w40 at 279. The picture stops at week 36
        // and is hidden from index 252.
        int[][] expected = {
                // day, heartbeat, picture, heartbeat shown, picture shown
                {34, R.raw.w6, R.drawable.img_usg_view_week_06, View.GONE, View.GONE},
                {35, R.raw.w7, R.drawable.img_usg_view_week_07, View.VISIBLE, View.VISIBLE},
                {251, R.raw.w37, R.drawable.img_usg_view_week_36, View.VISIBLE, View.VISIBLE},
                {252, R.raw.w38, R.drawable.img_usg_view_week_36, View.VISIBLE, View.GONE},
                {279, R.raw.w40, R.drawable.img_usg_view_week_36, View.VISIBLE, View.GONE}};
        for (int[] day : expected) {
            seek(main, day[0]);
            assertEquals("day " + day[0], day[1], (int) field(child, "currentHeartEchoTrackId"));
            assertEquals("day " + day[0], day[2], (int) field(child, "currentUsgViewId"));
            assertEquals("day " + day[0], day[3], main.findViewById(R.id.action_a).getVisibility());
            assertEquals("day " + day[0], day[4], main.findViewById(R.id.action_b).getVisibility());
        }
    }

    /**
     * Dismisses the dialog after reading it, so a later shownDialog call does not find it still
     * showing.
     */
    private static String thought() {
        Dialog dialog = shownDialog();
        String text = ((TextView) dialog.findViewById(R.id.expandable_text)).getText().toString();
        dialog.dismiss();
        return text;
    }

    /** A person drags the seek bar to the given day. */
    static void seek(MainActivity main, int day) {
        SeekBar seekBar = main.findViewById(R.id.progressBar2);
        // The listener is called as if the user dragged, with fromUser set to true, and the bar's
        // own progress is not changed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, day, true);
    }

    /** A quick horizontal swipe over the child, from one x to another. */
    static void swipe(MainActivity main, float fromX, float toX) {
        // Goes through touch at a fixed y of 200, so a swipe is a touch whose x values differ.
        touch(main, fromX, toX, 200);
    }

    /** A finger on the child's view at y, moving from one x to another within 40 ms: a tap where they match. */
    static void touch(MainActivity main, float fromX, float toX, float y) {
        // The first child of animation_holder is the view that the libGDX fragment draws into, and
        // it receives the events.
        View animation = ((ViewGroup) main.findViewById(R.id.animation_holder)).getChildAt(0);
        long start = SystemClock.uptimeMillis();
        animation.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
        animation.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        animation.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, y, 0));
        // Running the main looper carries out work the gesture posted, such as a day change,
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
