/*
 * Robolectric tests of the screen that host.launch opens: its route and recordings buttons, its
 * popup menu with store links and a privacy item, and a review flow that runs on only one start.
 * Consent is saved with PrefsUtil before each test, and the store intents the app sends out are
 * read from host.external.
 */
package com.calretix.micspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {
    private final Host host = new Host();

    @Before
    public void agree() {
        // Consent is saved first, because the menu button is checked as visible only once consent
        // exists.
        PrefsUtil.saveBoolean(host.app, "agreePermissions", true);
    }

    @Test
    public void routeButtonSavesTheModeAndOpensMicOnThatRoute() {
        // The PC speaker button stores mode 8 and opens Mic, which then shows only the PC speaker
        // layout and the second mic checkbox.
        host.launch().findViewById(R.id.buttonPcSpeaker).performClick();

        Activity mic = host.front();
        assertEquals(Mic.class, mic.getClass());
        assertEquals(8, PrefsUtil.getInt(host.app, "mode", 0));
        assertEquals(View.VISIBLE, mic.findViewById(R.id.linearLayoutPCSpeaker).getVisibility());
        assertEquals(View.GONE, mic.findViewById(R.id.linearLayoutHeadset).getVisibility());
        assertEquals(View.VISIBLE, mic.findViewById(R.id.checkBoxMic2).getVisibility());
    }

    @Test
    public void recordingsButtonOpensTheList() {
        host.launch().findViewById(R.id.ImageButtonList).performClick();
        assertEquals(ListPlay.class, host.front().getClass());
    }

    @Test
    public void menuShowsAfterConsentAndItsStoreItemsOpenTheStore() {
        Activity select = host.launch();
        assertEquals(View.VISIBLE, select.findViewById(R.id.b_menu).getVisibility());
        // The ad container holds exactly one child after launch.
        assertEquals(1, ((ViewGroup) select.findViewById(R.id.admobLayout)).getChildCount());
        select.findViewById(R.id.b_menu).performClick();

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // With the default locale the privacy item stays hidden;
        // privacyItemShowsWhereTheConsentServiceRequiresIt checks the visible case.
        assertFalse(menu.findItem(R.id.menu_app_privacy).isVisible());
        // The popup's click listener is called directly for the two store items.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.menu_app_apps));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.menu_app_folder_music));
        // host.front() is called before host.external is read, so that the starts the two clicks
        // asked for are handled first.
        host.front();

        assertEquals(2, host.external.size());
        for (Intent intent : host.external) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/"));
        }
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void privacyItemShowsWhereTheConsentServiceRequiresIt() {
        host.launch().findViewById(R.id.b_menu).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_app_privacy).isVisible());
    }

    @Test
    public void reviewFlowRunsOnTheThirdStartOnly() {
        // Each launch counts as one start: the expected ReviewManager log count is 1 on start 3
        // and 0 on starts 1, 2 and 4. The log is cleared after each start, so no count carries
        // over.
        for (int start = 1; start <= 4; start++) {
            host.launch();
            assertEquals("start " + start, start == 3 ? 1 : 0, ShadowLog.getLogsForTag("ReviewManager").size());
            ShadowLog.clear();
        }
    }
}
