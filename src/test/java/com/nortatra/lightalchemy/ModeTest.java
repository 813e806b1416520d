/*
 * Drives the mode grid of MainView under Robolectric through a Driver that picks the light, starts
 * screens and reads back preferences, dialogs and what the light recorded. A tile click stores and
 * highlights a mode and then starts UploadModeSelect, which sends the mode frame once connected.
 * The first test reaches that activity through nextConnected and checks the frame and the closing
 * dialog. The second builds the activity by hand from the queued intent so it can be destroyed
 * before its delayed send runs.
 */
package com.nortatra.lightalchemy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.GridLayout;

import com.nortatra.lightalchemy.stubs.BleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModeTest {
    private final Driver d = new Driver();
    /**
     * Taken from the Driver's device set, so the mode and writes the screens send during a test
     * can be read back from it.
     */
    private final BleStandIn.Light light = d.devices.light;

    /** Job 7: a tile stores and highlights the mode, UploadModeSelect sends the mode frame and reports it done. */
    @Test
    public void chosenModeIsStoredHighlightedAndSent() {
        d.choose(light);
        MainView main = d.start();
        GridLayout grid = main.findViewById(R.id.gridLayout);
        // Tile index 2 is clicked, so preference, highlight and sent mode should all carry 2.
        grid.getChildAt(2).performClick();
        assertEquals(2, d.prefs().getInt("selected_mode", -1));
        assertEquals(R.drawable.bg_grid_selected, shadowOf(grid.getChildAt(2).getBackground()).getCreatedFromResId());
        // Tile 0 keeps the normal background, showing that only the chosen tile is highlighted.
        assertEquals(R.drawable.bg_grid_normal, shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());

        UploadModeSelect upload = d.nextConnected(UploadModeSelect.class);
        // The light keeps the last mode it received, starting from -1.
        assertEquals(2, light.mode);
        // AA 55, cmd 00, length 00 01, the mode, then 00 ^ 00 ^ 01 ^ 02
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x00, 0x00, 0x01, 0x02, 0x03}, light.writes.get(light.writes.size() - 1));
        assertEquals("Upload done.", shadowOf(d.dialog()).getMessage().toString());
        d.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(true, upload.isFinishing());
    }

    /** Leaving within two seconds of the connection drops the pending send instead of crashing. */
    @Test
    public void leavingBeforeTheModeIsSentSendsNothing() {
        d.choose(light);
        ((GridLayout) d.start().findViewById(R.id.gridLayout)).getChildAt(2).performClick();
        // Built from the intent the tile click queued rather than through nextConnected, so the
        // test decides when the activity is destroyed.
        ActivityController<UploadModeSelect> upload =
                Robolectric.buildActivity(UploadModeSelect.class, shadowOf(d.app).getNextStartedActivity()).setup();
        d.settle();
        upload.destroy();
        // Moves the clock past the two-second delay; the mode stays -1, so nothing was sent after
        // the destroy.
        d.advance(2000);
        assertEquals(-1, light.mode);
    }
}
