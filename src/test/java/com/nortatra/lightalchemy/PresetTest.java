/*
 * Exercises the preset screens end to end: listing, playing, renaming, editing and deleting in
 * PresetView, building presets in PresetCreateView, and playback and upload in PresetPlayView.
 * Presets are seeded through Driver.savePreset with string arrays whose name, frequency, color and
 * duration fields show up in the list rows, the live sends and the uploads. Rows are reached with
 * d.row and an option index picked with d.pick; in these tests index 0 plays, 1 renames or
 * recolors, 2 edits or describes and 3 deletes. Without a chosen light, play routes to
 * BluetoothSearchView. Two upload paths are checked: a light that counts steps, and a text light
 * that receives command lines.
 */
package com.nortatra.lightalchemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortatra.lightalchemy.stubs.BleStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    private final Driver d = new Driver();
    private final BleStandIn.Light light = d.devices.light;

    /**
     * Pops the next started intent, so each call consumes one; when nothing else started it
     * returns null, as the back-key test relies on.
     */
    private Intent started() {
        return shadowOf(d.app).getNextStartedActivity();
    }

    /** Job 8: saved presets with their dates, or a placeholder; per preset play, rename, edit, delete. */
    @Test
    public void presetsAreListedPlayedRenamedEditedAndDeleted() {
        // With nothing saved, the list shows a single placeholder row.
        assertEquals("No Program Available!", d.rowText(d.presets(), 0, R.id.prename));
        d.savePreset("Focus", new String[]{"Sun", "528.00", "4", "#FFB000", "5"});
        d.savePreset("Rest", new String[]{"Rain", "432.00", "3", "#2E8B57", "5"});

        PresetView presets = d.presets();
        assertEquals("Focus", d.rowText(presets, 0, R.id.prename));
        assertEquals("December 17, 2026 18:00", d.rowText(presets, 0, R.id.predate));
        d.row(presets, 0);
        d.pick(0);
        // No light is chosen yet, so play opens the device search with devscn 0.
        assertEquals(0, d.next(BluetoothSearchView.class).getIntent().getIntExtra("devscn", -1));

        d.choose(light);
        presets = d.presets();
        d.row(presets, 0);
        d.pick(0);
        assertEquals("Focus", started().getStringExtra("presetname"));
        d.row(presets, 1);
        d.pick(1);
        // A blank name of two spaces falls back to the default New preset.
        d.answer("  ");
        assertEquals("New preset", d.rowText(presets, 1, R.id.prename));
        d.row(presets, 0);
        d.pick(3);
        assertEquals("Delete this preset?", shadowOf(d.dialog()).getMessage().toString());
        d.press(AlertDialog.BUTTON_POSITIVE);
        // Deleting Focus leaves only the renamed second preset.
        assertEquals(1, d.list(presets).getAdapter().getCount());
        d.row(presets, 0);
        // The edit option opens PresetCreateView carrying the renamed preset's name.
        d.pick(2);
        Intent edit = started();
        assertEquals(PresetCreateView.class.getName(), edit.getComponent().getClassName());
        assertEquals("New preset", edit.getStringExtra("presetname"));
    }

    /**
     * Joins each row's list text and num text with a space and compares the whole adapter, in
     * order, to the expected rows.
     */
    private void assertRows(PresetCreateView create, String... rows) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < d.list(create).getAdapter().getCount(); i++) {
            shown.add(d.rowText(create, i, R.id.list) + " " + d.rowText(create, i, R.id.num));
        }
        assertEquals(Arrays.asList(rows), shown);
    }

    /** Job 9: items from a library and a typed frequency, per-item settings, a swap, save; editing keeps times. */
    @Test
    public void presetIsBuiltSavedAndEditedWithItsTimes() {
        d.click(d.presets(), R.id.addnewbtn);
        PresetCreateView create = d.next(PresetCreateView.class);
        d.click(create, R.id.savebtn);
        assertEquals("The preset is empty.", d.snackbar(create));

        d.click(create, R.id.addnewbtn);
        d.pick(1);
        // Three items from library option 1 are ticked; together with the typed frequency this
        // gives four rows before row 1 is removed.
        d.tick(0, 1, 2);
        d.press(AlertDialog.BUTTON_POSITIVE);
        d.click(create, R.id.addfreq);
        // 0.5 lies below the 1 Hz floor, so a snackbar rejects it and no row is added.
        d.answer("0.5");
        assertEquals("Enter a value from 1 to 25000 Hz.", d.snackbar(create));
        d.click(create, R.id.addfreq);
        d.answer("432");
        // Option 3 on row 1 removes the second ticked item, leaving Sun, Wind and the typed 432
        // Hz.
        d.row(create, 1);
        d.pick(3);
        assertRows(create, "Sun (528.00 Hz ) 8 Seconds", "Wind (10000.00 Hz ) 8 Seconds", "Frequency (432.00 Hz ) 8 Seconds");

        d.row(create, 0);
        d.pick(0);
        // An eleven-digit value is rejected as invalid, and Sun keeps 8 seconds until 12 is
        // entered next.
        d.answer("99999999999");
        assertEquals("Invalid input.", d.snackbar(create));
        d.row(create, 0);
        d.pick(0);
        d.answer("12");
        d.row(create, 1);
        // Option 1 opens the color dialog; the hex typed into editHex later colors Wind's num
        // text.
        d.pick(1);
        ((EditText) shadowOf(d.dialog()).getView().findViewById(R.id.editHex)).setText("#123456");
        d.press(AlertDialog.BUTTON_POSITIVE);
        d.row(create, 2);
        d.pick(2);
        assertEquals("A frequency you entered yourself.", d.popupText(R.id.descriptiontxt));

        ListView list = d.list(create);
        // A long press on row 0 starts dragging Sun.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        View target = list.getChildAt(2);
        // The drop as the system hands it to the list's drag listener
        Object listeners = ReflectionHelpers.getField(list, "mListenerInfo");
        View.OnDragListener drop = ReflectionHelpers.getField(listeners, "mOnDragListener");
        // Dropping on the vertical middle of row 2 swaps the dragged row with it: Frequency moves
        // first, Sun with its 12 seconds moves last and Wind stays put.
        drop.onDrag(list, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setY((target.getTop() + target.getBottom()) / 2f).build());
        assertRows(create, "Frequency (432.00 Hz ) 8 Seconds", "Wind (10000.00 Hz ) 8 Seconds", "Sun (528.00 Hz ) 12 Seconds");
        // Wind's color survives the swap.
        assertEquals(Color.parseColor("#123456"), ((TextView) d.list(create).getChildAt(1).findViewById(R.id.num)).getCurrentTextColor());

        d.click(create, R.id.savebtn);
        // An empty name saves under the default New preset.
        d.answer("");
        PresetView presets = d.next(PresetView.class);
        assertEquals("New preset", d.rowText(presets, 0, R.id.prename));
        d.row(presets, 0);
        d.pick(2);
        PresetCreateView edit = d.next(PresetCreateView.class);
        assertEquals("New preset", d.text(edit, R.id.presetnameshow));
        assertRows(edit, "Frequency (432.00 Hz ) 8 Seconds", "Wind (10000.00 Hz ) 8 Seconds", "Sun (528.00 Hz ) 12 Seconds");
        // Saving an edited preset replaces it, so the list still holds one entry.
        d.click(edit, R.id.savebtn);
        presets = d.next(PresetView.class);
        assertEquals(1, d.list(presets).getAdapter().getCount());
    }

    /** Job 10: a saved preset plays its steps in a loop, stops, shows descriptions and uploads. */
    @Test
    public void savedPresetPlaysDescribesAndUploads() {
        d.choose(light);
        // Durations of 3 and 2 seconds make a five-second loop.
        d.savePreset("Focus", new String[]{"Sun", "528.00", "4", "#FFB000", "3"},
                new String[]{"Frequency", "432.00", "0", "#ABCDEF", "2"});
        PresetView presets = d.presets();
        d.row(presets, 0);
        d.pick(0);
        PresetPlayView play = d.nextConnected(PresetPlayView.class);
        assertEquals("Focus", d.text(play, R.id.presetnameshow));
        // 0 : 5 is the sum of the two durations.
        assertEquals("0 : 5", d.text(play, R.id.timecount));
        assertEquals("Sun (528.00 Hz )", d.rowText(play, 0, R.id.list));

        d.click(play, R.id.playstopbtn);
        // Over six seconds the player sends Sun at 0, the typed frequency at 3 and Sun again when
        // the loop wraps at 5; the 64.00 #000000 entry follows the stop click.
        for (int second = 0; second < 6; second++) d.advance(1000);
        d.click(play, R.id.playstopbtn);
        assertEquals(Arrays.asList("528.00 #FFB000", "432.00 #ABCDEF", "528.00 #FFB000", "64.00 #000000"), Driver.live(light));

        d.longPress(play, 0);
        assertEquals("A bright, warm tone.", d.popupText(R.id.descriptiontxt));
        d.longPress(play, 1);
        assertEquals("A frequency you entered yourself.", d.popupText(R.id.descriptiontxt));

        d.click(play, R.id.uploadbtn);
        // Waits up to 15000 ms until the light has counted both steps and a dialog is showing.
        d.await(() -> light.count == 2 && d.dialogShown(), 15000);
        assertEquals("[528.00 Hz #FFB000 3 s, 432.00 Hz #ABCDEF 2 s]", light.steps.toString());
        assertEquals("The program was uploaded to the device.", shadowOf(d.dialog()).getMessage().toString());
    }

    /** The text upload: blackout, P with the count capped at 25, an M line per step in order, then S. */
    @Test
    public void textUploadSendsBlackoutCappedCountStepsAndStore() {
        BleStandIn.Light lamp = d.devices.textLight;
        d.choose(lamp);
        String[][] steps = new String[26][];
        // 26 steps of 2 seconds each, with frequencies 100.00 to 125.00 and the same color.
        for (int i = 0; i < steps.length; i++) steps[i] = new String[]{"", (100 + i) + ".00", "0", "#102030", "2"};
        d.savePreset("Long", steps);
        PresetView presets = d.presets();
        d.row(presets, 0);
        d.pick(0);
        PresetPlayView play = d.nextConnected(PresetPlayView.class);

        d.click(play, R.id.uploadbtn);
        d.await(() -> lamp.received.contains("S") && d.dialogShown(), 40000);
        List<String> received = lamp.received;
        assertEquals("H#000000", received.get(0));
        // The count is capped at 25, so the 26th step is never sent.
        assertEquals("P25", received.get(1));
        assertEquals(25, lamp.steps.size());
        for (int i = 2; i < received.size() - 1; i++) {
            // The offset of 2 skips the blackout and count lines; each M line carries color,
            // frequency and seconds in step order.
            assertEquals("M#102030$" + (100 + i - 2) + ".00%2;", received.get(i));
        }
        assertEquals("S", received.get(received.size() - 1));
        assertTrue(d.dialog().isShowing());
    }

    /** An empty preset does not play; an upload that the user walked away from ends without a dialog. */
    @Test
    public void emptyPresetDoesNotPlayAndLeftUploadShowsNoDialog() {
        BleStandIn.Light lamp = d.devices.textLight;
        d.choose(lamp);
        // Empty is saved with no steps and, as the first row, is played first.
        d.savePreset("Empty");
        d.savePreset("One", new String[]{"", "100.00", "0", "#102030", "2"});
        PresetView presets = d.presets();
        d.row(presets, 0);
        d.pick(0);
        PresetPlayView play = d.nextConnected(PresetPlayView.class);
        d.click(play, R.id.playstopbtn);
        // Play on an empty preset leaves showb hidden.
        assertEquals(View.GONE, play.findViewById(R.id.showb).getVisibility());

        d.row(presets, 1);
        d.pick(0);
        play = d.nextConnected(PresetPlayView.class);
        d.click(play, R.id.uploadbtn);
        // Cancelling the upload dialog finishes the screen, yet the upload runs on until S arrives
        // without opening a result dialog.
        ShadowDialog.getLatestDialog().cancel();
        d.settle();
        assertTrue(play.isFinishing());
        d.await(() -> lamp.received.contains("S"), 15000);
        assertFalse(d.dialogShown());
    }

    /** Once the last preset is deleted, a tap on the placeholder row opens no options. */
    @Test
    public void placeholderAfterDeletingTheLastPresetOpensNoOptions() {
        d.savePreset("Focus", new String[]{"Sun", "528.00", "4", "#FFB000", "5"});
        PresetView presets = d.presets();
        d.row(presets, 0);
        d.pick(3);
        d.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No Program Available!", d.rowText(presets, 0, R.id.prename));
        // The placeholder row left after the last delete opens no options dialog.
        d.row(presets, 0);
        assertFalse(d.dialogShown());
    }

    /** The hardware back key leaves the preset editor for the list once. */
    @Test
    public void backKeyOpensThePresetListOnce() {
        d.savePreset("Focus", new String[]{"Sun", "528.00", "4", "#FFB000", "5"});
        d.row(d.presets(), 0);
        d.pick(2);
        PresetCreateView edit = d.next(PresetCreateView.class);
        // A down and up pair forms one complete back press.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        d.settle();
        assertEquals(PresetView.class.getName(), started().getComponent().getClassName());
        // Only one PresetView start was queued.
        assertNull(started());
    }

    /** An item with no name in the chosen language keeps its place in a library's check list. */
    @Test
    public void unnamedItemKeepsItsPlaceInTheCheckList() {
        // Item 7 has no name in the current language, and item 8 is named Dawn.
        d.addItem(7, "7.00", null);
        d.addItem(8, "8.00", "Dawn");
        d.click(d.presets(), R.id.addnewbtn);
        PresetCreateView create = d.next(PresetCreateView.class);
        d.click(create, R.id.addnewbtn);
        d.pick(1);
        // The two added items sit at check positions 3 and 4, so the unnamed item keeps its slot
        // and its row shows an empty label.
        d.tick(3, 4);
        d.press(AlertDialog.BUTTON_POSITIVE);
        assertRows(create, " (7.00 Hz ) 8 Seconds", "Dawn (8.00 Hz ) 8 Seconds");
    }
}
