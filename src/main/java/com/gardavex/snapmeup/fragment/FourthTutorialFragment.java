/*
 * Supplies one tutorial page by inflating a fixed layout; it keeps no state and handles no input.
 */
package com.gardavex.snapmeup.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardavex.snapmeup.R;

/**
 * Fourth Fragment displaying Tutorial
 */

public class FourthTutorialFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing the container with false gives the layout its parent's layout params, while the
        // fragment manager does the attaching and would otherwise add the view twice.
        View view = inflater.inflate(R.layout.fragment_tutorial_fourth, container, false);

        return view;


    }
}
