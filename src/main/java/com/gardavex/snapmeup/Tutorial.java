/*
 * Runs the tutorial as a chain of fragments inside one box: the intro is added at start, and the
 * snap and result steps are swapped in by public calls from the steps, each replace going onto the
 * back stack. The back key finishes the whole activity rather than going back one step. Permission
 * results are handed to whichever step is in the box, and resultPath and bigLayout are public for
 * the steps to use.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.gardavex.snapmeup.fragment.IntroTutorialFragment;
import com.gardavex.snapmeup.fragment.ResultTutorialFragment;
import com.gardavex.snapmeup.fragment.SnapTutorialFragment;

public class Tutorial extends AppCompatActivity  {
    /**
     * Path a step hands over through setResultPath for later steps to read.
     */
    public String resultPath;
    public ViewGroup bigLayout;
    private Context mContext = this;
    private FragmentManager fragmentManager;
    private FrameLayout tutorialFragmentBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        initialize();
        initTutorialFragment();
    }

    @Override
    public void onBackPressed() {
        // Closes the whole tutorial rather than popping the back stack.
        finish();
    }

    /**
     * util/PermissionUtil asks on the activity's behalf: the result goes to the shown step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Fragment fragment = this.fragmentManager.findFragmentById(this.tutorialFragmentBox.getId());
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void goToSnapTutorialFragment(){
        // Replaces the shown step and records it on the back stack; goToResultTutorialFragment
        // works the same way for the result step.
        FragmentTransaction ft = this.fragmentManager.beginTransaction();
        SnapTutorialFragment snapTutorialFragment = new SnapTutorialFragment();
        ft.replace(this.tutorialFragmentBox.getId(), snapTutorialFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void goToResultTutorialFragment(){
        FragmentTransaction ft = this.fragmentManager.beginTransaction();
        ResultTutorialFragment resultTutorialFragment = new ResultTutorialFragment();
        ft.replace(this.tutorialFragmentBox.getId(), resultTutorialFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void setResultPath(String resultPath){
        this.resultPath = resultPath;
    }

    private void initialize(){
        this.bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        // From Lollipop on, the navigation bar is coloured primary_darker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.setNavigationBarColor(mContext.getResources().getColor(R.color.primary_darker));
        }
    }

    private void initTutorialFragment(){
        this.fragmentManager = getSupportFragmentManager();
        this.tutorialFragmentBox = (FrameLayout) findViewById(R.id.tutorial_fragment_box);
        // A recreated activity gets its steps back from the saved state; the intro is added once.
        if (fragmentManager.findFragmentById(tutorialFragmentBox.getId()) != null) return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        IntroTutorialFragment introTutorialFragment = new IntroTutorialFragment();
        ft.add(tutorialFragmentBox.getId(), introTutorialFragment);
        ft.commit();
    }
}
