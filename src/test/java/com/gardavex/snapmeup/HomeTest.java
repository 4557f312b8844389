/*
 * Checks Home's startup layout and AdCounterHelper's counting rule. The alarm row is saved through
 * DatabaseHelper before Home is built, so Home reads it when it is created and the Alarm list has
 * one row to show. The ad test traces the counter through premium and non-premium calls.
 */
package com.gardavex.snapmeup;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.AdCounterHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** J1: Home opens with four tabs, the Alarm list first, and the Timer tab shows the timers. */
    @Test
    public void homeShowsTheTabsAndTheirLists() {
        DatabaseHelper databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        AlarmRecord alarm = new AlarmRecord(RuntimeEnvironment.getApplication());
        alarm.setName("Morning run");
        // With "no_tone" as its tone the alarm needs no audio file.
        alarm.setTone(Uri.parse("no_tone"));
        databaseHelper.saveAlarmRecord(alarm);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, home.bottomBar.getChildCount());
        RecyclerView alarmList = (RecyclerView) home.findViewById(R.id.recyclerview_alarm);
        assertTrue(alarmList.isShown());
        // The list is measured and laid out by hand at 1080 by 1920 so that it creates its first
        // child before getChildAt is used.
        alarmList.measure(0, 0);
        alarmList.layout(0, 0, 1080, 1920);
        TextView name = (TextView) alarmList.getChildAt(0).findViewById(R.id.alarm_name);
        assertEquals("Morning run", name.getText().toString());

        home.findViewById(R.id.tab_timer).performClick();
        assertTrue(home.findViewById(R.id.recyclerview_timer).isShown());
        assertFalse(alarmList.isShown());
    }

    /** AdCounterHelper: no ad while premium; the first after two actions, then every third. */
    @Test
    public void adCounterRule() {
        AdCounterHelper helper = new AdCounterHelper(RuntimeEnvironment.getApplication(), "ad-unit-test");
        helper.addAction();
        helper.addAction();
        // With premium true no ad is shown even after two actions, and the count is kept, since
        // the next non-premium call does return true.
        assertFalse(helper.shouldShowAd(true));
        assertTrue(helper.shouldShowAd(false));
        // A shown ad starts the count again, so an immediate second call returns false.
        assertFalse(helper.shouldShowAd(false));
        helper.addAction();
        helper.addAction();
        // Two actions after an ad are not enough; the third makes the next call true.
        assertFalse(helper.shouldShowAd(false));
        helper.addAction();
        assertTrue(helper.shouldShowAd(false));
    }
}
