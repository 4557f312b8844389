/*
 * Drives six of the app's older screens under Robolectric, each built with the intent extras it
 * reads, and checks what they list, show, return or delete. Each test first seeds state: files in
 * the public pictures folder, rows through DatabaseHelper or raw SQL, ShadowMediaPlayer settings,
 * or system brightness. It then builds the activity, clicks through its dialogs and drains the
 * paused main looper so posted work runs before each assertion. The static click helpers act on
 * ShadowDialog.getLatestDialog(), so each call must follow the opening of the dialog it targets.
 * Write access to external storage is granted before every test; phone-state access is granted
 * only in the last one.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.DreamRecord;
import com.gardavex.snapmeup.model.SleepyRecord;
import com.gardavex.snapmeup.view.CompoundMinutepicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older screens (jobs J15 to J20), each started with the extras it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * The Robolectric application, fetched again before each test; it builds records, intents and
     * DatabaseHelper instances and resolves expected strings.
     */
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Granted before each test so every screen runs with write access to external storage; a
        // test that needs another permission grants it itself.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving the clock, so work
        // posted by a click or by setup finishes before the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickInLatestDialog(int id) {
        // If the id is not in the latest dialog, findViewById returns null and this throws
        // NullPointerException, which fails the test at the wrong step rather than at an
        // assertion.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static void clickRowInLatestDialog(int listId, int position) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
        // The idle before the click lets the dialog lay out its rows so the shadow has a child at
        // that position; the idle after lets the screen's response to the click run.
        idle();
        shadowOf(list).performItemClick(position);
        idle();
    }

    // J15
    @Test
    public void mySleepySnapListsTheFolderAndDeletesOnLongPress() throws Exception {
        // Mounted state lets the folder below be written and makes the screen treat external
        // storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The grid is expected to show the files of this folder, so the name must match the one
        // the screen scans.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
        folder.mkdirs();
        File snap = new File(folder, "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(snap)) {
            // A real 4x4 JPEG gives the photo cell decodable content; the video only needs to
            // exist, so three arbitrary bytes are enough.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File video = new File(folder, "VID_2.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Explicit modification times fix the order: the video at 2,000,000 ms is newer than the
        // snap at 1,000,000 ms, so newest first puts the video at adapter position 0.
        snap.setLastModified(1000000L);
        video.setLastModified(2000000L);

        // setup() runs create, start, post-create, resume and visible; the idle then lets any
        // posted loading finish before the cells are counted.
        MySleepySnap activity = Robolectric.buildActivity(MySleepySnap.class).setup().get();
        idle();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview_snaps);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Newest first: the video, with its play icon.
        View videoCell = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.snap_image_play_icon).getVisibility());

        // The long press is expected to open a delete dialog; confirming must remove only the
        // pressed file from disk and from the adapter, taking the count from 2 to 1.
        videoCell.performLongClick();
        clickInLatestDialog(R.id.button_delete);
        assertFalse(video.exists());
        assertTrue(snap.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    // J15 without mounted storage: the empty state, also after a resume
    @Test
    public void mySleepySnapShowsNoSnapWhenStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // pause() then resume() runs the resume path a second time, so the empty state is checked
        // after a reload and not only after the first load.
        MySleepySnap activity = Robolectric.buildActivity(MySleepySnap.class).setup().pause().resume().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_snap).getVisibility());
    }

    // J16
    @Test
    public void dreamDiaryListsDreamsAndShowDreamShowsAndDeletesOne() {
        // Rows saved through DatabaseHelper are what DreamDiary and ShowDream read; times 1000 and
        // 2000 decide the newest-first order.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        DreamRecord older = new DreamRecord(context);
        older.setName("Flying");
        older.setStory("Over the sea");
        older.setTime(1000L);
        // Only the older dream gets an audio path, which is why its listen button must stay
        // visible further down.
        older.setAudioPath(Uri.parse("file:///sdcard/dream.3gp"));
        databaseHelper.saveDreamRecord(older);
        DreamRecord newer = new DreamRecord(context);
        newer.setName("Falling");
        newer.setTime(2000L);
        databaseHelper.saveDreamRecord(newer);

        DreamDiary diary = Robolectric.buildActivity(DreamDiary.class).setup().get();
        idle();
        RecyclerView list = (RecyclerView) diary.findViewById(R.id.recyclerview_dreams);
        assertEquals(2, list.getAdapter().getItemCount());
        // With rows present, the no-dream placeholder must be GONE.
        assertEquals(View.GONE, diary.findViewById(R.id.no_dream).getVisibility());

        // Position 1 of the list, newest first, is the older dream.
        Intent intent = new Intent(context, ShowDream.class).putExtra("position", 1);
        // The "position" extra indexes the same newest-first order as the diary, so 1 selects
        // Flying, the dream saved first.
        ShowDream show = Robolectric.buildActivity(ShowDream.class, intent).setup().get();
        CollapsingToolbarLayout toolbar = (CollapsingToolbarLayout) show.findViewById(R.id.collapsing_toolbar_show_dream);
        // The expected title begins with three spaces, matching how the screen prefixes the dream
        // name.
        assertEquals("   Flying", toolbar.getTitle().toString());
        assertEquals("Over the sea", ((TextView) show.findViewById(R.id.dreampager_story)).getText().toString());
        // It has a recording, so the listen button stays.
        assertEquals(View.VISIBLE, show.findViewById(R.id.fab_listen_dream_audio).getVisibility());

        // clickMenuItem calls the options-item handler directly; the confirm button must then
        // finish the screen and leave one of the two rows.
        shadowOf(show).clickMenuItem(R.id.menu_delete);
        clickInLatestDialog(R.id.button_delete);
        assertTrue(show.isFinishing());
        assertEquals(1, databaseHelper.getAllDreamCursor().getCount());
    }

    // J17
    @Test
    public void helpMeSleepReturnsTheChoiceAndOnlyMusicDownPlaysItForTheDuration() {
        // Long sounds, so the looping tone does not end while the test runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The media info provider above gives every data source a one-hour duration and no
        // preparation delay, so the preview and OnlyMusicDown's player keep playing through five
        // simulated minutes.
        HelpMeSleep help = Robolectric.buildActivity(HelpMeSleep.class).setup().get();

        help.findViewById(R.id.layout_duration).performClick();
        ((CompoundMinutepicker) ShadowDialog.getLatestDialog().findViewById(R.id.compound_minutepicker)).setTextMinute(5);
        // Five minutes entered in the picker become getSleepyDuration in the result and the
        // running time of OnlyMusicDown below.
        clickInLatestDialog(R.id.button_ok);
        help.findViewById(R.id.layout_relaxing_music).performClick();
        // Row 0 of the tone list is picked first, then row 3 of the relaxing music list, which
        // must yield the sea waves raw resource URI asserted below.
        clickRowInLatestDialog(R.id.listview_tone, 0);
        clickRowInLatestDialog(R.id.listview_relaxing_music, 3);
        clickInLatestDialog(R.id.button_ok);
        help.findViewById(R.id.layout_fall_asleep_method).performClick();
        // Row 1 of the method list is expected to map to FALL_ASLEEP_METHOD_BREATH_CONTROL.
        clickRowInLatestDialog(R.id.listview_fall_asleep_method, 1);
        // The fab must set RESULT_OK with an Intent holding a "sleepyBundle" Bundle whose "sleepy"
        // parcelable is the chosen SleepyRecord.
        help.findViewById(R.id.fab_help_me_sleep).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        Intent result = shadowOf(help).getResultIntent();
        SleepyRecord sleepy = result.getBundleExtra("sleepyBundle").getParcelable("sleepy");
        Uri seaWaves = Uri.parse("android.resource://com.gardavex.snapmeup/raw/sea_waves");
        assertEquals(5, sleepy.getSleepyDuration());
        assertEquals(seaWaves, sleepy.getRelaxingTone());
        assertEquals(SleepyRecord.FALL_ASLEEP_METHOD_BREATH_CONTROL, sleepy.getFallAsleepMethod());

        // A one-slot array lets the lambda hand back the created player, since a lambda can only
        // capture effectively final locals.
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        // putExtras copies every extra of the result, so OnlyMusicDown gets the same sleepyBundle
        // that the fab produced.
        Intent down = new Intent(context, OnlyMusicDown.class).putExtras(result);
        OnlyMusicDown music = Robolectric.buildActivity(OnlyMusicDown.class, down).setup().get();
        idle();
        assertEquals(seaWaves, shadowOf(player[0]).getSourceUri());
        assertTrue(shadowOf(player[0]).isReallyPlaying());
        // The clock moves 4 of the 5 chosen minutes and then 1 more: the screen must still be open
        // after 4 and finishing after 5, which ties the end to the chosen duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(music.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(music.isFinishing());
    }

    // J18
    @Test
    public void clockModeDimsAfterAMinuteAndATapRestoresIt() {
        // Starting system brightness is 102 of 255. The window values expected below are 0.2 when
        // dimmed and 0.4 when restored; 0.4 equals 102 / 255, and 0.2 is half of it.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        ClockMode clock = Robolectric.buildActivity(ClockMode.class).setup().get();
        // Sixty simulated seconds with no touch is when dimming must have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0.2f, clock.getWindow().getAttributes().screenBrightness, 0.001f);

        // A tap on the root layout must put the window back to 0.4, the level read from the system
        // setting.
        clock.findViewById(R.id.layout_clock_mode).performClick();
        assertEquals(0.4f, clock.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    // J19
    @Test
    public void chronologyListsPastRingsAndTheMenuEmptiesIt() {
        // Constructing DatabaseHelper is expected to create the schema in "snapmeup.db" before the
        // raw connection inserts rows with the helper's table and column constants.
        new DatabaseHelper(context);
        // Mode 0 is Context.MODE_PRIVATE.
        SQLiteDatabase database = context.openOrCreateDatabase("snapmeup.db", 0, null);
        for (String name : new String[]{"Work", "Gym"}) {
            ContentValues values = new ContentValues();
            // Both rows get the current time, so only their count is checked, not their order.
            values.put(DatabaseHelper.CHRONOLOGY_COLUMN_TIME, System.currentTimeMillis());
            values.put(DatabaseHelper.CHRONOLOGY_COLUMN_NAME, name);
            database.insert(DatabaseHelper.TABLE_CHRONOLOGY, null, values);
        }

        Chronology chronology = Robolectric.buildActivity(Chronology.class).setup().get();
        ListView list = (ListView) chronology.findViewById(R.id.listview_chronology);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, chronology.findViewById(R.id.layout_no_chrono).getVisibility());

        // Confirming the menu's delete dialog must empty the adapter in place and show the
        // no-chronology layout again.
        shadowOf(chronology).clickMenuItem(R.id.menu_delete_chronology);
        clickInLatestDialog(R.id.button_delete);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, chronology.findViewById(R.id.layout_no_chrono).getVisibility());
    }

    // J20
    @Test
    public void createNapReturnsANapAtNowPlusTheDuration() {
        CreateNap create = Robolectric.buildActivity(CreateNap.class).setup().get();
        ((EditText) create.findViewById(R.id.edittext_nap_name)).setText("Power nap");
        create.findViewById(R.id.layout_duration).performClick();
        ((CompoundMinutepicker) ShadowDialog.getLatestDialog().findViewById(R.id.compound_minutepicker)).setTextMinute(20);
        // A 20-minute nap length is entered in the picker before confirming.
        clickInLatestDialog(R.id.button_ok);
        create.findViewById(R.id.layout_wake_method).performClick();
        // Row 2 of the wake method list is expected to be the video method, checked against
        // R.string.wake_method_video below.
        clickRowInLatestDialog(R.id.listview_wake_method, 2);

        // The expected time is taken both before and after the click, so a minute boundary crossed
        // during the click still matches one of them; for example, 7:59:59 plus 20 minutes gives
        // 8:19 before and 8:20 after.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MINUTE, 20);
        create.findViewById(R.id.fab_create_nap).performClick();
        Calendar expectedAfter = Calendar.getInstance();
        expectedAfter.add(Calendar.MINUTE, 20);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Bundle alarmBundle = shadowOf(create).getResultIntent().getBundleExtra("alarmBundle");
        AlarmRecord nap = alarmBundle.getParcelable("alarm");
        // A Context is set on the unparcelled record before getTextWakeMethod, which is compared
        // with a string resource.
        nap.setContext(context);
        assertEquals("Power nap", nap.getName());
        assertEquals(context.getString(R.string.wake_method_video), nap.getTextWakeMethod());
        // Minutes since midnight, so 8:20 gives 500, compared with the same measure from the two
        // expected calendars.
        int time = nap.getHour() * 60 + nap.getMinute();
        assertTrue(time == minuteOfDay(expected) || time == minuteOfDay(expectedAfter));
        // DAY_OF_WEEK runs 1 to 7, so subtracting 1 gives the 0-to-6 index passed to getDayAt; the
        // nap must be set for the day of the expected time, which is tomorrow when now plus 20
        // minutes passes midnight.
        assertTrue(nap.getDayAt(expected.get(Calendar.DAY_OF_WEEK) - 1));
        // A nap rings once, so the weekly repeat must be off.
        assertFalse(nap.getRepeatWeekly());
    }

    private static int minuteOfDay(Calendar calendar) {
        // Uses the 24-hour field, so 13:45 gives 825, and 23:50 plus 20 minutes wraps to 0:10,
        // giving 10.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    // J16: a row holder that showed a pictured dream is bound again for a dream without a picture.
    @Test
    public void dreamDiaryRowOfADreamWithoutPictureShowsTheDefaultImage() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        DreamRecord plain = new DreamRecord(context);
        plain.setName("Plain");
        plain.setTime(1000L);
        databaseHelper.saveDreamRecord(plain);
        DreamRecord pictured = new DreamRecord(context);
        pictured.setName("Pictured");
        pictured.setTime(2000L);
        // Only the newer dream has an image path, so position 0 shows a picture and position 1
        // shows the default image.
        pictured.setImagePath("/sdcard/dream.jpg");
        databaseHelper.saveDreamRecord(pictured);

        DreamDiary diary = Robolectric.buildActivity(DreamDiary.class).setup().get();
        idle();
        RecyclerView list = (RecyclerView) diary.findViewById(R.id.recyclerview_dreams);
        // The drawable in the plain dream's own row is the reference for the default image.
        Drawable plainImage = ((ImageView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.dream_image)).getDrawable();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // The holder of position 0 (the pictured dream) is rebound with position 1's data, so it
        // must drop the earlier picture. Comparing constant states matches drawables loaded from
        // the same resource even when the instances differ.
        list.getAdapter().bindViewHolder(holder, 1);
        Drawable shown = ((ImageView) holder.itemView.findViewById(R.id.dream_image)).getDrawable();
        assertEquals(plainImage.getConstantState(), shown.getConstantState());
    }

    // J16: the dream's recording is gone when listen is tapped.
    @Test
    public void showDreamKeepsTheListenIconWhenTheRecordingCannotBeRead() {
        Uri recording = Uri.parse("file:///sdcard/dream.3gp");
        // ShadowMediaPlayer makes setting this URI as a data source throw the IOException, so
        // playing the recording fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, recording), new IOException("no such file"));
        DreamRecord dream = new DreamRecord(context);
        dream.setName("Flying");
        dream.setAudioPath(recording);
        // Only one dream is saved, so position 0 below selects it.
        new DatabaseHelper(context).saveDreamRecord(dream);

        Intent intent = new Intent(context, ShowDream.class).putExtra("position", 0);
        ShowDream show = Robolectric.buildActivity(ShowDream.class, intent).setup().get();
        ImageView listen = (ImageView) show.findViewById(R.id.fab_listen_dream_audio);
        Drawable listenIcon = listen.getDrawable();
        listen.performClick();
        // assertSame demands the very same Drawable instance, so the icon must not be switched
        // when playback cannot start.
        assertSame(listenIcon, listen.getDrawable());
    }

    /** Opens HelpMeSleep's relaxing sounds dialog; each player made is kept in players. */
    private static HelpMeSleep openRelaxingSounds(final List<MediaPlayer> players) {
        // Every player gets a one-hour duration so previews keep playing, and the create listener
        // stores players in creation order, making index 0 the first preview.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        HelpMeSleep help = Robolectric.buildActivity(HelpMeSleep.class).setup().get();
        help.findViewById(R.id.layout_relaxing_music).performClick();
        // Returns with the relaxing music dialog still open, so callers pick rows in it through
        // R.id.listview_relaxing_music.
        clickRowInLatestDialog(R.id.listview_tone, 0);
        return help;
    }

    // J17
    @Test
    public void helpMeSleepPreviewStopsWhenTheSoundsDialogIsClosedWithBack() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        openRelaxingSounds(players);
        clickRowInLatestDialog(R.id.listview_relaxing_music, 3);
        // Picking row 3 must start a preview in the first player created.
        assertTrue(players.get(0).isPlaying());

        // Closing the dialog with Back must stop the preview, not merely hide the dialog.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertFalse(players.get(0).isPlaying());
    }

    // J17
    @Test
    public void helpMeSleepReleasesThePreviewOfTheSoundPickedBefore() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        openRelaxingSounds(players);
        clickRowInLatestDialog(R.id.listview_relaxing_music, 3);
        // Picking row 4 after row 3 must release the first preview, which ShadowMediaPlayer
        // reports as the END state.
        clickRowInLatestDialog(R.id.listview_relaxing_music, 4);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    // J17: on a short screen the first sound scrolls off before the last one is picked.
    @Test
    @Config(qualifiers = "+land")
    public void helpMeSleepPicksASoundAfterTheFirstPickScrolledOff() {
        // Landscape makes the list short, so after setSelection(6) the first row leaves the screen
        // and its view, tagged "myView0", can no longer be found.
        HelpMeSleep help = openRelaxingSounds(new ArrayList<MediaPlayer>());
        ListView sounds = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_relaxing_music);
        // This calls the real ListView method with the row view, its position and an id equal to
        // the position.
        sounds.performItemClick(sounds.getChildAt(0), 0, 0);
        sounds.setSelection(6);
        idle();
        assertNull(sounds.findViewWithTag("myView0"));

        // The last visible child is clicked as position 6, the row just brought into view; the
        // result text must then read the windy cave name.
        sounds.performItemClick(sounds.getChildAt(sounds.getChildCount() - 1), 6, 6);
        clickInLatestDialog(R.id.button_ok);
        assertEquals(context.getString(R.string.windy_cave),
                ((TextView) help.findViewById(R.id.textview_sleepy_relaxing_music)).getText().toString());
    }

    // J17: OnlyMusicDown with the phone-state permission, closed by its exit button.
    @Test
    public void onlyMusicDownStopsListeningToCallsWhenItCloses() {
        // The phone-state permission lets the screen register for call state, which the first
        // assertion reads back as LISTEN_CALL_STATE.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        SleepyRecord sleepy = new SleepyRecord(context);
        sleepy.setSleepyDuration(5);
        sleepy.setRelaxingTone(Uri.parse("android.resource://com.gardavex.snapmeup/raw/sea_waves"));
        Bundle sleepyBundle = new Bundle();
        sleepyBundle.putParcelable("sleepy", sleepy);
        // The record is built directly rather than through HelpMeSleep, but it is wrapped the same
        // way, under "sleepyBundle" and then "sleepy".
        Intent down = new Intent(context, OnlyMusicDown.class).putExtra("sleepyBundle", sleepyBundle);
        ActivityController<OnlyMusicDown> controller = Robolectric.buildActivity(OnlyMusicDown.class, down).setup();
        TelephonyManager telephony = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(telephony).getEventFlags());

        controller.get().findViewById(R.id.button_exit).performClick();
        // Exit is clicked and then the rest of the lifecycle is run, so the check covers whichever
        // step unregisters; the flags must fall back to LISTEN_NONE.
        controller.pause().stop().destroy();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
    }
}
