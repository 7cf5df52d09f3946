/*
 * Checks what MainActivity shows once started: the two tabs, the web and list views, and where the
 * search view sits in the window.
 */
package com.pelvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.pelvoto.downloadvideoupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsBothTabsAndTheSearchItem() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.findViewById(R.id.vdd_webView).isShown());
        assertTrue(activity.findViewById(R.id.vdd_lvList) != null);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Browser", bar.getTabAt(0).getText());
        assertEquals("Downloads", bar.getTabAt(1).getText());
        // The id of the platform action bar is looked up by name in the android package at run
        // time.
        View actionBar = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar", "id", "android"));
        View v = activity.searchView;
        // Climbs the parents from the search view, and the assertion below holds only if the climb
        // reaches the action bar.
        while (v != null && v != actionBar)
            v = (View) v.getParent();
        assertEquals(actionBar, v);
    }
}
