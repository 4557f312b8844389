/*
 * Lets the user build a nap as a new AlarmRecord and return it to the calling screen. onCreate
 * loads settings and purchases, decides how ads load and captures the window. initialize then
 * wires the views, creates the record with the favourite tone and fills each row's text from the
 * record's defaults. Tapping a row opens a title-less dialog for duration, wake method, things to
 * remember or colour; each writes its choice into the record or napDuration and refreshes that
 * row, and a colour choice also repaints the toolbar, status bar and circle. The floating button
 * calls saveNap, which applies name and duration, parcels the record into the launching intent and
 * finishes with RESULT_OK.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.adapter.ColorListViewAdapter;
import com.gardavex.snapmeup.adapter.RadioListViewAdapter;
import com.gardavex.snapmeup.adapter.ThingListViewAdapter;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.view.CompoundMinutepicker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * A screen that permits to setting own nap.
 */
public class CreateNap extends AppCompatActivity {

    /**
     * This field and mContext are both this activity, referenced from the many anonymous listeners
     * below.
     */
    private Activity mActivity = this;
    private Context mContext = this;

    //purchase
    private PurchaseData mPurchase;
    //settings
    private SettingData mSetting;
    //database
    private DatabaseHelper databaseHelper;
    //advertisement
    private AdView mAdView;

    /**
     * The nap being edited; every dialog writes straight into it except the duration dialog, whose
     * value waits in napDuration until saveNap.
     */
    private AlarmRecord myNap;
    /**
     * Nap length in minutes, starting at 10; the duration dialog reads and writes it, and saveNap
     * applies it to the record.
     */
    private int napDuration = 10;
    /**
     * These five listeners are built in initialize and attached to the four rows and the floating
     * button at its end.
     */
    private View.OnClickListener setNapDurationLST;
    private View.OnClickListener setWakeMethodLST;
    private View.OnClickListener setThingsLST;
    private View.OnClickListener setColorLST;
    private View.OnClickListener saveNapLST;

    private Toolbar mToolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Captured in onCreate before initialize, because setToolbarColor uses it during initialize to
     * tint the status bar.
     */
    private Window window;

    private NestedScrollView scrollView;
    private FloatingActionButton confirmNapFab;
    private EditText editName;
    private RelativeLayout mRowDuration;
    private RelativeLayout mRowWakeMethod;
    private RelativeLayout mRowThingRemember;
    private RelativeLayout mRowColor;
    private TextView textDuration;
    private TextView textWakeMethod;
    private TextView textThingRemember;
    private TextView textColor;
    private ImageView imageCircle;

