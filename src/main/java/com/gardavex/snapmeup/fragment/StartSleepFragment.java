/*
 * Lets the user pick a sleep tone, either one of the bundled raw sounds or an audio file from the
 * system picker, and hands its URI to the host HelpSleep activity. Tapping the tone layout opens a
 * two-row dialog: row 0 opens a sound dialog where SoundAdapter previews sounds in a loop with one
 * MediaPlayer, and row 1 checks storage permission and then starts ACTION_GET_CONTENT. Both paths
 * set toneUri and end in checkToneAndStart. The host must be HelpSleep, because the getters cast
 * it and read its public fields.
 */
package com.gardavex.snapmeup.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.HelpSleep;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.adapter.RadioListViewAdapter;
import com.gardavex.snapmeup.util.FileUtil;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdView;

public class StartSleepFragment extends Fragment {

    /**
     * Layout inflated in onCreateView; initialize and its helpers look up views in it, so it must
     * be set before initialize runs.
     */
    private View inflatedView;
    /**
     * The host activity, set in onCreateView and used for dialogs, resources and permission
     * checks.
     */
    private Context mContext;

    /**
     * Request code for the audio picker; onRequestPermissionsResult also treats a result with this
     * code as the answer to the storage request.
     */
    private static final int SLEEPY_BROWSE_MUSIC = 0;
    /**
     * Tone the user chose, either a picked content URI or a raw resource URI; it is passed on only
     * after checkToneAndStart accepts it.
     */
    private Uri toneUri;

    /**
     * Stores the view and context before initialize, because initialize's helpers read both
     * fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_sleep_start, container, false);
        mContext = getActivity();

        initialize();

        return inflatedView;
    }

    /**
     * Only a RESULT_OK answer from the picker is used; a cancelled pick or a result without a URI
     * leaves toneUri unchanged and starts nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case SLEEPY_BROWSE_MUSIC:
                    if(data.getData()!=null){
                        toneUri = data.getData();
                        checkToneAndStart();
                    }
                    break;
            }
        }
    }

    /**
     * On a grant the picker opens at once, so the user need not tap Music again; a denial or an
     * empty result array shows a snackbar in the host's big layout, passing the host's ad view in
     * the views array. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case SLEEPY_BROWSE_MUSIC:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)   {
                    browseAudio();
                }
                else    {
                    View[] viewUp = {getAdView()};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, getBigLayout(), viewUp);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Opens the picker only when storage permission is already granted; otherwise it asks and
     * leaves opening to onRequestPermissionsResult.
     */
    private void checkBrowseAudio() {
        if(ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )  {
            View[] viewUp = {getAdView()};
            PermissionUtil.requestStoragePermission(getActivity(), getBigLayout(), viewUp);
        }
        else    {
            browseAudio();
        }
    }

