package com.nortatra.lightalchemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.nortatra.lightalchemy.stubs.BleStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BasicPlayTest {
    private final Driver d = new Driver();
    private final BleStandIn.Light light = d.devices.light;

    /** Job 6: a basic program plays its steps in a loop, stops to black, and uploads with its times. */
    @Test
    public void basicProgramPlaysLoopsStopsAndUploads() {
        d.choose(light);
        MainView main = d.start();
        d.row(main, 0);
        BasicPlayView play = d.nextConnected(BasicPlayView.class);
        assertEquals("Morning", d.text(play, R.id.presetnameshow));
        // The total is the sum of the step times that the upload shows further down: 3 + 4 + 3 =
        // 10 seconds.
        assertEquals("0 : 10", d.text(play, R.id.timecount));
        assertEquals(" (528.00 Hz )", d.rowText(play, 1, R.id.list));
        assertEquals("4 Seconds", d.rowText(play, 1, R.id.num));

        // While stopped, tapping a row sends that step live.
        d.row(play, 1);
        assertEquals(Arrays.asList("528.00 #FF4040"), Driver.live(light));
        d.click(play, R.id.playstopbtn);
        // While playing, a tap sends nothing and only shows a toast.
        d.row(play, 2);
        assertEquals("Selection is disabled while playing.", ShadowToast.getTextOfLatestToast());
        // Eleven one-second ticks cover one full pass of the 3, 4 and 3 second steps and the start
        // of the next, so the expected list ends by looping back to 10.00 Hz.
        for (int second = 0; second < 11; second++) d.advance(1000);
        assertEquals(Arrays.asList("528.00 #FF4040", "10.00 #FFB000", "528.00 #FF4040", "7.83 #40C0FF", "10.00 #FFB000"), Driver.live(light));

        // Stopping sends the blackout command (64.00 Hz in black), hides the playing panel and
        // resets the timer to the full 10 seconds.
        d.click(play, R.id.playstopbtn);
        assertEquals("64.00 #000000", Driver.live(light).get(Driver.live(light).size() - 1));
        assertEquals(View.GONE, play.findViewById(R.id.showb).getVisibility());
        assertEquals("0 : 10", d.text(play, R.id.timecount));

        SeekBar bright = play.findViewById(R.id.brightbar);
        bright.setProgress(50);
        // setProgress alone doesn't end a drag, so the end-of-drag callback is called by hand to
        // make the screen resend.
        play.onStopTrackingTouch(bright);
        d.settle();
        // Half brightness halves each channel: 0xFF (255) gives 127.5, shown as 0x80; 0xB0 (176)
        // gives 88, which is 0x58.
        assertEquals("10.00 #805800", Driver.live(light).get(Driver.live(light).size() - 1));

        d.click(play, R.id.uploadbtn);
        // The upload runs behind real sleeps, so this waits in real time, up to 15 s, for all
        // three steps and the closing dialog.
        d.await(() -> light.count == 3 && d.dialogShown(), 15000);
        // Each step's colour is uploaded at the 50% brightness: #FF4040 becomes #802020 and
        // #40C0FF becomes #206080.
        assertEquals("[10.00 Hz #805800 3 s, 528.00 Hz #802020 4 s, 7.83 Hz #206080 3 s]", light.steps.toString());
        List<String> received = light.received;
        assertEquals(Arrays.asList("02 steps 3", "01 count 3"), received.subList(received.size() - 2, received.size()));
        assertEquals("The program was uploaded to the device.", shadowOf(d.dialog()).getMessage().toString());
        assertTrue(d.dialog().isShowing());
    }

    /** Return while playing waits a second for the blackout; a closed screen stops its timer; no steps, no play. */
    @Test
    public void leavingWhilePlayingBlacksOutFirstAndEndsTheTimer() {
        d.choose(light);
        d.row(d.start(), 0);
        BasicPlayView play = d.nextConnected(BasicPlayView.class);
        d.click(play, R.id.playstopbtn);
        // The screen must stay open until the blackout has been sent; it finishes only after the
        // one-second wait.
        d.click(play, R.id.returnbtn);
        assertFalse(play.isFinishing());
        assertEquals("64.00 #000000", Driver.live(light).get(Driver.live(light).size() - 1));
        d.advance(1000);
        assertTrue(play.isFinishing());

        d.row(d.start(), 0);
        d.click(d.nextConnected(BasicPlayView.class), R.id.playstopbtn);
        // Destroys the screen that next() opened last; the eleven seconds that follow must add no
        // live command.
        d.shown.pause().stop().destroy();
        int sent = Driver.live(light).size();
        for (int second = 0; second < 11; second++) d.advance(1000);
        assertEquals(sent, Driver.live(light).size());

        // A preset id with no program behind it gives a screen with no steps, where pressing play
        // must not show the playing panel.
        BasicPlayView empty = Robolectric.buildActivity(BasicPlayView.class,
                new Intent(d.app, BasicPlayView.class).putExtra("presetid", "0")).setup().get();
        d.advance(2000);
        d.click(empty, R.id.playstopbtn);
        assertEquals(View.GONE, empty.findViewById(R.id.showb).getVisibility());
    }
}
