/*
 * Supplies the second tutorial page by inflating fragment_tutorial_second as the fragment's view.
 */
package com.gardavex.snapmeup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SecondTutorialFragment extends Fragment
{
    /**
     * The empty public constructor lets the framework recreate the fragment after a configuration
     * change.
     */
    public SecondTutorialFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_tutorial_second, container, false);
    }
}