    //Listener
    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // When a banner loads, the scroll view gets a bottom margin equal to the ad margin so
            // it ends above the ad; unlike the breathing screen, no extra 16 is added.
            Util.setMargins(mContext, scrollView, 0, 0, 0,
                    Util.getAdMarginBottom(mContext));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_nap);

        //init database
        databaseHelper = new DatabaseHelper(mContext);
        //get settings
        mSetting = databaseHelper.getSettings();
        // The settings record is given this activity's context before use; initialize reads the
        // favourite tone from it.
        mSetting.setContext(mContext);
        //get purchases
        mPurchase = databaseHelper.getPurchases();

        //advertisement
        mAdView = (AdView) findViewById(R.id.createnap_adview);
        // The premium flag from stored purchases decides, inside Util, how ads load.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        // Must be set before initialize, whose call to setToolbarColor dereferences it on Lollipop
        // and later.
        window = this.getWindow();

        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdView.resume();
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_nap, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * No item is handled here; every selection falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        return super.onOptionsItemSelected(item);
    }

    private void initialize() {
        //get the scroll view
        scrollView = (NestedScrollView) findViewById(R.id.scrollview_create_nap);

        //defines the toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar_create_nap);
        // The toolbar becomes the action bar before its navigation icon and listener are set.
        setSupportActionBar(mToolbar);

        //set navigation on click
        mToolbar.setNavigationIcon(R.drawable.ic_exit);
        // Leaving through the exit icon finishes without calling setResult, so the caller receives
        // RESULT_CANCELED and no nap.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //define the collapsing toolbar
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_create_nap);
        //set collapsing toolbar title
        collapsingToolbar.setTitle("   " + mContext.getResources().
                getString(R.string.activity_create_nap));
        //define typeface for title
        collapsingToolbar.setCollapsedTitleTypeface(Typeface.
                createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf"));

        //initialize the buttons
        confirmNapFab = (FloatingActionButton) findViewById(R.id.fab_create_nap);

        //initialize the rows
        mRowDuration = (RelativeLayout) findViewById(R.id.layout_duration);
        mRowWakeMethod = (RelativeLayout) findViewById(R.id.layout_wake_method);
        mRowThingRemember = (RelativeLayout) findViewById(R.id.layout_thing_remember);
        mRowColor = (RelativeLayout) findViewById(R.id.layout_alarm_color);
        //defines name and texts for each row
        editName = (EditText) findViewById(R.id.edittext_nap_name);
        textDuration = (TextView) findViewById(R.id.textview_nap_duration);
        textWakeMethod = (TextView) findViewById(R.id.textview_alarm_wake_method);
        textThingRemember = (TextView) findViewById(R.id.textview_alarm_thing_remember);
        textColor = (TextView) findViewById(R.id.textview_alarm_color);
        imageCircle = (ImageView) findViewById(R.id.imageview_alarm_color);

        //create the nap record
        myNap = new AlarmRecord(mContext, true);
        myNap.setContext(mContext);

        //setup toolbar color
        setToolbarColor();

        //set default TONE
        myNap.setTone(mSetting.getFavoriteTone());

        //set values for each row
        textDuration.setText(getTextNapDuration());
        // Row texts come from the record's defaults, except the duration, which is formatted from
        // napDuration.
        textWakeMethod.setText(myNap.getTextWakeMethod());
        textThingRemember.setText(myNap.getTextThingRemember());
        textColor.setText(myNap.getTextColor());

        //setup circle color
        setImageCircleColor();

        //LISTENER
        setNapDurationLST = new View.OnClickListener() {
            // Opens the duration dialog; the picker starts at the current napDuration.
            @Override
            public void onClick(View v) {
                //custom dialog
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_nap_duration);
                // The transparent window background lets the dialog layout's own shape show
                // through; the other three dialogs are set up the same way.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                //Buttons
                final CompoundMinutepicker mMinutepicker = (CompoundMinutepicker)
                        dialog.findViewById(R.id.compound_minutepicker);
                RelativeLayout minutepickerBottom = (RelativeLayout)
                        dialog.findViewById(R.id.minutepicker_bottom);
                Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                //set colors and current values
                mMinutepicker.setBackgroundColor(Color.parseColor(myNap.getColor()));
                // The picker and its bottom bar take the nap's current colour, parsed from its
                // colour string.
                minutepickerBottom.setBackgroundColor(Color.parseColor(myNap.getColor()));
                // Both the value and the shown text are primed with the current duration, so
                // reopening the dialog shows the last confirmed value.
                mMinutepicker.setMinute(napDuration);
                mMinutepicker.setTextMinute(napDuration);

                //listener
                View.OnClickListener okLST = new View.OnClickListener() {
                    // Only OK copies the picker's minute into napDuration and refreshes the row
                    // text from it.
                    @Override
                    public void onClick(View v) {
                        //set the nap duration
                        napDuration = mMinutepicker.getMinute();
                        //set the new value for the text to show
                        textDuration.setText(getTextNapDuration());
                        dialog.dismiss();
                    }
                };
                View.OnClickListener cancelLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel discards whatever the picker shows; napDuration keeps its last
                        // confirmed value.
                        dialog.dismiss();
                    }
                };

                dialogButtonOk.setOnClickListener(okLST);
                dialogButtonCancel.setOnClickListener(cancelLST);

                dialog.show();
            }
        };
        setWakeMethodLST = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //custom dialog
                final Dialog dialog = new Dialog(mContext);
                // Unlike the duration and things dialogs, this one has no OK or Cancel: choosing
                // an entry is the confirmation.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_wake_method);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                //Listview
                ListView mListview = (ListView) dialog.findViewById(R.id.listview_wake_method);
                //adapter
                final RadioListViewAdapter radioAdapter = new RadioListViewAdapter(mContext);
                //initialize string array and drawable array
                String[] text = new String[]{
                        mContext.getResources().getString(R.string.wake_method_normal),
                        mContext.getResources().getString(R.string.wake_method_snap),
                        mContext.getResources().getString(R.string.wake_method_video)};
                // The icons follow the label order, so positions 0, 1 and 2 pair the normal, snap
                // and video labels with their icons, and getWakeMethodFromPosition turns those
                // positions into codes 1, 2 and 3.
                Drawable[] image = new Drawable[]{
                        mContext.getResources().getDrawable(R.drawable.ic_slideshow),
                        mContext.getResources().getDrawable(R.drawable.ic_camera),
                        mContext.getResources().getDrawable(R.drawable.ic_video)};
                //initialize wake method list
                radioAdapter.setList(text, image);
                //set listview content
                mListview.setAdapter(radioAdapter);
                // A tap commits at once: the record gets the mapped code, the row text is
                // refreshed from the record, and the dialog closes.
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //set the wake method
                        myNap.setWakeMethod(getWakeMethodFromPosition(position));
                        //save the text
                        textWakeMethod.setText(myNap.getTextWakeMethod());
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        };
        setThingsLST = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //custom dialog
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_thing_remember);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                //Listview
                ListView mListview = (ListView) dialog.findViewById(R.id.listview_thing_remember);
                //add to the list
                RelativeLayout dialogAddListviewItem = (RelativeLayout)
                        dialog.findViewById(R.id.layout_add_listview_thing);
                //Buttons
                Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
                // The adapter is seeded with the record's current things; edits in the list reach
                // the record only through the OK listener.
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                //adapter
                final ThingListViewAdapter thingAdapter = new ThingListViewAdapter(
                        mContext, myNap.getThingRemember());
                //set listview content
                mListview.setAdapter(thingAdapter);

                View.OnClickListener addThingLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap on the add row asks the adapter for one more entry.
                        thingAdapter.addThing();
                    }
                };
                // OK sets the record's things from the adapter's contents and refreshes the row
                // text from the record.
                View.OnClickListener okLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //save the thing
                        myNap.setThingRemember(thingAdapter.getThingFromAdapter());
                        //set the text on the screen
                        textThingRemember.setText(myNap.getTextThingRemember());
                        dialog.dismiss();
                    }
                };
                View.OnClickListener cancelLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes without writing the adapter's contents back to the record.
                        dialog.dismiss();
                    }
                };

                //set listeners
                dialogAddListviewItem.setOnClickListener(addThingLST);

                dialogButtonOk.setOnClickListener(okLST);
                dialogButtonCancel.setOnClickListener(cancelLST);

                dialog.show();
            }
        };
        setColorLST = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //custom dialog
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_alarm_color);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                //Listview
                ListView mListview = (ListView) dialog.findViewById(R.id.listview_alarm_color);
                //adapter
                final ColorListViewAdapter colorAdapter = new ColorListViewAdapter(mContext);
                //set listview content
                mListview.setAdapter(colorAdapter);
                // A tap stores the adapter's colour code in the record and shows that colour's
                // name in the row.
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //set color
                        myNap.setColor(colorAdapter.getColorCodeAtPosition(position));
                        //save the text
                        textColor.setText(colorAdapter.getColorNameAtPosition(mContext, position));
                        // The circle, toolbars and status bar all read the colour from the record,
                        // so they are repainted only after setColor has run.
                        setImageCircleColor();
                        setToolbarColor();
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        };
        saveNapLST = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button is the only path that returns a nap to the caller.
                saveNap();
            }
        };

        //assign listeners to rows and button
        mRowDuration.setOnClickListener(setNapDurationLST);
        mRowWakeMethod.setOnClickListener(setWakeMethodLST);
        mRowThingRemember.setOnClickListener(setThingsLST);
        mRowColor.setOnClickListener(setColorLST);
        confirmNapFab.setOnClickListener(saveNapLST);
    }

    /**
     * A name that is empty or only whitespace is ignored and the record keeps its default; a
     * non-blank name is stored untrimmed, so "  Nap " stays as typed.
     */
    private void saveNap() {
        // The launching intent is reused as the result, so the caller gets back its own extras
        // plus the new bundle.
        Intent createIntent = getIntent();
        //set name and corrected time before returning
        if (!editName.getText().toString().trim().equals(""))
            myNap.setName(editName.getText().toString());
        // The confirmed minutes, 10 unless changed in the dialog, are applied to the record just
        // before it is parcelled.
        myNap.setCorrectedTimeForNap(napDuration);
        //create bundle containing nap
        Bundle alarmBundle = new Bundle();
        //add bundle as extra
        alarmBundle.putParcelable("alarm", myNap);
        // The caller must read the record back with the same two keys: "alarmBundle", then "alarm"
        // inside it.
        createIntent.putExtra("alarmBundle", alarmBundle);
        // RESULT_OK tells a saved nap apart from leaving through the exit icon.
        setResult(RESULT_OK, createIntent);
        finish();
    }

    //simply convert position from listview to Wake Method int
    private int getWakeMethodFromPosition(int position) {
        int wake_method;
        // Maps list position to wake method code: 0 to 1, 1 to 2, 2 to 3; any other position falls
        // back to 2, the same code as the second entry.
        switch (position) {
            case 0:
                wake_method = 1;
                break;
            case 1:
                wake_method = 2;
                break;
            case 2:
                wake_method = 3;
                break;
            default:
                wake_method = 2;
                break;
        }
        return wake_method;
    }

    //get the text of the nap duration to show to the user
    private String getTextNapDuration() {
        // Builds, for example, "1 " plus the singular minute string for one minute, and "10 " plus
        // the plural string for ten or for zero.
        String napText = String.valueOf(napDuration) + " ";
        if (napDuration == 1)
            napText += mContext.getResources().getString(R.string.minute);
        else
            napText += mContext.getResources().getString(R.string.minutes);
        return napText;
    }

    //set the color to toolbars
    private void setToolbarColor() {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // record's colour must be in a form it accepts, such as "#RRGGBB".
        this.collapsingToolbar.setBackgroundColor(Color.parseColor(myNap.getColor()));
        this.mToolbar.setBackgroundColor(Color.parseColor(myNap.getColor()));
        // Status bar colouring needs Lollipop: the window is told to draw system bar backgrounds
        // and translucency is cleared so setStatusBarColor takes visible effect; older versions
        // only get the toolbars tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The status bar uses the record's darker shade of the nap colour rather than the
            // toolbar colour.
            window.setStatusBarColor(myNap.getDarkerColor());
        }
    }

    //set color to the circle near the color name
    private void setImageCircleColor() {
        Drawable roundDrawable = mContext.getResources().getDrawable(R.drawable.shape_color_circle);
        // SRC_ATOP paints the nap colour only over the shape's opaque pixels, so the circle keeps
        // its outline while its fill takes the colour.
        roundDrawable.setColorFilter(Color.parseColor(myNap.getColor()),
                PorterDuff.Mode.SRC_ATOP);
        // setBackground exists only from Jelly Bean on, so earlier versions use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            this.imageCircle.setBackgroundDrawable(roundDrawable);
        else
            this.imageCircle.setBackground(roundDrawable);
    }
}
