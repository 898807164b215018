package com.calretix.micspeaker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensSelectOnceAgreedAndTheConsentScreensBefore() {
        Host host = new Host();
        assertEquals(Alert1.class, host.launch().getClass());

        PrefsUtil.saveBoolean(host.app, "agreePermissions", true);
        assertEquals(Select.class, new Host().launch().getClass());
    }
}
