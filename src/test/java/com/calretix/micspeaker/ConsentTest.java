/*
 * Walks the consent screens as the launcher reaches them, checking that Yes is remembered across
 * launches and that No closes the task so the next launch asks again.
 */
package com.calretix.micspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Host host = new Host();

    @Test
    public void yesIsReadBackSoTheAppGetsPastTheConsentScreens() {
        Activity screen = host.launch();
        assertEquals(Alert1.class, screen.getClass());
        screen.findViewById(R.id.ButtonNext).performClick();
        screen = host.front();
        assertEquals(Alert2.class, screen.getClass());
        screen.findViewById(R.id.ButtonYes).performClick();

        assertEquals(Select.class, host.front().getClass());
        // A fresh launch going straight to Select shows that the Yes answer was stored and read
        // back.
        assertEquals(Select.class, host.launch().getClass());
    }

    @Test
    public void noClosesTheConsentScreensAndTheNextStartAsksAgain() {
        host.launch().findViewById(R.id.ButtonNext).performClick();
        host.front().findViewById(R.id.ButtonNo).performClick();

        // Null means Host's screen stack is empty: No finished every screen.
        assertNull(host.front());
        assertEquals(Alert1.class, host.launch().getClass());
    }
}
