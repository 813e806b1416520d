package com.nortatra.lightalchemy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortatra.lightalchemy.stubs.BleStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FrequencyTest {
    private final Driver d = new Driver();
    private final BleStandIn.Light light = d.devices.light;

    private FrequencyView open(BleStandIn.Light light) {
        d.choose(light);
        d.click(d.start(), R.id.freqBtn);
        return d.nextConnected(FrequencyView.class);
    }

    /** Job 4: the search when no light is chosen; libraries, items; a tap sends, brightness resends, return blacks out. */
    @Test
    public void tappedItemReachesTheLightAndLeavingBlacksItOut() {
        d.click(d.start(), R.id.freqBtn);
        BluetoothSearchView search = d.next(BluetoothSearchView.class);
        d.advance(5000);
        d.pickDevice(search, light);
        d.advance(1000);
        d.click(d.next(MainView.class), R.id.freqBtn);
        FrequencyView frequency = d.next(FrequencyView.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        d.advance(2000);
        assertFalse(loading.isShowing());

        assertEquals("Calm", d.rowText(frequency, 0, R.id.list));
        d.row(frequency, 1);
        assertEquals("Energy", d.text(frequency, R.id.heading));
        assertEquals("Fire", d.rowText(frequency, 1, R.id.list));
        assertEquals("40.00 Hz", d.rowText(frequency, 1, R.id.num));
        TextView fire = d.list(frequency).getChildAt(1).findViewById(R.id.list);
        assertEquals(android.graphics.Color.parseColor(SysFunc.frequencyToDynamicRGB("40.00")), fire.getCurrentTextColor());

        d.row(frequency, 0);
        assertEquals(528.00, light.frequency, 0.001);
        assertEquals("#FFB000", light.color);
        // AA 55, cmd 01, length 13, two zero bytes, 52800 as 8 bytes little-endian, RGB, XOR from cmd on
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x01, 0x00, 0x0D, 0x00, 0x00, 0x40, (byte) 0xCE, 0, 0, 0, 0, 0, 0,
                (byte) 0xFF, (byte) 0xB0, 0x00, (byte) 0xCD}, light.writes.get(light.writes.size() - 1));
        assertEquals(View.VISIBLE, frequency.findViewById(R.id.showb).getVisibility());
        assertEquals("Sun", d.text(frequency, R.id.freqnameshowb));
        assertEquals("528.00 Hz", d.text(frequency, R.id.freqshowb));

        d.longPress(frequency, 1);
        assertEquals("A quick, lively tone.", d.popupText(R.id.descriptiontxt));

        SeekBar bright = frequency.findViewById(R.id.brightbar);
        bright.setProgress(50);
        frequency.onStopTrackingTouch(bright);
        d.settle();
        assertEquals("50%", d.text(frequency, R.id.bright_show));
        assertEquals(50, d.prefs().getInt("bright", 0));
        assertEquals("#805800", light.color);

        d.click(frequency, R.id.returnbtn);
        assertEquals("Frequency mode", d.text(frequency, R.id.heading));
        d.click(frequency, R.id.returnbtn);
        assertEquals("#000000", light.color);
        assertEquals(64.00, light.frequency, 0.001);
        d.next(MainView.class);
    }

    /** Job 5: the colour picker and the frequency dialog send what was chosen, here as text commands. */
    @Test
    public void chosenColourAndTypedFrequencyReachTheLight() {
        BleStandIn.Light lamp = d.devices.textLight;
        FrequencyView frequency = open(lamp);
        d.click(frequency, R.id.colorpick);
        View picker = org.robolectric.Shadows.shadowOf(d.dialog()).getView();
        picker.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        picker.layout(0, 0, 600, picker.getMeasuredHeight());
        ((EditText) picker.findViewById(R.id.editHex)).setText("#008000");
        // full saturation and value at the square's top right, then hue 180 in the middle of the bar
        View square = picker.findViewById(R.id.colorSquare);
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
        assertEquals("#00FF00", ((EditText) picker.findViewById(R.id.editHex)).getText().toString());
        View hue = picker.findViewById(R.id.hueSlider);
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, hue.getWidth() / 2f, 1, 0));
        d.press(AlertDialog.BUTTON_POSITIVE);
        d.click(frequency, R.id.freqpick);
        d.answer("432,505");
        assertEquals(Arrays.asList("J#00FFFF7.83", "J#00FFFF432.51"), lamp.received);
        assertEquals(432.51, lamp.frequency, 0.001);
        assertEquals("#00FFFF", lamp.color);
        assertEquals("432.51 Hz", d.text(frequency, R.id.freqshowb));
    }

    /** The frequency dialog refuses empty, malformed and out-of-range input in a readable snackbar and sends nothing. */
    @Test
    public void frequencyDialogRefusesBadInput() {
        FrequencyView frequency = open(light);
        String[][] refused = {{"", "Enter a value from 1 to 25000 Hz."}, {"1.2.3", "Invalid input."},
                {"0.99", "Enter a value from 1 to 25000 Hz."},
                {"25000.01", "Enter a value from 1 to 25000 Hz."}};
        for (String[] input : refused) {
            d.click(frequency, R.id.freqpick);
            d.answer(input[0]);
            assertEquals(input[0], input[1], d.snackbar(frequency));
        }
        // light text on the crimson background that SysFunc.showSnackbar sets
        assertEquals(android.graphics.Color.WHITE, d.snackbarMessage(frequency).getCurrentTextColor());
        assertTrue(light.received.isEmpty());
        assertEquals(View.GONE, frequency.findViewById(R.id.showb).getVisibility());
    }

    /** An item with no name in the chosen language keeps its row, so later names stay with their frequencies. */
    @Test
    public void unnamedItemKeepsItsRow() {
        d.addItem(7, "7.00", null);
        d.addItem(8, "8.00", "Dawn");
        FrequencyView frequency = open(light);
        d.row(frequency, 1);
        assertEquals("", d.rowText(frequency, 3, R.id.list));
        assertEquals("7.00 Hz", d.rowText(frequency, 3, R.id.num));
        assertEquals("Dawn", d.rowText(frequency, 4, R.id.list));
        assertEquals("8.00 Hz", d.rowText(frequency, 4, R.id.num));
        d.row(frequency, 4);
        assertEquals(8.00, light.frequency, 0.001);
        assertEquals("Dawn", d.text(frequency, R.id.freqnameshowb));
    }

    /** The colour square is drawn at its new size when the picker is laid out again, as after a rotation. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourSquareIsRedrawnAtANewSize() {
        d.click(open(light), R.id.colorpick);
        View square = org.robolectric.Shadows.shadowOf(d.dialog()).getView().findViewById(R.id.colorSquare);
        for (int width : new int[]{600, 300}) {
            square.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            square.layout(0, 0, width, 200);
            Bitmap shown = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888);
            square.draw(new Canvas(shown));
            // No colour chosen yet starts the picker at white, so hue 0: full saturation at the top right is red
            assertEquals(Color.RED, shown.getPixel(width - 1, 0));
        }
    }
}
