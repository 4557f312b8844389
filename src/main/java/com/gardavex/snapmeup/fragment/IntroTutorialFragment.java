/*
 * Inflates the intro layout and wires its start button to call goToSnapTutorialFragment on the
 * host activity, which moves the tutorial on to the snap step.
 */
package com.gardavex.snapmeup.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.Tutorial;

/**
 * First tutorial step: a short intro and a button that opens the snap step. The host activity
 * must be Tutorial.
 */
public class IntroTutorialFragment extends Fragment {
    /**
     * The view is kept so initialize, run from onCreateView before the view is returned, can look
     * up the start button in it.
     */
    private View inflatedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_tutorial_intro, container, false);
        initialize();
        return inflatedView;
    }

    private void initialize() {
        Button startButton = (Button) inflatedView.findViewById(R.id.button_start_tutorial);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Tutorial) getActivity()).goToSnapTutorialFragment();
            }
        });
    }
}
