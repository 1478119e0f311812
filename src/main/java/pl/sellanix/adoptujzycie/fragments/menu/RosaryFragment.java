/*
 * Builds the rosary screen from its layout. Its single text view is sized from the app's text-size
 * setting and filled with the rosary text from AdoptujZycie.getRosaryMystery, rendered as HTML.
 */
package pl.sellanix.adoptujzycie.fragments.menu;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.sellanix.adoptujzycie.AdoptujZycie;
import pl.sellanix.adoptujzycie.R;

public class RosaryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.fragment_rosary, container, false);

        TextView tv = myInflatedView.findViewById(R.id.text_view_rosary);

        // If the layout lacks the text view, the inflated view is returned unstyled and empty
        // instead of failing on a null view.
        if (tv == null) {
            return myInflatedView;
        }
        tv.setTextSize(AdoptujZycie.getTextSize(container.getContext()));

        // The text comes back as HTML markup, so Html.fromHtml turns it into styled text before
        // display.
        tv.setText(Html.fromHtml(AdoptujZycie.getRosaryMystery(inflater.getContext())));

        return myInflatedView;
    }
}
