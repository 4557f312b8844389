/*
 * Shows the saved countdown timers as cards in a list, runs each card's countdown on the main
 * thread, and rings, vibrates and raises the alarm volume when one reaches zero. Rows come from
 * the database through a cursor adapter. Its holders own their countdown and move a timer through
 * fresh, playing, paused and ringing states, writing state and remaining seconds back on each
 * change. The fragment owns the one media player, vibrator, volume ramp and wake lock that all
 * cards share, so every card goes through the same start and stop methods. Database, settings,
 * purchase, ad counter and bottom bar are read from the host activity, which must be Home.
 */
package com.gardavex.snapmeup.fragment;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.CreateTimer;
import com.gardavex.snapmeup.Home;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.adapter.CursorRecyclerViewAdapter;
import com.gardavex.snapmeup.helper.AdCounterHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.model.TimerRecord;
import com.gardavex.snapmeup.util.AnimationUtil;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.roughike.bottombar.BottomBar;

public class TimerHomeFragment extends Fragment {
    /**
     * Length of the whole volume ramp; setAudioManagerVolume divides it by the wanted volume to
     * get the delay between steps.
     */
    public static final int INCREASE_VOLUME_DURATION = 5000;       //must be in millisecond

    private static final String TIMER_WAKELOCK_TAG = "TimerWakelock";
    private Context mContext;
    private View inflatedView;
    private TimerAdapter timerAdapter;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;

    private Vibrator mVibrator;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Alarm stream volume read before a tone starts, and written back by stopPlaying or by a
     * failed start.
     */
    private int originalVolumeAudioReset;
    /**
     * Ramp state shared with increaseVolumeRUN: the target taken from the timer, the step reached
     * so far, and the milliseconds between steps.
     */
    private int wantedVolume;
    private int currentVolume;
    private int volumeInterval;
    /**
     * Created with the fragment, so the ramp steps run on that thread's looper; stopPlaying clears
     * every step still posted.
     */
    private Handler increaseVolumeHandler = new Handler();
    /**
     * Vibrate pattern in milliseconds: no delay, 500 on, 2000 off; startVibration repeats it from
     * index 0 until cancelled.
     */
    private long[] vibratorPattern = {0, 500, 2000};

