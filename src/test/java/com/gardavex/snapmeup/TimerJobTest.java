/*
 * Robolectric tests of timers created, run, paused, reset, edited and deleted from Home's Timer
 * tab. setUp gives every media source a ten-minute length and keeps the most recently created
 * MediaPlayer. It also pauses the Choreographer, builds Home and opens the Timer tab. createTimer
 * goes through CreateTimer's duration dialog and then reloads Home's list. row() reads the
 * database in list order, card() finds the view holder at a position, and idle() advances the
 * looper clock in 100 ms steps. As the assertions read the state, it is 1 after start, 2 after a
 * second tap, 3 once the countdown runs out, and 0 after done or reset.
 */
package com.gardavex.snapmeup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardavex.snapmeup.model.TimerRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: timers from Home's Timer tab. */
@RunWith(RobolectricTestRunner.class)
public class TimerJobTest {

    /**
     * The controller is kept so that tests can pause, resume or destroy Home.
     */
    private ActivityController<Home> controller;
    private Home home;
    /**
     * Overwritten on every creation, so it always refers to the latest player.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        // A duration of 600000 ms with no preparation delay keeps the ringing tone playing through
        // every check.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // The ringing card's animation loops until stopped: frames follow the looper's clock.
        ShadowChoreographer.setPaused(true);
        // setup() runs Home through create, start and resume before the tab click.
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
        home.findViewById(R.id.tab_timer).performClick();
    }

    /** Opens CreateTimer from the Timer tab's menu, sets the duration to 15 + step * 15 s and saves. */
    private void createTimer(int step) {
        shadowOf(home).clickMenuItem(R.id.menu_create_timer);
        // CreateTimer is built from the intent that Home's menu started.
        CreateTimer createTimer = Robolectric.buildActivity(CreateTimer.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Progress 0, 3 and 7 give 15, 60 and 120 seconds.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_duration)).setProgress(step);
        // Confirming writes the chosen duration into CreateTimer before save.
        dialog.findViewById(R.id.button_ok).performClick();
        shadowOf(createTimer).clickMenuItem(R.id.menu_save);
        assertTrue(createTimer.isFinishing());
        // Pausing and resuming makes Home reload the list from the database; idle(0) then runs one
        // 100 ms step so the new card is laid out.
        controller.pause().resume();
        idle(0);
    }

    private View card(int position) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerview_timer);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // works only for visible rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The timer row at this place of the list (longest first). */
    private TimerRecord row(int position) {
        // Cursor order is the list order; the cursor is closed after each read.
        Cursor cursor = home.databaseHelper.getAllTimerCursor();
        cursor.moveToPosition(position);
        TimerRecord timer = home.databaseHelper.fillTimerFromCursor(cursor);
        cursor.close();
        return timer;
    }

    /** Runs the looper's clock in steps of 100 ms (the paused Choreographer draws once a step). */
    private void idle(int seconds) {
        // The loop runs seconds * 10 + 1 times, so idle(16) is 16.1 s and idle(0) is a single 100
        // ms step.
        for (int i = 0; i <= seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void timerCreatedCountsDownAndRingsOnTheTimerTab() {
        // A 15 s timer.
        createTimer(0);
        AudioManager audioManager = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(home.getString(R.string.default_timer_name),
                ((TextView) card(0).findViewById(R.id.textview_name)).getText().toString());
        // A new timer's volume defaults to the alarm stream's maximum.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), row(0).getVolume());
        card(0).findViewById(R.id.button_action).performClick();
        assertEquals(1, row(0).getState());
        // Leaving the tab shows that ringing brings the Timer tab back by itself.
        home.findViewById(R.id.tab_alarm).performClick();

        // 16.1 s runs past the 15 s duration, so the timer must be ringing.
        idle(16);
        assertEquals(3, row(0).getState());
        assertTrue(home.findViewById(R.id.tab_timer).isSelected());
        assertTrue(player.isPlaying() && player.isLooping());
        // After six more seconds, the alarm stream volume has to equal the timer's saved volume.
        idle(6);
        assertEquals(row(0).getVolume(), audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Done stops both sound and vibration, and the remaining time goes back to the full 15 s.
        card(0).findViewById(R.id.button_action).performClick();
        assertEquals(0, row(0).getState());
        assertEquals(15, row(0).getRemaining());
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void pauseKeepsRemainingAndResetRestoresDuration() {
        // A 60 s timer.
        createTimer(3);
        View action = card(0).findViewById(R.id.button_action);
        action.performClick();
        // After about 10 s of running, the second tap pauses the timer.
        idle(10);
        action.performClick();
        int remaining = row(0).getRemaining();
        assertEquals(2, row(0).getState());
        // With a delta of 1 the ints are compared as doubles, so any remaining time from 49 to 51
        // passes.
        assertEquals(50, remaining, 1);
        // Ten more seconds while paused must leave the remaining time unchanged.
        idle(10);
        assertEquals(remaining, row(0).getRemaining());

        card(0).findViewById(R.id.button_reset).performClick();
        assertEquals(0, row(0).getState());
        // Reset restores the full 60 s.
        assertEquals(60, row(0).getRemaining());
    }

    @Test
    public void tapModifiesThatTimerAndLongPressDeletesIt() {
        createTimer(0);
        // Timers of 15 s and 30 s; longest first puts the 30 s timer at row 0.
        createTimer(1);
        int id = row(0).getId();
        card(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(id, intent.getIntExtra("id", -1));
        CreateTimer createTimer = Robolectric.buildActivity(CreateTimer.class, intent).setup().get();
        // The time area of the toolbar reopens the duration dialog; step 7 sets 120 s.
        createTimer.findViewById(R.id.toolbar_layout_time).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_duration)).setProgress(7);
        dialog.findViewById(R.id.button_ok).performClick();
        shadowOf(createTimer).clickMenuItem(R.id.menu_save);
        assertEquals(120, home.databaseHelper.getTimerFromId(id).getDuration());
        // The other timer keeps its 15 s.
        assertEquals(15, row(1).getDuration());

        // Reloads the list so that card 0 shows the edited row before the long press.
        controller.pause().resume();
        idle(0);
        card(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        // Only the 15 s timer is left.
        assertEquals(1, home.databaseHelper.getAllTimerCursor().getCount());
        assertEquals(15, row(0).getDuration());
    }

    @Test
    public void aTimerStillRunningWhenHomeIsDestroyedEndsWithIt() {
        createTimer(0);
        card(0).findViewById(R.id.button_action).performClick();
        // Home is destroyed while the 15 s countdown is running.
        controller.pause().stop().destroy();
        // The countdown would have ended here, on a fragment with no activity.
        idle(16);
    }

    @Test
    public void aRunningTimerScrolledAwayIsPausedNotRunOnAnotherRow() {
        // Twelve timers, the first at 30 s and the rest at 15 s. Longest first, the 30 s timer is
        // row 0 and card 0.
        for (int i = 0; i < 12; i++) {
            TimerRecord timer = new TimerRecord(home);
            timer.setDuration(i == 0 ? 30 : 15);
            timer.setRemaining(timer.getDuration());
            home.databaseHelper.saveTimerRecord(timer);
        }
        controller.pause().resume();
        idle(0);
        card(0).findViewById(R.id.button_action).performClick();
        // The first timer runs for about 5 s before the scroll.
        idle(5);
        // A user's scroll to the end: the first card's holder is taken for a row below.
        for (int i = 0; i < 10; i++) {
            ((RecyclerView) home.findViewById(R.id.recyclerview_timer)).scrollBy(0, 100);
            idle(0);
        }
        // Another 25 s would end a running 30 s timer. The checks therefore show it was paused at
        // about 25 s left, and that no other row was started.
        idle(25);
        assertEquals(2, row(0).getState());
        assertEquals(25, row(0).getRemaining(), 1);
        for (int i = 1; i < 12; i++) {
            assertEquals(0, row(i).getState());
        }
    }

    @Test
    public void aToneThatCannotPlayLeavesTheTimerSilentAndDoneStillStopsIt() {
        // ASSERT makes any call made in an invalid player state fail the test, so the code must
        // not drive a player whose source failed to load.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // Setting the favorite tone as the data source throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(home, home.mSetting.getFavoriteTone()), new IOException());
        createTimer(0);
        card(0).findViewById(R.id.button_action).performClick();
        idle(16);
        // The timer still reaches the ringing state without sound, and done still resets it.
        assertEquals(3, row(0).getState());
        card(0).findViewById(R.id.button_action).performClick();
        assertEquals(0, row(0).getState());
    }
}
