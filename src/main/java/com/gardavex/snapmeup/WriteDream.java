/*
 * Lets the user create a new dream record or edit an existing one, changing its name, story and
 * color through small dialogs. The mode is chosen once in onCreate: any intent extras mean
 * editing, and the record is then loaded by its id; otherwise a fresh DreamRecord is built. After
 * recreation the record saved in onSaveInstanceState wins over both, so unsaved edits survive. All
 * edits change only the in-memory myDream; the database is written solely by the save menu item,
 * which inserts or updates and closes the screen, or asks for the story again when it is empty.
 * Each color pick recolors the layout, toolbar and system bars.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.adapter.ColorListViewAdapter;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.DreamRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class WriteDream extends AppCompatActivity {

    /**
     * Bundle key under which the in-progress record is parceled across recreation.
     */
    private static final String STATE_DREAM = "stateDream";

    private Activity mActivity = this;
    private Context mContext = this;

    private DatabaseHelper databaseHelper;

    private Toolbar mToolBar;
    private TextView storyToolbarTextView;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ViewGroup bigLayout;
    private NestedScrollView scrollView;

    private TextView nameTextView, colorTextView;
    private DreamRecord myDream;

    /**
     * True whenever the starting intent has any extras bundle at all, not only an id.
     */
    private boolean isModify = false;

    private AdView mAdView;
    private PurchaseData mPurchase;

    /** Advertisement */
    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Util.setMargins(mContext, scrollView, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_dream);

        //DATABASE HELPER
        databaseHelper = new DatabaseHelper(mContext);
        mPurchase = databaseHelper.getPurchases();

        //ADS
        mAdView = (AdView) findViewById(R.id.writedream_adview);
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        Intent mIntent = getIntent();
        isModify = mIntent.getExtras() != null;

        getDreamFromSituation(savedInstanceState, mIntent);

        initialize();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the whole edited record, not just its id, so unsaved edits are restored by
        // getDreamFromSituation.
        outState.putParcelable(STATE_DREAM, myDream);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //ADS
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        //ADS
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //ADS
        mAdView.destroy();
        //HELPER
        databaseHelper.shutDown();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_write_dream, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_save) {
            // A record with an empty story is never stored; the story dialog opens instead and the
            // screen stays open.
            if (!(myDream.getStory().equals(""))) {
                if (isModify) {
                    // Editing updates the existing row; a new dream is inserted.
                    databaseHelper.modifyDreamRecord(myDream);
                } else {
                    databaseHelper.saveDreamRecord(myDream);
                }
                finish();
            } else {
                showStoryDialog();
            }
        }

        // The super result is returned even for the handled save item.
        return super.onOptionsItemSelected(item);
    }


    private void getDreamFromSituation(Bundle savedInstanceState, Intent mIntent) {

        // Saved state is checked first, so a recreated screen keeps the user's edits instead of
        // reloading the stored row; isModify still comes from the intent.
        if (savedInstanceState != null) {
            myDream = savedInstanceState.getParcelable(STATE_DREAM);
            myDream.setContext(mContext);
        } else if (isModify) {
            // Falls back to id 1 when the extras hold no id.
            int id = mIntent.getIntExtra("id", 1);
            myDream = databaseHelper.getDreamFromId(id);
            myDream.setContext(mContext);
        } else {
            myDream = new DreamRecord(mContext);
        }

    }

    /**
     * Order matters: scrollView is set before an ad can adjust it, findAndSetToolbar sets mToolBar
     * and collapsingToolbarLayout, and findAndFillRow sets the text views that the row dialogs
     * update, all before changeLayoutColor reads the toolbar views.
     */
    private void initialize() {
        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);
        scrollView.setNestedScrollingEnabled(false);
        findAndSetToolbar();
        findAndSetRowAction();
        findAndFillRow();
        changeLayoutColor();

        // In new mode the story dialog opens on every creation, including after a recreation.
        if (!isModify)
            showStoryDialog();
    }

    private void findAndSetToolbar() {
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_write_dream);
        mToolBar = (Toolbar) findViewById(R.id.toolbar_write_dream);
        setSupportActionBar(mToolBar);
        TextView titleTextView = (TextView) findViewById(R.id.textview_toolbar_title);
        if (isModify) {
            titleTextView.setText(mContext.getResources().getString(R.string.modify_dream));
        } else {
            titleTextView.setText(mContext.getResources().getString(R.string.activity_write_dream));
        }
        mToolBar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout storyLayout = (RelativeLayout) findViewById(R.id.toolbar_layout_story);
        storyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStoryDialog();
            }
        });
        storyToolbarTextView = (TextView) findViewById(R.id.toolbar_textview_story);
        // An empty story shows a touch-to-write hint in place of the text.
        if (myDream.getStory().equals("")) {
            storyToolbarTextView.setText(mContext.getResources().getString(R.string.general_touch_to_story));
        } else {
            storyToolbarTextView.setText(myDream.getStory());
        }
    }

    private void findAndSetRowAction() {
        RelativeLayout mRowName = (RelativeLayout)findViewById(R.id.layout_name);
        RelativeLayout mRowColor = (RelativeLayout)findViewById(R.id.layout_color);

        // The name dialog starts filled with the current name and changes myDream only on OK.
        mRowName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_edittext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edittext);
                Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                editText.setText(myDream.getName());

                View.OnClickListener okLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Input is trimmed; blank input leaves the name as it was, but the dialog
                        // still closes.
                        String tempName = editText.getText().toString().trim();
                        if (!tempName.equals("")) {
                            myDream.setName(tempName);
                            nameTextView.setText(myDream.getName());
                        }
                        dialog.dismiss();
                    }
                };

                View.OnClickListener cancelLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                };

                dialogButtonOk.setOnClickListener(okLST);
                dialogButtonCancel.setOnClickListener(cancelLST);

                dialog.show();
            }
        });

        mRowColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_radio_listview);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ListView mListview = (ListView) dialog.findViewById(R.id.listview_radio);
                final ColorListViewAdapter colorAdapter = new ColorListViewAdapter(mContext);
                mListview.setAdapter(colorAdapter);
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The adapter's static lookups turn the tapped position into both the
                        // stored color code and its shown name, so the record and the label stay
                        // in step.
                        myDream.setColor(ColorListViewAdapter.getColorCodeAtPosition(position));
                        colorTextView.setText(ColorListViewAdapter.getColorNameAtPosition(mContext, position));
                        // Recolors at once from the new code, before the dialog closes.
                        changeLayoutColor();
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    private void findAndFillRow() {
        nameTextView = (TextView) findViewById(R.id.textview_name);
        colorTextView = (TextView) findViewById(R.id.textview_color);

        nameTextView.setText(myDream.getName());
        // The row label is derived back from the stored color code rather than kept separately.
        colorTextView.setText(ColorListViewAdapter.getColorNameFromCode(mContext, myDream.getColor()));
    }

    /**
     * Shared by the first prompt for a new dream, the toolbar story row and the failed save.
     */
    private void showStoryDialog() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_edittext);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edittext);
        Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

        editText.setText(myDream.getStory());

        View.OnClickListener okLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed input; a blank entry keeps the previous story, which keeps a saved story
                // from ever being made empty here.
                String tempStory = editText.getText().toString().trim();
                if (!(tempStory.equals(""))) {
                    myDream.setStory(tempStory);
                    storyToolbarTextView.setText(myDream.getStory());
                }
                dialog.dismiss();
            }
        };

        View.OnClickListener cancelLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };

        dialogButtonOk.setOnClickListener(okLST);
        dialogButtonCancel.setOnClickListener(cancelLST);

        dialog.show();
    }

    private void changeLayoutColor() {
        // Color.parseColor throws IllegalArgumentException if the record's color code is not
        // parseable, and it is parsed separately for each view.
        bigLayout.setBackgroundColor(Color.parseColor(myDream.getColor()));
        mToolBar.setBackgroundColor(Color.parseColor(myDream.getColor()));
        collapsingToolbarLayout.setBackgroundColor(Color.parseColor(myDream.getColor()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar color only takes effect when the window draws system bar backgrounds
            // and translucent status is off, so both flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //COLOR THE SMARTPHONE'S STATUS BAR
            window.setStatusBarColor(myDream.getDarkerColor());
            window.setNavigationBarColor(myDream.getDarkerColor());
        }
    }
}
