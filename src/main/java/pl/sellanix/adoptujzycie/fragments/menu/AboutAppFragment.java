/*
 * Builds the about screen from its layout and sizes its three text views from the app's text-size
 * setting. It then fills the info view with a version line.
 */
package pl.sellanix.adoptujzycie.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.sellanix.adoptujzycie.AdoptujZycie;
import pl.sellanix.adoptujzycie.R;

public class AboutAppFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.fragment_about_app, container, false);

        TextView header = myInflatedView.findViewById(R.id.text_view_about_app);
        TextView tv = myInflatedView.findViewById(R.id.text_view_about_app_text);
        TextView info = myInflatedView.findViewById(R.id.text_view_about_app_info);

        // A stored size of exactly 14 selects the small set (header 20, body 14). Any other value
        // selects the large set (header 24, body 18).
        if (AdoptujZycie.getTextSize(container.getContext()) == 14f) {
            header.setTextSize(20.0f);
            tv.setTextSize(14.0f);
            info.setTextSize(14.0f);
        } else {
            header.setTextSize(24.0f);
            tv.setTextSize(18.0f);
            info.setTextSize(18.0f);
        }

        // The version number is a literal in the code, appended to the localized label and
        // followed by two blank lines.
        info.setText(getString(R.string.app_version) + " 4.2.7\n\n");

        return myInflatedView;
    }
}
