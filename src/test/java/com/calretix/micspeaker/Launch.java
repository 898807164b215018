package com.calretix.micspeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app from its launcher intent under Robolectric, with the host's part in
 * place, and prints which screen is in front. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Host host = new Host();
        System.out.println("Screen in front: " + host.launch().getClass().getSimpleName());
    }
}
