/*
 * Shows and edits the alarm app's settings screen. onCreate reads SettingData and PurchaseData
 * from DatabaseHelper, starts the ad view, and then wires the rows, switches and text views
 * through initialize(). Each control change updates the in-memory mSetting and writes the same
 * value to the database. The favorite tone comes from either the system ringtone picker or an
 * audio content chooser; browsing first checks the storage permission. Results come back through
 * onActivityResult and onRequestPermissionsResult, and the lifecycle callbacks pause, resume and
 * destroy the ad view and shut the database helper down.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.gardavex.snapmeup.adapter.RadioListViewAdapter;
import com.gardavex.snapmeup.helper.AlarmManagerHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class Setting extends AppCompatActivity {

    /**
     * Request codes handed to startActivityForResult; onActivityResult switches on them to tell a
     * system ringtone pick from a browsed audio file, so the two values must stay distinct.
     */
    public final static int SETTING_SELECT_RINGTONE = 0;
    public final static int SETTING_BROWSE_MUSIC = 1;

    /**
     * Both fields point at this activity, so anonymous listeners can reach it without writing
     * Setting.this.
     */
    private Activity mActivity = this;
    private Context mContext = this;

    /**
     * Root layout that PermissionUtil receives as the parent view when it requests permission or
     * shows the denial snackbar.
     */
    private ViewGroup bigLayout;

    private DatabaseHelper databaseHelper;
    private SettingData mSetting;
    private PurchaseData mPurchase;

    private Toolbar mToolbar;

    private TextView textFavoriteTone, textCameraOrientation;

    private AdView mAdView;

    private NestedScrollView scrollView;

    /**
     * scrollView is only assigned in initialize(), which runs after Util.loadAdvertise, so this
     * callback depends on the ad load finishing after onCreate returns.
     */
    private AdListener adLST = new AdListener() {
        public void onAdLoaded() {
            super.onAdLoaded();
            // Leave room at the bottom of the scroll view for the loaded advertise
            Util.setMargins(mContext, scrollView, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Settings and purchases are read once here; from then on the screen works on these copies
        // and writes each change back through databaseHelper.
        databaseHelper = new DatabaseHelper(mContext);
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();

        mAdView = (AdView) findViewById(R.id.setting_adview);
        // The premium flag from the purchase record goes to Util.loadAdvertise together with
        // adLST, which adjusts the scroll margin once an ad loads.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        // Must come after mSetting is loaded, because the switches and text views take their
        // initial values from it.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad view is resumed and paused in step with the activity.
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        // The helper is closed only here; every listener below writes through it, so none of them
        // may run after destruction.
        databaseHelper.shutDown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a different result code and leaves the stored tone unchanged.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case SETTING_SELECT_RINGTONE:
                    // The ringtone picker returns its choice as an extra. A null URI is skipped,
                    // so the previous tone stays in place.
                    Uri ringTone =  data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (ringTone != null) {
                        mSetting.setFavoriteTone(ringTone);
                        // Both sources save their choice as the URI string through the same
                        // update, so the latest pick from either one replaces the earlier tone.
                        databaseHelper.updateSettingFavoriteTone(ringTone.toString());
                        textFavoriteTone.setText(RingtoneManager.getRingtone(this, ringTone).getTitle(this));
                    }
                    break;

                case SETTING_BROWSE_MUSIC:
                    // The content chooser returns the picked file as the intent's data URI, not as
                    // an extra.
                    if (data.getData() != null) {
                        mSetting.setFavoriteTone(data.getData());
                        databaseHelper.updateSettingFavoriteTone(data.getData().toString());
                        // A browsed file is also named through RingtoneManager, so the label shows
                        // that file's title.
                        textFavoriteTone.setText(RingtoneManager.getRingtone(this, data.getData()).getTitle(this));
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // REQUEST_STORAGE is the code this branch expects from
            // PermissionUtil.requestStoragePermission. Any other code goes to the superclass.
            case PermissionUtil.REQUEST_STORAGE:
                // An empty grantResults array, as when the request is interrupted, is handled like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // STORAGE permission has been granted : proceed browse to Audio files
                    browseAudio();

                } else {
                    // STORAGE permission request was denied, show a snackbar
                    View[] viewUp = { mAdView };
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //region Toolbar methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        // no case to handle yet

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Permission methods
    /**
     * Check if we got the permission before browse to an audio file or just request it
     * This is called when we want to let the user to choose its own music as an alarm tone
     * (this file needs to be accessed for reading it)
     */
    private void checkBrowseAudio() {
        // The grant result arrives later in onRequestPermissionsResult, which opens the chooser on
        // success; when the permission is already held, the chooser opens at once.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, ask for it
            View[] viewUp = { mAdView };
            PermissionUtil.requestStoragePermission(mActivity, bigLayout, viewUp);

        } else {
            // Permission is granted, proceed to browse to audio file
            browseAudio();
        }
    }
    //endregion

    //region Custom methods

    /**
     * Ask the user to browse to an audio file to set up as an alarm
     */
    private void browseAudio() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                mContext.getResources().getString(R.string.dialog_select_music)),
                SETTING_BROWSE_MUSIC);
    }

    /**
     * Initialize activity
     */
    private void initialize() {
        // These two views are looked up before anything else, because the permission calls and the
        // ad callback use them.
        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);

        // The row and switch listeners read textFavoriteTone and textCameraOrientation only when
        // clicked, so those fields can be filled last by findAndFillTextView.
        findAndSetToolbar();
        findAndSetRowAction();
        findAndFillSwitch();
        findAndFillTextView();
    }

    /**
     * Find and set settings toolbar, and set its custom parameters to be displayed
     */
    private void findAndSetToolbar()
    {
        // Set the toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar_setting);
        setSupportActionBar(mToolbar);
        // The back arrow simply finishes this activity instead of navigating to a declared parent.
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Find and set action on click for each row which has it
     */
    private void findAndSetRowAction() {

        RelativeLayout rowFavoriteTone = (RelativeLayout) findViewById(R.id.layout_favorite_tone);
        RelativeLayout rowCameraOrientation = (RelativeLayout) findViewById(R.id.layout_camera_orientation);

        rowFavoriteTone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A new dialog and adapter are built on every click; nothing is kept between
                // openings.
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_radio_listview);
                // The transparent window background lets only the dialog layout's own drawing
                // show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ListView mListview = (ListView) dialog.findViewById(R.id.listview_radio);
                RadioListViewAdapter radioAdapter = new RadioListViewAdapter(mContext);

                // text and image are parallel arrays; an entry's index becomes its list position,
                // which toneActionFromPosition maps as 0 for ringtones and 1 for music.
                String[] text = {
                        mContext.getResources().getString(R.string.general_ringtones),
                        mContext.getResources().getString(R.string.general_music)
                };

                Drawable[] image = {
                        Util.getTintedDrawable(mContext.getResources()
                                .getDrawable(R.drawable.ic_audiotrack_black_24dp),
                                mContext.getResources().getColor(R.color.greyicon)),

                        Util.getTintedDrawable(mContext.getResources()
                                .getDrawable(R.drawable.ic_album_black_24dp),
                                mContext.getResources().getColor(R.color.greyicon))
                };

                radioAdapter.setList(text, image);
                mListview.setAdapter(radioAdapter);

                // The dialog closes after the action starts, so the ringtone picker or permission
                // prompt appears once it is gone.
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        toneActionFromPosition(position);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        rowCameraOrientation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_radio_listview);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ListView mListview = (ListView) dialog.findViewById(R.id.listview_radio);
                RadioListViewAdapter radioAdapter = new RadioListViewAdapter(mContext);

                String[] text = {
                        mContext.getResources().getString(R.string.camera_orientation_front),
                        mContext.getResources().getString(R.string.camera_orientation_back)
                };

                // Transparent shapes fill the adapter's image slots so the orientation options
                // show no icon.
                Drawable[] image = {
                        mContext.getResources().getDrawable(R.drawable.shape_transparent),
                        mContext.getResources().getDrawable(R.drawable.shape_transparent)
                };

                radioAdapter.setList(text, image);
                mListview.setAdapter(radioAdapter);

                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0, the front option, stores true; position 1, the back option,
                        // stores false.
                        mSetting.setCameraOrientation(position == 0);
                        // Column names are passed as plain strings and must match the settings
                        // table's columns exactly.
                        databaseHelper.updateSettingBooleanAtColumn("cameraOrientation",
                                mSetting.getCameraOrientation());

                        // The label is refreshed from mSetting after the update, so it reflects
                        // the stored choice.
                        textCameraOrientation.setText(mSetting.getTextCameraOrientation());
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Find every switch from XML and init them and init the state with value from database
     */
    private void findAndFillSwitch() {
        // Switch instances
        Switch switchProgressiveVolume = (Switch) findViewById(R.id.progressive_volume_state);
        Switch switchVibration = (Switch) findViewById(R.id.vibration_state);
        Switch switchFaceDetection = (Switch) findViewById(R.id.face_detection_state);
        Switch switchAmPm = (Switch) findViewById(R.id.am_pm_state);
        Switch switchNotification = (Switch) findViewById(R.id.notification_state);

        // Switch init state
        Util.checkSwitch(switchProgressiveVolume, mSetting.getProgressiveVolume());
        Util.checkSwitch(switchVibration, mSetting.getVibration());
        Util.checkSwitch(switchFaceDetection, mSetting.getFaceDetection());
        Util.checkSwitch(switchAmPm, mSetting.getAmPm());
        Util.checkSwitch(switchNotification, mSetting.getNotification());

        // Switch listeners
        switchProgressiveVolume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                mSetting.setProgressiveVolume(isChecked);

                databaseHelper.updateSettingBooleanAtColumn("progressiveVolume",
                        isChecked);
            }
        });

        switchVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                mSetting.setVibration(isChecked);

                databaseHelper.updateSettingBooleanAtColumn("vibration",
                        isChecked);
            }
        });

        switchFaceDetection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                mSetting.setFaceDetection(isChecked);

                databaseHelper.updateSettingBooleanAtColumn("faceDetection",
                        isChecked);
            }
        });

        switchAmPm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                mSetting.setAmPm(isChecked);

                databaseHelper.updateSettingBooleanAtColumn("amPm",
                        isChecked);

                // handleNotification runs after the new value is written, so it runs with the
                // updated setting both in mSetting and in the database.
                AlarmManagerHelper.handleNotification(mContext);
            }
        });

        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                mSetting.setNotification(isChecked);

                databaseHelper.updateSettingBooleanAtColumn("notification",
                        isChecked);

                // Toggling notifications takes the same path as the AM/PM switch: save, then let
                // AlarmManagerHelper react.
                AlarmManagerHelper.handleNotification(mContext);
            }
        });
    }

    /**
     * Find every text view from XML and init them with value from database
     */
    private void findAndFillTextView() {
        textFavoriteTone = (TextView) findViewById(R.id.textview_favorite_tone);
        textCameraOrientation = (TextView) findViewById(R.id.textview_camera_orientation);

        // When the stored tone equals SettingData.NO_TONE, no lookup happens and the "nothing"
        // string is shown instead of a title.
        if (!mSetting.getFavoriteTone().equals(SettingData.NO_TONE)) {
            Ringtone tone = RingtoneManager.getRingtone(mContext, mSetting.getFavoriteTone());
            textFavoriteTone.setText(tone.getTitle(mContext));
        } else {
            textFavoriteTone.setText(mContext.getResources()
                    .getString(R.string.general_nothing));
        }

        // The orientation label text comes from mSetting, so it matches the same flag the
        // orientation dialog writes.
        textCameraOrientation.setText(mSetting.getTextCameraOrientation());
    }

    /**
     * Handle tone action when a radio button is pressed at the specified position
     * @param position The position of the radio button selected
     */
    private void toneActionFromPosition(int position) {
        switch (position) {

            case 0: // "System ringtone"
                // TYPE_ALL lists every tone category, and the silent entry is hidden, so the
                // picker should return a real tone URI.
                Intent toneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(toneIntent, SETTING_SELECT_RINGTONE);
                break;

            case 1: // "Browse music"
                // First, let's check permissions
                checkBrowseAudio();
                break;
        }
    }

    //endregion
}
