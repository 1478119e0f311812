/*
 * Shows a day-by-day timeline that runs up to the day passed in the fragment arguments. It
 * combines a libGDX animation view with week and day labels, a slider and five floating buttons.
 * The slider, horizontal flings and the first setup all run the same four steps: refresh the
 * labels and slider, pick the week's sound and image, toggle the two media buttons, and pass the
 * shown day to the AnimationSelector. The buttons then act on that state: playing the chosen
 * sound, showing the chosen image, or opening an ExpandableTextDialog for the selector's current
 * day.
 */
package pl.sellanix.adoptujzycie.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Locale;

import pl.sellanix.adoptujzycie.AdoptujZycie;
import pl.sellanix.adoptujzycie.R;
import pl.sellanix.adoptujzycie.utils.AnimationSelector;
import pl.sellanix.adoptujzycie.utils.ExpandableTextDialog;
import pl.sellanix.adoptujzycie.utils.LocaleHelper;

/**
 * Extends AndroidFragmentApplication, so the fragment can host a libGDX application. It is the
 * single click listener for all five floating buttons, which onClick tells apart by view id.
 */
public class ChildViewFragment extends AndroidFragmentApplication implements View.OnClickListener {

    private GestureDetector gestureDetector;

    private TextView weekNumber;
    private TextView dayNumber;
    private SeekBar progressBar;

    private FloatingActionButton actionA, actionB;
    private MediaPlayer mPlayer;

    private Animation dayScaleAnimation;
    private Animation weekScaleAnimation;

    /**
     * The latest day the user may reach. The slider clamps to it and swipeRight stops at it. It is
     * fixed in onAttach and never moved by navigation.
     */
    private int dayOfLife;

    /**
     * Raw and drawable resource ids picked by updateChildUsgPhotoAndHeartEcho for the shown day.
     * onClick reads them later, so they always follow the last navigation step.
     */
    private int currentHeartEchoTrackId;
    private int currentUsgViewId;

    /**
     * Week shown at the last label update. The -1 start can never equal a computed week, so the
     * first week change always counts as new.
     */
    private int previousWeek = -1;

    private AnimationSelector animationSelector;