    /**
     * Any audio MIME type is accepted; the chooser title comes from a string resource, and the
     * result arrives in onActivityResult under SLEEPY_BROWSE_MUSIC.
     */
    private void browseAudio() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                mContext.getResources().getString(R.string.dialog_select_music)),
                SLEEPY_BROWSE_MUSIC);
    }


    private void initialize()   {
        cleanToolbar();
        findAndSetToneLayout();
    }

    /**
     * Each tap builds a new dialog whose row order, sounds at 0 and music at 1, must match the
     * cases in toneActionFromPosition.
     */
    private void findAndSetToneLayout() {
        RelativeLayout toneLayout = (RelativeLayout) inflatedView.findViewById(R.id.layout_tone);
        toneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_radio_listview);
                // A transparent window background keeps the default dialog frame from showing
                // around the layout.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ListView mListview = (ListView)dialog.findViewById(R.id.listview_radio);
                RadioListViewAdapter radioAdapter = new RadioListViewAdapter(mContext);

                String[] text = { mContext.getResources().getString(R.string.general_sounds),
                        mContext.getResources().getString(R.string.general_music) };
                Drawable image[] = {Util.getTintedDrawable(mContext.getResources().getDrawable(R.drawable.ic_audiotrack_black_24dp),
                        mContext.getResources().getColor(R.color.greyicon)),
                        Util.getTintedDrawable(mContext.getResources().getDrawable(R.drawable.ic_album_black_24dp),
                                mContext.getResources().getColor(R.color.greyicon))};
                // The text and image arrays are matched by index, so each label gets the icon at
                // the same position.
                radioAdapter.setList(text,image);

                mListview.setAdapter(radioAdapter);
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        toneActionFromPosition(position);
                        // The choice is acted on before the dialog closes; a sound dialog or
                        // picker opened by it is separate from this dialog.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Makes the host's title text visible; the view belongs to the host and is reached only
     * through getTitleTextView.
     */
    private void cleanToolbar() {
        getTitleTextView().setVisibility(View.VISIBLE);
    }

    /**
     * Position 0 opens the bundled sound dialog and 1 goes through the permission check to the
     * picker; any other position does nothing.
     */
    private void toneActionFromPosition(int position)    {
        switch (position){
            case 0: {
                createSleepSoundDialog();
                break;
            }
            case 1: {
                checkBrowseAudio();
                break;
            }
        }
    }

    /**
     * Builds the preview dialog, in which a tap on a new row plays its sound in a loop and OK
     * turns the last tapped row into a raw resource URI. Every way of closing it stops the player,
     * so no preview keeps playing after the dialog is gone.
     */
    private void createSleepSoundDialog() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sleep_sound);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final ListView mListview = (ListView)dialog.findViewById(R.id.listview_sleep_sound);
        Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

        // A new adapter per dialog owns its own player and selection, so each opening starts with
        // no row selected.
        final SoundAdapter mAdapter = new SoundAdapter(mContext);

        mListview.setAdapter(mAdapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the row already selected is ignored, so its sound keeps looping instead
                // of restarting.
                if(!mAdapter.isDoubleRowClick(position))   {
                    mAdapter.startMusicFromPosition(mListview, position);
                }
            }
        });

        View.OnClickListener okLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no row tapped, OK only closes the dialog and leaves toneUri as it was.
                // Otherwise the URI ends in the raw filename; for example, row 3 gives a path
                // ending "/raw/sea_waves".
                if(mAdapter.checkIfThereIsLast())   {
                    String path = "android.resource://com.gardavex.snapmeup/raw/" +
                            mAdapter.getSoundFilenameLastPosition();
                    toneUri = Uri.parse(path);
                    checkToneAndStart();
                }
                // The player is stopped only after the URI is built, since the preview is no
                // longer needed once a tone is chosen.
                mAdapter.stopMediaplayer();
                dialog.dismiss();;
            }
        };

        View.OnClickListener cancelLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.stopMediaplayer();
                dialog.dismiss();
            }
        };

        dialogButtonOk.setOnClickListener(okLST);
        dialogButtonCancel.setOnClickListener(cancelLST);
        // Back and a tap outside the dialog cancel it; they stop the sound like Cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mAdapter.stopMediaplayer();
            }
        });

        dialog.show();
    }


    /**
     * Only a non-null URI that FileUtil.isAudioUriValid accepts reaches the host's
     * goToFallSleepFragment; otherwise nothing happens and the user can choose again.
     */
    private void checkToneAndStart() {
        if(toneUri != null && FileUtil.isAudioUriValid(mContext, toneUri))  {
            ((HelpSleep)getActivity()).goToFallSleepFragment(toneUri);
        }
    }

    /**
     * These three getters cast the host to HelpSleep and read its public fields, so they work only
     * while the fragment is attached to that activity.
     */
    private ViewGroup getBigLayout()    {
        return ((HelpSleep)getActivity()).bigLayout;
    }

    private AdView getAdView()  {
        return  ((HelpSleep)getActivity()).mAdView;
    }

    private TextView getTitleTextView()  {
        return  ((HelpSleep)getActivity()).titleTextView;
    }


    /**
     * Lists the bundled sounds and owns the single preview MediaPlayer; the three arrays share
     * indexes, so position i names, plays and resolves to the same sound.
     */
    private class SoundAdapter extends BaseAdapter{

        private Context mContext;
        private LayoutInflater mInflater;
        private MediaPlayer mMediaplayer;

        private String[] soundsName = new String[8];
        private int[] soundsId = new int[8];
        private String[] soundsFilename = new String[8];

        /**
         * Selected row, or -1 before any tap; getView, startMusicFromPosition, isDoubleRowClick
         * and the OK button all read it.
         */
        private int lastPressedRowPosition = -1;

        public SoundAdapter(Context context)    {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            fillSoundsName();
            fillSoundsId();
            fillSoundsFilename();
        }

        /**
         * Both getters index the arrays with lastPressedRowPosition, so callers check
         * checkIfThereIsLast first, as OK does; at -1 they would throw
         * ArrayIndexOutOfBoundsException.
         */
        public String getSoundNameLastPosition()    {
            return soundsName[lastPressedRowPosition];
        }

        public String getSoundFilenameLastPosition()    {
            return soundsFilename[lastPressedRowPosition];
        }

        public boolean checkIfThereIsLast() {
            return !(lastPressedRowPosition == -1);
        }

        /**
         * The list shows seven rows, positions 0 to 6.
         */
        @Override
        public int getCount() {
            return 7;
        }

        /**
         * Item and id are just the position; callers work with the position directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are reused, so the text, the icon and the tag are set again on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.listview_sound, parent, false);
            }
            TextView textSound = (TextView) convertView.findViewById(R.id.listview_item_sound);
            textSound.setText(soundsName[position]);
            // A recycled row shows the icon only if its new position is the selected one.
            convertView.findViewById(R.id.listview_item_sound_icon)
                    .setVisibility(position == lastPressedRowPosition ? View.VISIBLE : View.GONE);

            // The tag lets startMusicFromPosition find a row's view with findViewWithTag; for
            // example, row 2 is tagged "myView2". Because it is reset on every bind, a recycled
            // view always carries its current position.
            convertView.setTag("myView" + position);

            return convertView;
        }


        /**
         * Index order here must match fillSoundsId and fillSoundsFilename, or a row would show one
         * sound's name and play another.
         */
        private void fillSoundsName()   {
            soundsName[0] = mContext.getResources().getString(R.string.sound_autumn_rain);
            soundsName[1] = mContext.getResources().getString(R.string.sound_little_river);
            soundsName[2] = mContext.getResources().getString(R.string.sound_night_field);
            soundsName[3] = mContext.getResources().getString(R.string.sound_sea_waves);
            soundsName[4] = mContext.getResources().getString(R.string.sound_underwater);
            soundsName[5] = mContext.getResources().getString(R.string.sound_waterfall);
            soundsName[6] = mContext.getResources().getString(R.string.sound_windy_cave);
            soundsName[7] = mContext.getResources().getString(R.string.sound_winter_forest);
        }

        private void fillSoundsId()   {
            soundsId[0] = R.raw.autumn_rain;
            soundsId[1] = R.raw.little_river;
            soundsId[2] = R.raw.night_field;
            soundsId[3] = R.raw.sea_waves;
            soundsId[4] = R.raw.underwater;
            soundsId[5] = R.raw.waterfall;
            soundsId[6] = R.raw.windy_cave;
            soundsId[7] = R.raw.winter_forest;
        }

        private void fillSoundsFilename()   {
            soundsFilename[0] = "autumn_rain";
            soundsFilename[1] = "little_river";
            soundsFilename[2] = "night_field";
            soundsFilename[3] = "sea_waves";
            soundsFilename[4] = "underwater";
            soundsFilename[5] = "waterfall";
            soundsFilename[6] = "windy_cave";
            soundsFilename[7] = "winter_forest";
        }


        /**
         * Moves the check icon from the old row to the tapped one, then replaces the player with a
         * looping one for the tapped sound on STREAM_MUSIC.
         */
        public void startMusicFromPosition(ListView listview, int position) {

            // findViewWithTag only finds rows that currently have a view, so oldRow is null once
            // that row has scrolled off; getView hides its icon when it is shown again. The tapped
            // new row always has a view.
            if(lastPressedRowPosition!= -1) {
                RelativeLayout oldRow = (RelativeLayout) listview.
                        findViewWithTag("myView" + String.valueOf(lastPressedRowPosition));
                if(oldRow != null) {
                    ImageView imageOldSound = (ImageView) oldRow.findViewById(R.id.listview_item_sound_icon);
                    imageOldSound.setVisibility(View.GONE);
                }
            }


            // Set before the new row is looked up, so any row bound later by getView also sees the
            // new selection.
            lastPressedRowPosition = position;


            RelativeLayout newRow = (RelativeLayout) listview.
                    findViewWithTag("myView" + String.valueOf(lastPressedRowPosition));
            ImageView imageSound = (ImageView) newRow.findViewById(R.id.listview_item_sound_icon);
            imageSound.setVisibility(View.VISIBLE);



            // A player that exists is stopped if it plays, then released before it is replaced.
            if(mMediaplayer != null)    {
                if(mMediaplayer.isPlaying()) mMediaplayer.stop();
                mMediaplayer.release();
                mMediaplayer = null;
            }

            // MediaPlayer.create returns a prepared player, so start can follow directly; looping
            // keeps the preview going until stopMediaplayer runs.
            mMediaplayer =  MediaPlayer.create(mContext, soundsId[position]);
            mMediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaplayer.setLooping(true);
            mMediaplayer.start();
        }

        /**
         * Repeat calls do nothing, because the field is set to null after release; it also does
         * nothing when no row was ever tapped.
         */
        public void stopMediaplayer()   {
            if(mMediaplayer!=null)  {
                mMediaplayer.stop();
                mMediaplayer.release();
                mMediaplayer = null;
            }
        }


        /**
         * True only when the tapped row is already selected; before the first tap it is false for
         * every row, since -1 is never a position.
         */
        public boolean isDoubleRowClick(int position)   {
            return (lastPressedRowPosition==position) ? true : false ;
        }

    }
}
