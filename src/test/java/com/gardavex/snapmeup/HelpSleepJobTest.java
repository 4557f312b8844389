/*
 * Walks the HelpSleep screen's sound picking under Robolectric. A first dialog leads to the
 * bundled sounds list, which plays each picked sound. OK then stores the sound's raw resource Uri
 * in toneUri and leaves a looped player running in FallSleepFragment. Each test installs a
 * ShadowMediaPlayer info provider giving every source 60 seconds, and openSounds also records each
 * MediaPlayer created so a test can inspect the preview player. The main looper is drained after
 * dialog steps so that posted work, such as showing the next dialog or the fragment, has run
 * before the test reads it.
 */
package com.gardavex.snapmeup;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.gardavex.snapmeup.fragment.FallSleepFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: Help me sleep, reached from Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpSleepJobTest {

    private static ListView dialogList(int id) {
        // Draining first lets a dialog opened by posted work become the latest one before its list
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** A bundled sound picked in the dialog plays looped in the fall-asleep step; the screen closes after 15 minutes. */
    @Test
    public void bundledSoundPlaysThenTheScreenCloses() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every source reports a 60000 ms duration with no preparation delay, so players
                // can start without real audio.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_go_help_sleep);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HelpSleep.class.getName(), intent.getComponent().getClassName());
        HelpSleep helpSleep = Robolectric.buildActivity(HelpSleep.class, intent).setup().get();

        helpSleep.findViewById(R.id.layout_tone).performClick();
        ListView choice = dialogList(R.id.listview_radio);
        // Row 0 of the radio list opens the bundled sounds list; it is not a sound itself.
        choice.performItemClick(choice.getChildAt(0), 0, 0);
        ListView sounds = dialogList(R.id.listview_sleep_sound);
        // Row 3 maps to the sea_waves resource checked below, so reordering the bundled sounds
        // changes the expected Uri.
        sounds.performItemClick(sounds.getChildAt(3), 3, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Uri.parse("android.resource://com.gardavex.snapmeup/raw/sea_waves"), helpSleep.toneUri);
        FallSleepFragment fall = (FallSleepFragment) helpSleep.getSupportFragmentManager().findFragmentById(R.id.sleep_fragment_box);
        // The player field is private, so reflection reads it; renaming the field breaks the test
        // here.
        Field player = FallSleepFragment.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) player.get(fall);
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(mediaPlayer.isLooping());

        // Fourteen minutes leave the screen open and one more closes it, so the close is due at 15
        // minutes of main-looper time after OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(helpSleep.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(helpSleep.isFinishing());
    }

    /** Opens the bundled sounds dialog of a new HelpSleep screen; each player made is kept in players. */
    private static HelpSleep openSounds(final List<MediaPlayer> players) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Players are added in creation order, so index 0 is the first one the sound list makes,
        // the preview of the picked sound.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        HelpSleep helpSleep = Robolectric.buildActivity(HelpSleep.class).setup().get();
        helpSleep.findViewById(R.id.layout_tone).performClick();
        ListView choice = dialogList(R.id.listview_radio);
        choice.performItemClick(choice.getChildAt(0), 0, 0);
        return helpSleep;
    }

    /** Back closes the sounds dialog and its sound with it. */
    @Test
    public void backOnTheSoundsDialogStopsTheSound() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        openSounds(players);
        ListView sounds = dialogList(R.id.listview_sleep_sound);
        sounds.performItemClick(sounds.getChildAt(3), 3, 3);
        assertTrue(players.get(0).isPlaying());

        // END is the state a released player reaches, so back must release the preview player, not
        // only pause it.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** On a short screen the first sound scrolls off before the last one is picked. */
    @Test
    @Config(qualifiers = "+land")
    public void soundPickedAfterTheFirstPickScrolledOff() {
        HelpSleep helpSleep = openSounds(new ArrayList<MediaPlayer>());
        ListView sounds = dialogList(R.id.listview_sleep_sound);
        sounds.performItemClick(sounds.getChildAt(0), 0, 0);
        sounds.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are looked up by a "myView" tag plus their position; null here shows row 0 is no
        // longer on screen.
        assertNull(sounds.findViewWithTag("myView0"));

        // After the scroll the last visible child is row 6; its pick must win although the earlier
        // checked row's view is gone, giving windy_cave.
        sounds.performItemClick(sounds.getChildAt(sounds.getChildCount() - 1), 6, 6);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("android.resource://com.gardavex.snapmeup/raw/windy_cave"), helpSleep.toneUri);
    }
}