    /**
     * Created on the first acquire and set back to null on release, so each acquire after a
     * release builds a new lock.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by onResume and cleared by onPause; a countdown that ends while this is false brings the
     * task to the front.
     */
    private boolean isAppVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_home_timer, container, false);
        setHasOptionsMenu(true);
        mContext = getActivity();

        // Runs before the adapter exists, so no card is bound from a timer still marked as
        // playing; the list's cursor is loaded later by onResume through refresh.
        getDatabaseHelper().consumeAllPlayingTimer();

        initialize();

        return inflatedView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items from another fragment's menu don't stay next to the create item.
        menu.clear();
        inflater.inflate(R.menu.menu_home_timer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_create_timer:
                // When the counter says an ad is due, the editor opens only after the ad closes;
                // otherwise the action is counted and the editor opens at once. No id extra is
                // passed, unlike a card tap.
                if (getAdCounterHelper() != null && getAdCounterHelper().shouldShowAd(getPurchase().getPremium())) {
                    AdListener adListener = new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            getAdCounterHelper().reloadAd();
                            Intent mIntent = new Intent(mContext, CreateTimer.class);
                            startActivity(mIntent);
                        }
                    };
                    getAdCounterHelper().showAd(adListener);
                }
                else {
                    if (getAdCounterHelper() != null) {
                        getAdCounterHelper().addAction();
                    }
                    Intent mIntent = new Intent(mContext, CreateTimer.class);
                    startActivity(mIntent);
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        isAppVisible = true;
        // Reloads every timer from the database each time the fragment comes back, which picks up
        // changes saved while it was away and updates the empty view.
        timerAdapter.refresh();
    }

    @Override
    public void onPause() {
        isAppVisible = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The running countdowns would be lost with the views, so visible playing timers are saved
        // as paused with their time left; a plain stop leaves them running.
        if (getActivity().isChangingConfigurations()) {                //screen rotate
            timerAdapter.pauseAllPlayingTimer();
        }
    }

    @Override
    public void onDestroy() {
        // Sound, vibration and the wake lock are shared by all cards, so they are stopped here
        // before the views go.
        stopPlaying();
        stopVibration();
        releaseWakelock();
        // The countdowns go with the fragment: one ending later would reach for the gone activity.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TimerAdapter.ViewHolder holder = (TimerAdapter.ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder.countDownTimer != null) {
                holder.countDownTimer.cancel();
            }
        }
        if (timerAdapter.getCursor() != null) {
            timerAdapter.getCursor().close();
        }
        super.onDestroy();
    }

    private void initialize() {
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        emptyLayout = (LinearLayout) inflatedView.findViewById(R.id.layout_empty);

        findAndSetRecyclerView();
    }

    private void findAndSetRecyclerView() {
        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recyclerview_timer);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Starts with no cursor; onResume's refresh supplies the first one.
        timerAdapter = new TimerAdapter(getActivity(), null);
        recyclerView.setAdapter(timerAdapter);
    }

    /**
     * synchronized guards the lazy creation; a lock that is already held is not acquired again, so
     * repeated starts keep a single hold.
     */
    public synchronized void acquireWakelock() {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TIMER_WAKELOCK_TAG);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * One release undoes the single hold that acquireWakelock keeps; the field is cleared so the
     * next acquire creates a new lock.
     */
    public void releaseWakelock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void releaseWakelockNoTimerOn() {    //release wake lock if no visible timer is playing or has its time up
        boolean isReleaseTime = true;

        // Only rows with a view on screen are checked, since the holders are where the live state
        // is kept; an empty list releases the lock.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TimerAdapter.ViewHolder holder = (TimerAdapter.ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder.timer.getState() == TimerRecord.STATE_PLAYING || holder.timer.getState() == TimerRecord.STATE_RINGING) {     //playing or time up
                isReleaseTime = false;
                break;
            }
        }

        if (isReleaseTime) {
            releaseWakelock();
        }
    }

    private class TimerAdapter extends CursorRecyclerViewAdapter<TimerAdapter.ViewHolder> {

        public TimerAdapter(Activity activity, Cursor cursor) {
            super(activity, cursor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_timer, parent, false);
            ViewHolder vh = new ViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
            // A new TimerRecord is built from the row on each bind, so until setTimer the holder's
            // old record still carries the state of the timer it showed before.
            TimerRecord myTimer = getDatabaseHelper().fillTimerFromCursor(cursor);
            myTimer.setContext(mContext);

            // A holder taken for another timer stops the countdown it ran; that timer is paused
            // with its time left, as on a rotation.
            if (viewHolder.countDownTimer != null && viewHolder.timer.getState() == TimerRecord.STATE_PLAYING && viewHolder.timer.getId() != myTimer.getId()) {
                viewHolder.countDownTimer.cancel();
                viewHolder.countDownTimer = null;
                getDatabaseHelper().updateTimerState(viewHolder.timer.getId(), TimerRecord.STATE_PAUSED);
                getDatabaseHelper().updateTimerRemaining(viewHolder.timer.getId(), viewHolder.timer.getRemaining());
            }
            // From here on the holder's timer is this row, which every listener below reads when
            // clicked.
            viewHolder.setTimer(myTimer);
            viewHolder.styleCard();

            // The stored colour string must be one Color.parseColor accepts, such as #RRGGBB, or
            // the bind throws.
            viewHolder.cardView.setCardBackgroundColor(Color.parseColor(myTimer.getColor()));
            // Remaining time is kept in whole seconds and split into minutes and seconds for the
            // two labels.
            viewHolder.textMinute.setText(String.valueOf(TimerRecord.getMinuteFromTime(myTimer.getRemaining())) + "min");
            viewHolder.textSecond.setText(String.valueOf(TimerRecord.getSecondFromTime(myTimer.getRemaining())) + "s");
            viewHolder.textName.setText(myTimer.getName());
            // The listeners are the holder's own fields, so they act on whatever timer is bound at
            // the time of the click.
            viewHolder.resetButton.setOnClickListener(viewHolder.resetLST);
            viewHolder.actionButton.setColorFilter(Color.parseColor(myTimer.getColor()));
            viewHolder.actionButton.setOnClickListener(viewHolder.actionLST);
        }

        /**
         * Fetches a new cursor over all timers, swaps it into the adapter and shows the empty
         * layout when it has no rows.
         */
        public void refresh() {
            Cursor timerCursor = getDatabaseHelper().getAllTimerCursor();
            changeCursor(timerCursor);
            handleEmptyLayout();
        }

        public void handleEmptyLayout() {
            // A null cursor, as before the first refresh, counts as empty.
            if (getCursor() != null && getCursor().getCount() > 0) {
                emptyLayout.setVisibility(View.GONE);
            }
            else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }

        public void pauseAllPlayingTimer() {    //pause all visible playing timers and save their state
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                TimerAdapter.ViewHolder holder = (TimerAdapter.ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

                // Only playing timers change; a ringing timer keeps ringing, and paused or fresh
                // ones are left alone. The seconds saved are the last value the countdown's tick
                // wrote.
                if (holder.timer.getState() == TimerRecord.STATE_PLAYING) {             //playing
                    holder.timer.setState(TimerRecord.STATE_PAUSED);                   //paused
                    getDatabaseHelper().updateTimerState(holder.timer.getId(), holder.timer.getState());
                    getDatabaseHelper().updateTimerRemaining(holder.timer.getId(), holder.timer.getRemaining());
                    if (holder.countDownTimer != null) {
                        holder.countDownTimer.cancel();
                        holder.countDownTimer = null;
                    }
                    holder.styleCard();
                }
            }
        }

        /**
         * Holds one card's views, the TimerRecord bound to it and the countdown, if any, that runs
         * it; a plain tap opens the editor and a long press offers deletion.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public TimerRecord timer;
            public CountDownTimer countDownTimer;
            public AnimatorSet animatorSet;

            public CardView cardView;
            public TextView textMinute;
            public TextView textSecond;
            public TextView textName;
            public ImageButton actionButton;
            public ImageButton resetButton;

            public ViewHolder(View view) {
                super(view);

                cardView = (CardView) view.findViewById(R.id.cardview);
                textMinute = (TextView) view.findViewById(R.id.textview_bold);
                textSecond = (TextView) view.findViewById(R.id.textview_normal);
                textName = (TextView) view.findViewById(R.id.textview_name);
                actionButton = (ImageButton) view.findViewById(R.id.button_action);
                resetButton = (ImageButton) view.findViewById(R.id.button_reset);

                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Before leaving for the editor, every visible playing timer is paused and any
                // ringing sound, vibration and wake lock are stopped.
                pauseAllPlayingTimer();
                stopPlaying();
                stopVibration();
                releaseWakelock();

                //show ad if needed
                if (getAdCounterHelper() != null && getAdCounterHelper().shouldShowAd(getPurchase().getPremium())) {
                    // The id is taken at the tap, as the holder may be rebound to another row
                    // before the ad closes.
                    final int timerId = timer.getId();
                    AdListener adListener = new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            getAdCounterHelper().reloadAd();

                            //start activity after the ad is closed
                            Intent mIntent = new Intent(mContext, CreateTimer.class);
                            mIntent.putExtra("id", timerId);
                            startActivity(mIntent);
                        }
                    };
                    getAdCounterHelper().showAd(adListener);
                }
                else {
                    if (getAdCounterHelper() != null) {
                        getAdCounterHelper().addAction();
                    }
                    Intent mIntent = new Intent(mContext, CreateTimer.class);
                    // The id tells the editor which timer to load.
                    mIntent.putExtra("id", timer.getId());
                    startActivity(mIntent);
                }
            }

            @Override
            public boolean onLongClick(View view) {
                // The same stop as a tap, so nothing keeps running behind the dialog.
                pauseAllPlayingTimer();
                stopPlaying();
                stopVibration();
                releaseWakelock();

                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_delete);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView textView = (TextView) dialog.findViewById(R.id.textview_dialog_delete);
                textView.setText(mContext.getResources().getString(R.string.dialog_delete_timer));

                Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                View.OnClickListener deleteLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes the row by id and reloads the list, which removes the card and
                        // may bring up the empty layout.
                        getDatabaseHelper().deleteTimer(timer.getId());
                        refresh();
                        dialog.dismiss();
                    }
                };

                View.OnClickListener cancelLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                };

                dialogButtonDelete.setOnClickListener(deleteLST);
                dialogButtonCancel.setOnClickListener(cancelLST);

                dialog.show();

                // Returning true consumes the long press, so the plain click doesn't also fire.
                return true;
            }

            public void setTimer(TimerRecord myTimer) {
                timer = myTimer;
            }

            /**
             * Sets icon, reset visibility, alpha and elevation from the state: fresh cards are
             * dimmed at 2dp, the other three states are full at 4dp, and only a paused card shows
             * reset. A state outside these four leaves the views as they were.
             */
            public void styleCard() {
                switch (timer.getState()) {
                    case TimerRecord.STATE_FRESH: //dormant
                        actionButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_hourglass_full_play_white_24dp));
                        resetButton.setVisibility(View.INVISIBLE);

                        actionButton.setAlpha(0.8f);
                        textMinute.setAlpha(0.6f);
                        textSecond.setAlpha(0.6f);
                        textName.setAlpha(0.6f);
                        ViewCompat.setElevation(cardView, Util.convertDPtoPX(mContext, 2));
                        break;

                    case TimerRecord.STATE_PLAYING: //playing
                        actionButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_pause_black_24dp));
                        resetButton.setVisibility(View.INVISIBLE);

                        actionButton.setAlpha(1f);
                        textMinute.setAlpha(1f);
                        textSecond.setAlpha(1f);
                        textName.setAlpha(1f);
                        ViewCompat.setElevation(cardView, Util.convertDPtoPX(mContext, 4));
                        break;

                    case TimerRecord.STATE_PAUSED: //paused
                        actionButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_hourglass_full_play_white_24dp));
                        resetButton.setVisibility(View.VISIBLE);

                        actionButton.setAlpha(1f);
                        textMinute.setAlpha(1f);
                        textSecond.setAlpha(1f);
                        textName.setAlpha(1f);
                        ViewCompat.setElevation(cardView, Util.convertDPtoPX(mContext, 4));
                        break;

                    case TimerRecord.STATE_RINGING: //time up
                        actionButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_done_white_24dp));
                        resetButton.setVisibility(View.INVISIBLE);

                        actionButton.setAlpha(1f);
                        textMinute.setAlpha(1f);
                        textSecond.setAlpha(1f);
                        textName.setAlpha(1f);
                        ViewCompat.setElevation(cardView, Util.convertDPtoPX(mContext, 4));
                        break;
                }
            }

            private CountDownTimer getCountDownTimer() {
                // Remaining is in seconds, so 90 seconds gives a countdown of 91000 ms ticking
                // every 1000 ms.
                int durationInMillis = (timer.getRemaining() + 1) * 1000;      //one extra second so the countdown ends on 0 rather than 1
                CountDownTimer countDownTimer = new CountDownTimer(durationInMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // millisUntilFinished / 1000L is long division, so it truncates before
                        // Math.round sees it; a tick at 91000 ms stores 90 and a tick at 1000 ms
                        // stores 0. Each tick updates the record in memory only; the database is
                        // written on pause, finish or reset.
                        timer.setRemaining(Math.round(millisUntilFinished / 1000L) - 1);  //subtract the extra second added above
                        textMinute.setText(String.valueOf(TimerRecord.getMinuteFromTime(timer.getRemaining())) + "min");
                        textSecond.setText(String.valueOf(TimerRecord.getSecondFromTime(timer.getRemaining())) + "s");
                    }

                    @Override
                    public void onFinish() {
                        // Runs when the time is up; if the app is in the background its task is
                        // moved to the front so the ringing card can be seen.
                        if (!isAppVisible) {
                            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                            am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME); //bring app to front when a timer finishes
                        }

                        // Switches the bottom bar to position 1 so the host shows that tab while
                        // the card rings.
                        getBottomBar().selectTabAtPosition(1);

                        timer.setState(TimerRecord.STATE_RINGING);      //time up
                        getDatabaseHelper().updateTimerState(timer.getId(), timer.getState());

                        // Remaining is forced to 0 even if the last tick stored a higher value.
                        timer.setRemaining(0);
                        getDatabaseHelper().updateTimerRemaining(timer.getId(), timer.getRemaining());
                        textMinute.setText("0min");
                        textSecond.setText("0s");

                        styleCard();
                        // startPlaying does nothing if another finished timer already has a tone
                        // playing, so tones don't stack; vibration is started again on each
                        // finish.
                        startPlaying(timer);
                        startVibration();

                        // Kept in the field so the action button's ringing case can remove its
                        // listeners when the user dismisses the card.
                        animatorSet = AnimationUtil.getHulaHop(mContext, cardView, 8);
                        animatorSet.start();
                    }
                };
                return countDownTimer;
            }

            /**
             * Steps the bound timer through its states: fresh or paused start a countdown from the
             * remaining seconds and take the wake lock, playing pauses and may free the lock,
             * ringing goes back to fresh with the full duration and stops sound and vibration.
             */
            public View.OnClickListener actionLST = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (timer.getState()) {
                        case TimerRecord.STATE_FRESH: //dormant
                            timer.setState(TimerRecord.STATE_PLAYING);
                            countDownTimer = getCountDownTimer();
                            countDownTimer.start();
                            acquireWakelock();
                            break;

                        case TimerRecord.STATE_PLAYING: //playing
                            timer.setState(TimerRecord.STATE_PAUSED);
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            // The state was set to paused first, so this card no longer counts
                            // when the visible cards are checked.
                            releaseWakelockNoTimerOn();
                            break;

                        case TimerRecord.STATE_PAUSED: //paused
                            timer.setState(TimerRecord.STATE_PLAYING);
                            countDownTimer = getCountDownTimer();
                            countDownTimer.start();
                            acquireWakelock();
                            break;

                        case TimerRecord.STATE_RINGING: //time up
                            timer.setState(TimerRecord.STATE_FRESH);
                            timer.setRemaining(timer.getDuration());
                            getDatabaseHelper().updateTimerRemaining(timer.getId(), timer.getRemaining());

                            if (animatorSet != null) {
                                animatorSet.removeAllListeners();
                            }
                            textMinute.setText(String.valueOf(TimerRecord.getMinuteFromTime(timer.getRemaining())) + "min");
                            textSecond.setText(String.valueOf(TimerRecord.getSecondFromTime(timer.getRemaining())) + "s");
                            stopPlaying();
                            stopVibration();
                            // As with pause, the state is already fresh, so this card is not
                            // counted as on.
                            releaseWakelockNoTimerOn();
                            break;
                    }
                    // Every branch ends here, saving the new state and remaining seconds and
                    // restyling the card, so the database matches what the card shows.
                    getDatabaseHelper().updateTimerState(timer.getId(), timer.getState());
                    getDatabaseHelper().updateTimerRemaining(timer.getId(), timer.getRemaining());
                    styleCard();
                }
            };

            /**
             * Shown only on paused cards by styleCard; puts the timer back to its full duration
             * and drops any countdown, leaving the wake lock as it is.
             */
            public View.OnClickListener resetLST = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timer.setState(TimerRecord.STATE_FRESH);
                    getDatabaseHelper().updateTimerState(timer.getId(), timer.getState());

                    timer.setRemaining(timer.getDuration());
                    getDatabaseHelper().updateTimerRemaining(timer.getId(), timer.getRemaining());

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }

                    textMinute.setText(String.valueOf(TimerRecord.getMinuteFromTime(timer.getRemaining())) + "min");
                    textSecond.setText(String.valueOf(TimerRecord.getSecondFromTime(timer.getRemaining())) + "s");

                    styleCard();
                }
            };
        }
    }

    private void startPlaying(TimerRecord timer) {
        // Only the first timer to finish creates a player; the alarm volume read here is the one
        // stopPlaying puts back.
        if (mediaPlayer == null) {
            originalVolumeAudioReset = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            wantedVolume = timer.getVolume();
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(mContext, getSetting().getFavoriteTone());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                // Volume is set before prepare and start, so the tone begins either silent for the
                // ramp or at the wanted level.
                setAudioManagerVolume();
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception exc) {
                // No tone, or one that can't be played: the timer rings silent and the unprepared
                // player is let go, with the volume ramp and the alarm volume put back.
                mediaPlayer.release();
                mediaPlayer = null;
                increaseVolumeHandler.removeCallbacksAndMessages(null);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolumeAudioReset, 0);
            }
        }
    }

    private void stopPlaying() {
        // Does nothing when no tone is playing, so tap, long press and destroy can call it at any
        // time.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            increaseVolumeHandler.removeCallbacksAndMessages(null);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolumeAudioReset, 0);   //reset volume to normal after timer stop playing
        }
    }

    private void setAudioManagerVolume() {
        // With progressive volume on, the alarm stream starts silent and steps up by one each
        // interval; a wanted volume of 0 skips the ramp, which also keeps the division below from
        // dividing by zero.
        if (getSetting().getProgressiveVolume() && wantedVolume != 0) {
            currentVolume = 0;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);   //start from silence before the gradual increase
            // A wanted volume of 7 gives round(5000 / 7) = 714 ms per step, so eight runs set 0 to
            // 7 and reach 7 at about 4998 ms.
            volumeInterval = (int) Math.round((double) INCREASE_VOLUME_DURATION / wantedVolume);              //in milliseconds
            increaseVolumeHandler.post(increaseVolumeRUN); //gradually increase volume till each kick reach wanted volume
        }
        else {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, wantedVolume, 0);
        }
    }

    /**
     * Each run writes the current step; once that step reaches the target it writes the target and
     * stops posting, else it moves up one and posts itself again after volumeInterval.
     */
    private Runnable increaseVolumeRUN = new Runnable() {
        @Override
        public void run() {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
            if (currentVolume >= wantedVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, wantedVolume, 0);
                increaseVolumeHandler.removeCallbacks(increaseVolumeRUN);
            }
            else {
                currentVolume++;
                increaseVolumeHandler.postDelayed(increaseVolumeRUN, volumeInterval);
            }
        }
    };

    private void startVibration() {
        // The vibrator is kept in the field on each ring so stopVibration has it to cancel later.
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (getSetting().getVibration() && mVibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder attrs = new AudioAttributes.Builder();
                attrs.setUsage(AudioAttributes.USAGE_ALARM);
                final AudioAttributes audioAttributes = attrs.build();
                // Repeat index 0 loops the whole pattern until cancel; on Lollipop and later the
                // alarm usage is passed with it.
                mVibrator.vibrate(vibratorPattern, 0, audioAttributes);
            }
            else {
                mVibrator.vibrate(vibratorPattern, 0);
            }
        }
    }

    public void stopVibration() {
        // Cancel runs only while the vibration setting is on and the device has a vibrator, the
        // same test startVibration makes.
        if (mVibrator != null && getSetting().getVibration() && mVibrator.hasVibrator()) {
            mVibrator.cancel();
        }
    }

    /**
     * The getters below cast the host to Home and read its shared objects, so they need the
     * fragment attached to a Home activity.
     */
    private DatabaseHelper getDatabaseHelper() { return ((Home) getActivity()).databaseHelper; }

    private SettingData getSetting() { return ((Home) getActivity()).mSetting; }

    private PurchaseData getPurchase() { return ((Home) getActivity()).mPurchase; }

    private AdCounterHelper getAdCounterHelper() { return ((Home) getActivity()).adCounterHelper; }

    private BottomBar getBottomBar() { return ((Home) getActivity()).bottomBar; }

    /**
     * Task of the host activity, used to move the app to the front when a timer ends in the
     * background.
     */
    private int getTaskId() { return ((Home) getActivity()).getTaskId(); }
}
