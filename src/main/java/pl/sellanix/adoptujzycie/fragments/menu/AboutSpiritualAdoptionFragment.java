/*
 * Inflates the spiritual-adoption description page and sets its one text view to the app's chosen
 * text size, which AdoptujZycie.getTextSize reads through the container's context.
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

public class AboutSpiritualAdoptionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.fragment_about_spiritual_adoption, container, false);

        TextView tv = myInflatedView.findViewById(R.id.text_view_about_spiritual_adoption);
        // TextView.setTextSize(float) takes scaled pixels, so DrawerTest expects a stored size of
        // 18 to come out as 18 × scaledDensity pixels.
        tv.setTextSize(AdoptujZycie.getTextSize(container.getContext()));

        return myInflatedView;
    }
}
