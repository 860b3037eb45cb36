/*
 * Two wrong PINs and then the right one are entered on the lock screen with cameras present. The
 * test then checks the intruder count on the main screen and that the list shows the newest entry
 * first. It also checks that leaving the list marks every intruder as seen.
 */
package com.VelriRen.security.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class IntruderTest extends AppTest {

    @Test
    public void intrudersAreListedNewestFirstAndThenSeen() throws Exception {
        addCameras();
        setPIN("1234");
        p.setBoolean(false, "useSwipe");
        start();
        idle(2000);
        type("1111", true);
        // The short pause puts the two wrong entries at different times, so which one is newest
        // has a single answer.
        Thread.sleep(5);
        type("2222", true);
        type("1234", false);
        idle(600);
        assertTrue(((TextView) main.findViewById(R.id.txtIntruders)).getText().toString().contains(": 2."));
        click(R.id.btnIntruders);
        ListView list = main.findViewById(R.id.lstIntruders);
        assertEquals(2, list.getAdapter().getCount());
        LinearLayout newest = (LinearLayout) list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) newest.getChildAt(1)).getText().toString().endsWith("2222"));
        main.onBackPressed();
        idle(0);
        assertTrue(((TextView) main.findViewById(R.id.txtIntruders)).getText().toString().contains(": 0."));
    }
}