    /**
     * Reads the "dayOfLife" argument, falling back to 1 when the argument is absent. It runs
     * before onCreateView, which passes this value to the AnimationSelector.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (getArguments() != null) {
            dayOfLife = getArguments().getInt("dayOfLife", 1);

        } else {
            dayOfLife = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_child_view, container, false);

        weekNumber = rootView.findViewById(R.id.list_item_week_number);
        dayNumber = rootView.findViewById(R.id.list_item_day_number);
        progressBar = rootView.findViewById(R.id.progressBar2);

        // The selector is set up with the starting day and the screen metrics before
        // initializeForView. That call takes it as the libGDX application and returns the view
        // that renders it.
        animationSelector = new AnimationSelector(inflater.getContext());
        animationSelector.setDayOfLife(dayOfLife);
        animationSelector.setDisplayProperties(getResources().getDisplayMetrics());
        View animation = initializeForView(animationSelector);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled. updateWeekDayProgress ends with
                // progressBar.setProgress, which fires this listener again with fromUser false, so
                // this guard stops that call from recursing.
                if (fromUser) {

                    // Any value outside 0..dayOfLife is replaced by dayOfLife. It is not clamped
                    // to the nearer bound.
                    if (progress < 0 || progress > dayOfLife) {
                        progress = dayOfLife;
                    }

                    updateWeekDayProgress(progress, false);
                    updateChildUsgPhotoAndHeartEcho(progress);
                    updateFABVisibility(progress);

                    animationSelector.setDayOfLife(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // A fling counts only when it is faster than 500 px/s horizontally and covers more
                // than 100 px. Shorter or slower flings fall through to the default handling.
                if (Math.abs(velocityX) > 500 && Math.abs(e1.getX() - e2.getX()) > 100) {

                    // A fling whose end is left of its start calls swipeRight, which moves one day
                    // forward. A rightward fling moves one day back.
                    if (e1.getX() > e2.getX()) {
                        swipeRight();
                    } else {
                        swipeLeft();
                    }

                    return true;
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }


            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                // Taps on the animation are passed on with their view coordinates for the selector
                // to handle.
                animationSelector.onTap(e.getX(), e.getY());

                return true;
            }
        });

        RelativeLayout holder = rootView.findViewById(R.id.animation_holder);
        holder.addView(animation);

        animation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true for every event, ACTION_DOWN included, keeps the rest of the
                // touch sequence coming to this view. The detector needs that sequence to
                // recognise flings and taps.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // A and B are kept in fields because updateFABVisibility shows and hides them on each day
        // change. C, D and E only need their click listener.
        actionA = rootView.findViewById(R.id.action_a);
        if (actionA != null) {
            actionA.setSize(FloatingActionButton.SIZE_MINI);
            actionA.setOnClickListener(this);
        }

        actionB = rootView.findViewById(R.id.action_b);
        if (actionB != null) {
            actionB.setSize(FloatingActionButton.SIZE_MINI);
            actionB.setOnClickListener(this);
        }

        FloatingActionButton actionC = rootView.findViewById(R.id.action_c);
        if (actionC != null) {
            actionC.setSize(FloatingActionButton.SIZE_MINI);
            actionC.setOnClickListener(this);
        }

        FloatingActionButton actionD = rootView.findViewById(R.id.action_d);
        if (actionD != null) {
            actionD.setSize(FloatingActionButton.SIZE_MINI);
            actionD.setOnClickListener(this);
        }

        FloatingActionButton actionE = rootView.findViewById(R.id.action_e);
        if (actionE != null) {
            actionE.setSize(FloatingActionButton.SIZE_MINI);
            actionE.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Sets up the initial display for the argument day. animateText is false here, and that
        // matters: the scale animations are loaded only on the next lines, so the fields are still
        // null at this point.
        updateWeekDayProgress(dayOfLife, false);
        updateChildUsgPhotoAndHeartEcho(dayOfLife);
        updateFABVisibility(dayOfLife);
        animationSelector.setDayOfLife(dayOfLife);
        dayScaleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_day);
        weekScaleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_week);
    }

    @Override
    public void onClick(View v) {

        // Stays 0 for the A and B buttons, so the dialog check below does nothing for them.
        int buttonAction = 0;

        switch (v.getId()) {

            case R.id.action_a:
                Context context = v.getContext();

                String toastText = null;

                try {
                    Resources res;

                    // Builds a Resources object for the language saved in preferences, or the
                    // LocaleHelper default. The toast text then follows the app's chosen language
                    // rather than the system one.
                    Configuration conf = getResources().getConfiguration();
                    DisplayMetrics metrics = new DisplayMetrics();

                    SharedPreferences prefs = context.getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_MULTI_PROCESS);
                    String languagePreference = prefs.getString("languagePreference", LocaleHelper.getLanguage(getActivity()));
                    conf.locale = new Locale(languagePreference);

                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    res = new Resources(context.getAssets(), metrics, conf);
                    toastText = res.getString(R.string.usg_action_text_start);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (context != null && toastText != null) {

                    Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
                }

                // A new player is started only when none is playing, so repeated taps do not
                // overlap the sound. The finished one is released first.
                if (mPlayer == null || !mPlayer.isPlaying()) {
                    if (mPlayer != null) {
                        mPlayer.release();
                    }
                    // Plays whichever track the last navigation selected, not the one for the
                    // argument day.
                    mPlayer = MediaPlayer.create(getContext(), currentHeartEchoTrackId);
                    mPlayer.start();
                }

                break;

            case R.id.action_b:

                // Opens the image for the day currently shown.
                loadPhoto(currentUsgViewId);
                break;

            case R.id.action_c:
                buttonAction = ExpandableTextDialog.CONTENT_THOUGHTS;
                break;

            case R.id.action_d:
                buttonAction = ExpandableTextDialog.CONTENT_PRAYER;
                break;

            case R.id.action_e:
                buttonAction = ExpandableTextDialog.CONTENT_ROSARY;
                break;
        }

        if (buttonAction > 0) {
            // Uses the selector's current day rather than dayOfLife. The dialog content therefore
            // matches the day the user has navigated to.
            new ExpandableTextDialog(getActivity(), buttonAction, animationSelector.getCurrentDayOfLife()).show();
        }
    }

    @Override
    public void onDestroyView() {

        // Stops and releases the player along with the view, and clears the field. The next tap on
        // A then creates a new player instead of touching a released one.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        super.onDestroyView();
    }

    /**
     * Shows the given drawable in a dialog sized to the image, with a transparent window
     * background so only the rounded image is seen. Tapping outside closes it.
     */
    private void loadPhoto(int imageSourceID) {

        AlertDialog.Builder settingsDialog = new AlertDialog.Builder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_image_dialog, null);
        RoundedImageView fullImage = layout.findViewById(R.id.fullimage);

        // From API 21 the drawable is resolved with the activity theme. Older versions use the
        // theme-less overload.
        if (Build.VERSION.SDK_INT >= 21 && getActivity() != null) {
            fullImage.setImageDrawable(getResources().getDrawable(imageSourceID, getActivity().getTheme()));
        } else {
            //noinspection deprecation
            fullImage.setImageDrawable(getResources().getDrawable(imageSourceID));
        }

