/*
 * Supplies a fixed closing screen: the fragment keeps no state and only turns its layout resource
 * into views.
 */
package pl.sellanix.adoptujzycie.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.sellanix.adoptujzycie.R;

/**
 * End-of-adoption page that only inflates its layout; SlideActivity's FAB closes it.
 */
public class OutroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view to container itself, since
        // attaching it here as well would fail.
        return inflater.inflate(R.layout.fragment_outro, container, false);
    }
}
