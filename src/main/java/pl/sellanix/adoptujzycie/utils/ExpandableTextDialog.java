/*
 * Builds a dialog showing a title and an expandable text for one of three contents: the child's
 * thoughts for a given day, the daily prayer, or the rosary mystery as HTML. The constructor
 * inflates the layout and fills it, and show() then makes the window background transparent so
 * only the layout's own drawing shows.
 */
package pl.sellanix.adoptujzycie.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import pl.sellanix.adoptujzycie.AdoptujZycie;
import pl.sellanix.adoptujzycie.R;

public class ExpandableTextDialog extends AlertDialog.Builder {

    public static final int CONTENT_THOUGHTS = 1;
    public static final int CONTENT_PRAYER = 2;
    public static final int CONTENT_ROSARY = 3;

    public ExpandableTextDialog(Context context, int contentIndex, int dayOfLife) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_child_thoughts_show, null);
        TextView txtTitle = view.findViewById(R.id.child_thoughts_title);
        // The title is two units larger than the app's text size.
        txtTitle.setTextSize(AdoptujZycie.getTextSize(context) + 2);
        ExpandableTextView expandableText = view.findViewById(R.id.expand_text_view);
        // Any other index leaves the title and text as the layout defines them.
        switch (contentIndex) {
            case CONTENT_THOUGHTS:
                txtTitle.setText(R.string.prayed_today_thoughts_title);
                SharedPreferences pref = context.getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE);
                String sex = pref.getString("sex", "female");
                Resources resources = context.getResources();
                // Only "male" selects child_thoughts; any other stored value uses the female
                // array. dayOfLife indexes it directly, so it must lie within the array's length.
                String[] childDescriptions = resources.getStringArray(sex.equals("male") ? R.array.child_thoughts : R.array.child_thoughts_female);
                expandableText.setText(childDescriptions[dayOfLife]);
                break;
            case CONTENT_PRAYER:
                txtTitle.setText(R.string.daily_prayer_title);
                expandableText.setText(context.getString(R.string.daily_prayer_small));
                break;
            case CONTENT_ROSARY:
                txtTitle.setText(R.string.rosary_title);
                expandableText.setText(Html.fromHtml(AdoptujZycie.getRosaryMystery(context)));
                break;
        }
        setView(view);
        setCancelable(true);
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.show();
        // getWindow() can return null, hence the check.
        if(null != dialog.getWindow()) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }
}
