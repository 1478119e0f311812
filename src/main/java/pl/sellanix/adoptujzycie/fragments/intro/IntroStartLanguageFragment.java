/*
 * Shows one intro page by inflating its layout, fragment_intro_language, and returning it
 * unattached, because the fragment host adds it to the container; the class has no state or logic
 * of its own.
 */
package pl.sellanix.adoptujzycie.fragments.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.sellanix.adoptujzycie.R;

public class IntroStartLanguageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_language, container, false);
    }
}
