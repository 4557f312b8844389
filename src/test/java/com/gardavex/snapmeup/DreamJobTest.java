/*
 * Drives Home's Dream tab and the WriteDream screen under Robolectric to check that a dream can be
 * written, listed, reopened, edited and deleted, and that a blank story is refused. Each test
 * starts from a Home built and resumed in setUp with the Dream tab already clicked. WriteDream
 * screens are built separately from the intents Home records as started, because Robolectric only
 * records them. Text dialogs are answered through the latest shown dialog, and stored results are
 * read back through Home's databaseHelper.
 */
package com.gardavex.snapmeup;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardavex.snapmeup.adapter.ColorListViewAdapter;
import com.gardavex.snapmeup.model.DreamRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: dreams from Home's Dream tab. */
@RunWith(RobolectricTestRunner.class)
public class DreamJobTest {

    /**
     * Kept so card can cycle Home through pause and resume after a WriteDream save, which is how
     * the list here is made to show new database rows.
     */
    private ActivityController<Home> controller;
    private Home home;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
        home.findViewById(R.id.tab_dream).performClick();
    }

    /**
     * Building the activity from the recorded intent is what lets the test act on the screen Home
     * asked for.
     */
    private WriteDream startWriteDream(Intent intent) {
        return Robolectric.buildActivity(WriteDream.class, intent).setup().get();
    }

    /** Types the text into the open text dialog and presses OK. */
    private void answer(String text) {
        // Relies on the text dialog being the most recent one shown; if another dialog opens
        // later, the text goes to the wrong one or findViewById returns null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(text);
        dialog.findViewById(R.id.button_ok).performClick();
    }

    private View card(int position) {
        // Pausing and resuming Home, then draining the main looper, lets the Dream list reload and
        // bind its holders before one is looked up; without it findViewHolderForAdapterPosition
        // can return null.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerview_dream);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int count() {
        // Counts rows straight from the database, independent of what the list shows, and closes
        // the cursor before returning.
        Cursor cursor = home.databaseHelper.getAllDreamCursor();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void dreamWrittenIsListedModifiedAndDeleted() {
        shadowOf(home).clickMenuItem(R.id.menu_write_dream);
        WriteDream writeDream = startWriteDream(shadowOf(home).getNextStartedActivity());
        // The first dialog a new WriteDream opens is answered as the story, before the name and
        // color are set.
        answer("A flying whale");
        writeDream.findViewById(R.id.layout_name).performClick();
        answer("Whale");
        writeDream.findViewById(R.id.layout_color).performClick();
        ListView colors = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_radio);
        // Position 2 is also the index into ColorListViewAdapter.colorCode checked below, so the
        // list rows and that array must stay in the same order.
        colors.performItemClick(null, 2, 2);
        shadowOf(writeDream).clickMenuItem(R.id.menu_save);
        assertTrue(writeDream.isFinishing());

        View card = card(0);
        assertEquals("Whale", ((TextView) card.findViewById(R.id.dream_name)).getText().toString());
        assertEquals("A flying whale", ((TextView) card.findViewById(R.id.dream_story)).getText().toString());
        card.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The card click passes the dream's id as the "id" extra; the default of -1 would match no
        // saved dream.
        DreamRecord saved = home.databaseHelper.getDreamFromId(intent.getIntExtra("id", -1));
        assertEquals(ColorListViewAdapter.colorCode[2], saved.getColor());
        writeDream = startWriteDream(intent);
        writeDream.findViewById(R.id.toolbar_layout_story).performClick();
        answer("A swimming whale");
        shadowOf(writeDream).clickMenuItem(R.id.menu_save);
        DreamRecord modified = home.databaseHelper.getDreamFromId(saved.getId());
        assertEquals("A swimming whale", modified.getStory());
        // Editing must keep the original time and update the row in place, so the count stays at 1
        // rather than becoming 2.
        assertEquals(saved.getTime(), modified.getTime());
        assertEquals(1, count());

        card(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        assertEquals(0, count());
    }

    @Test
    public void emptyStoryWritesNothingAndAsksForTheStory() {
        shadowOf(home).clickMenuItem(R.id.menu_write_dream);
        WriteDream writeDream = startWriteDream(shadowOf(home).getNextStartedActivity());
        Dialog first = ShadowDialog.getLatestDialog();
        // Three spaces count as an empty story, so the save must write no row and must show a new
        // dialog, different from the first, asking again.
        answer("   ");
        shadowOf(writeDream).clickMenuItem(R.id.menu_save);
        assertEquals(0, count());
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