        settingsDialog.setView(layout);

        AlertDialog showCustomImageDialog = settingsDialog.create();

        Window window = showCustomImageDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        showCustomImageDialog.setCanceledOnTouchOutside(true);
        showCustomImageDialog.show();
    }

    /**
     * Moves one day back from the slider's position and does nothing at day 0. Every accepted step
     * runs the same four updates as a slider drag, with the label animation on.
     */
    private void swipeLeft() {

        int value = progressBar.getProgress() - 1;

        if (value >= 0) {
            updateWeekDayProgress(value, true);
            updateChildUsgPhotoAndHeartEcho(value);
            updateFABVisibility(value);
            animationSelector.setDayOfLife(value);
        }
    }

    /**
     * Moves one day forward and stops at dayOfLife, so flings cannot go past the argument day.
     */
    private void swipeRight() {

        int value = progressBar.getProgress() + 1;

        if (value <= dayOfLife) {
            updateWeekDayProgress(value, true);
            updateChildUsgPhotoAndHeartEcho(value);
            updateFABVisibility(value);
            animationSelector.setDayOfLife(value);
        }
    }

    private void updateChildUsgPhotoAndHeartEcho(int value) {
        // Days are zero-based, so week = value / 7 + 1. For example, value 0 to 6 gives week 1,
        // and value 35 gives week 6.
        int week = value / 7 + 1;

        // Each case picks the resources numbered one above the week. For example, value 35 gives
        // week 6 and selects R.raw.w7 with img_usg_view_week_07. Weeks 1 to 5 (values 0 to 34)
        // share w6.
        switch (week) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                currentHeartEchoTrackId = R.raw.w6;
                currentUsgViewId = R.drawable.img_usg_view_week_06;
                break;

            case 6:
                currentHeartEchoTrackId = R.raw.w7;
                currentUsgViewId = R.drawable.img_usg_view_week_07;
                break;

            case 7:
                currentHeartEchoTrackId = R.raw.w8;
                currentUsgViewId = R.drawable.img_usg_view_week_08;
                break;

            case 8:
                currentHeartEchoTrackId = R.raw.w9;
                currentUsgViewId = R.drawable.img_usg_view_week_09;
                break;

            case 9:
                currentHeartEchoTrackId = R.raw.w10;
                currentUsgViewId = R.drawable.img_usg_view_week_10;
                break;

            case 10:
                currentHeartEchoTrackId = R.raw.w11;
                currentUsgViewId = R.drawable.img_usg_view_week_11;
                break;

            case 11:
                currentHeartEchoTrackId = R.raw.w12;
                currentUsgViewId = R.drawable.img_usg_view_week_12;
                break;

            case 12:
                currentHeartEchoTrackId = R.raw.w13;
                currentUsgViewId = R.drawable.img_usg_view_week_13;
                break;

            case 13:
                currentHeartEchoTrackId = R.raw.w14;
                currentUsgViewId = R.drawable.img_usg_view_week_14;
                break;

            case 14:
                currentHeartEchoTrackId = R.raw.w15;
                currentUsgViewId = R.drawable.img_usg_view_week_15;
                break;

            case 15:
                currentHeartEchoTrackId = R.raw.w16;
                currentUsgViewId = R.drawable.img_usg_view_week_16;
                break;

            case 16:
                currentHeartEchoTrackId = R.raw.w17;
                currentUsgViewId = R.drawable.img_usg_view_week_17;
                break;

            case 17:
                currentHeartEchoTrackId = R.raw.w18;
                currentUsgViewId = R.drawable.img_usg_view_week_18;
                break;

            case 18:
                currentHeartEchoTrackId = R.raw.w19;
                currentUsgViewId = R.drawable.img_usg_view_week_19;
                break;

            case 19:
                currentHeartEchoTrackId = R.raw.w20;
                currentUsgViewId = R.drawable.img_usg_view_week_20;
                break;

            case 20:
                currentHeartEchoTrackId = R.raw.w21;
                currentUsgViewId = R.drawable.img_usg_view_week_21;
                break;

            case 21:
                currentHeartEchoTrackId = R.raw.w22;
                currentUsgViewId = R.drawable.img_usg_view_week_22;
                break;

            case 22:
                currentHeartEchoTrackId = R.raw.w23;
                currentUsgViewId = R.drawable.img_usg_view_week_23;
                break;

            case 23:
                currentHeartEchoTrackId = R.raw.w24;
                currentUsgViewId = R.drawable.img_usg_view_week_24;
                break;

            case 24:
                currentHeartEchoTrackId = R.raw.w25;
                currentUsgViewId = R.drawable.img_usg_view_week_25;
                break;

            case 25:
                currentHeartEchoTrackId = R.raw.w26;
                currentUsgViewId = R.drawable.img_usg_view_week_26;
                break;

            case 26:
                currentHeartEchoTrackId = R.raw.w27;
                currentUsgViewId = R.drawable.img_usg_view_week_27;
                break;

            case 27:
                currentHeartEchoTrackId = R.raw.w28;
                currentUsgViewId = R.drawable.img_usg_view_week_28;
                break;

            case 28:
                currentHeartEchoTrackId = R.raw.w29;
                currentUsgViewId = R.drawable.img_usg_view_week_29;
                break;

            case 29:
                currentHeartEchoTrackId = R.raw.w30;
                currentUsgViewId = R.drawable.img_usg_view_week_30;
                break;

            case 30:
                currentHeartEchoTrackId = R.raw.w31;
                currentUsgViewId = R.drawable.img_usg_view_week_31;
                break;

            case 31:
                currentHeartEchoTrackId = R.raw.w32;
                currentUsgViewId = R.drawable.img_usg_view_week_32;
                break;

            case 32:
                currentHeartEchoTrackId = R.raw.w33;
                currentUsgViewId = R.drawable.img_usg_view_week_33;
                break;

            case 33:
                currentHeartEchoTrackId = R.raw.w34;
                currentUsgViewId = R.drawable.img_usg_view_week_34;
                break;

            case 34:
                currentHeartEchoTrackId = R.raw.w35;
                currentUsgViewId = R.drawable.img_usg_view_week_35;
                break;

            case 35:
                currentHeartEchoTrackId = R.raw.w36;
                currentUsgViewId = R.drawable.img_usg_view_week_36;
                break;

            // From week 36 on, the image stays img_usg_view_week_36 while the track keeps
            // advancing.
            case 36:
                currentHeartEchoTrackId = R.raw.w37;
                currentUsgViewId = R.drawable.img_usg_view_week_36;
                break;

            case 37:
                currentHeartEchoTrackId = R.raw.w38;
                currentUsgViewId = R.drawable.img_usg_view_week_36;
                break;
            case 38:
                currentHeartEchoTrackId = R.raw.w39;
                currentUsgViewId = R.drawable.img_usg_view_week_36;
                break;

            // Weeks 39 to 41 (values 266 to 286) all use w40. Week 42 and beyond, for example
            // value 287, hits the default and goes back to w6.
            case 39:
            case 40:
            case 41:
                currentHeartEchoTrackId = R.raw.w40;
                currentUsgViewId = R.drawable.img_usg_view_week_36;
                break;

            default:
                currentHeartEchoTrackId = R.raw.w6;
                currentUsgViewId = R.drawable.img_usg_view_week_06;
        }
    }

    /**
     * Both media buttons are first made visible, then hidden again by range. Days 0 to 34 (weeks 1
     * to 5) hide A and B. Days above 251 (week 37 on, since 252 / 7 + 1 = 37) hide only B.
     */
    private void updateFABVisibility(int day) {
        actionA.setVisibility(View.VISIBLE);
        actionB.setVisibility(View.VISIBLE);

        if (day < 35) {
            actionA.setVisibility(View.GONE);
            actionB.setVisibility(View.GONE);
        }

        if (day > 251) {
            actionB.setVisibility(View.GONE);
        }
    }

    private void updateWeekDayProgress(int value, boolean animateText) {

        int week = value / 7 + 1;

        if (weekNumber != null) {
            String weekNumberValue = Integer.toString(week);
            // The label becomes the localized word, a line break, then the week number. The span
            // scales only the trailing digits to three times their size. For example, week 12
            // spans the last 2 characters.
            SpannableString weekText = new SpannableString(getString(R.string.main_fragment_text_week) + "\n" + weekNumberValue);
            weekText.setSpan(new RelativeSizeSpan(3f), weekText.length() - weekNumberValue.length(), weekText.length(), 0);
            weekNumber.setText(weekText);

            // The week label animates only when a swipe crosses into a new week. The day label
            // animates on every swipe.
            if (animateText && previousWeek != week) {
                weekNumber.startAnimation(weekScaleAnimation);
            }

            previousWeek = week;
        }

        if (dayNumber != null) {
            // The display is one-based: value 0 shows day 1.
            dayNumber.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.main_fragment_text_day), value + 1));
            if (animateText) {
                dayNumber.startAnimation(dayScaleAnimation);
            }
        }

        // Keeps the slider in step when the change came from a swipe or from setup. Because this
        // is a programmatic change, the listener sees fromUser false and ignores it.
        progressBar.setProgress(value);
    }
}
