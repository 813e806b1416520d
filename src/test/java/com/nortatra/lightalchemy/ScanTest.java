package com.nortatra.lightalchemy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nortatra.lightalchemy.stubs.BleStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Driver d = new Driver();
    private final BleStandIn.Light light = d.devices.light;

    /** Runs ScanView until it opens its result, and returns that intent. */
    private Intent scanned() {
        ScanView scan = d.next(ScanView.class);
        d.await(() -> shadowOf(d.app).peekNextStartedActivity() != null, 15000);
        assertTrue(scan.isFinishing());
        Intent result = shadowOf(d.app).getNextStartedActivity();
        assertEquals(ScanResultView.class.getName(), result.getComponent().getClassName());
        List<String> ids = result.getStringArrayListExtra("resultele");
        long[] scores = result.getLongArrayExtra("indexkey");
        assertTrue(!ids.isEmpty() && ids.size() == scores.length && scores[0] == 100);
        assertTrue(result.getLongExtra("totalsc", 0) > 0);
        return result;
    }

    /** Job 11: no scan device leads to the search; else the notice, then a smart scan or chosen libraries. */
    @Test
    public void scanFindsItemsInAllOrInChosenLibraries() {
        d.click(d.presets(), R.id.scanbtn);
        assertEquals(1, d.next(BluetoothSearchView.class).getIntent().getIntExtra("devscn", -1));

        d.choose(light).choose(d.devices.scanner);
        PresetView presets = d.presets();
        d.click(presets, R.id.scanbtn);
        shadowOf(d.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_upload_popup).performClick();
        d.pick(0);
        assertTrue(Arrays.asList("1", "2", "3", "4", "5", "6").containsAll(scanned().getStringArrayListExtra("resultele")));

        d.click(presets, R.id.scanbtn);
        shadowOf(d.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_upload_popup).performClick();
        d.pick(1);
        d.tick(1);
        d.press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(Arrays.asList("4", "5", "6").containsAll(scanned().getStringArrayListExtra("resultele")));
    }

    private ActivityController<ScanResultView> shown;

    private ScanResultView result() {
        Intent found = new Intent(d.app, ScanResultView.class)
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("4", "2")))
                .putExtra("indexkey", new long[]{100, 85})
                .putExtra("totalsc", 123456L);
        shown = Robolectric.buildActivity(ScanResultView.class, found).setup();
        ScanResultView result = shown.get();
        d.settle();
        // the first tap binds the service; the light then connects
        d.click(result, R.id.playstopbtn);
        d.advance(2000);
        return result;
    }

    /** Job 12: the found items with scores and times, play, a tap, upload, and saving as a preset. */
    @Test
    public void scanResultPlaysUploadsAndIsSavedAsAPreset() {
        d.choose(light);
        ScanResultView result = result();
        String earth = SysFunc.frequencyToDynamicRGB("7.83");
        assertEquals("123,456", d.text(result, R.id.totalnumber));
        assertEquals("Sun (528.00 Hz )", d.rowText(result, 0, R.id.list));
        // scores 100 and 85 become 6 and 5 seconds
        assertEquals("6 Seconds", d.rowText(result, 0, R.id.num));
        assertEquals("5 Seconds", d.rowText(result, 1, R.id.num));
        assertEquals("0 : 11", d.text(result, R.id.timecount));

        d.row(result, 1);
        assertEquals("Earth85%", d.text(result, R.id.freqnameshowb));
        d.click(result, R.id.playstopbtn);
        for (int second = 0; second < 6; second++) d.advance(1000);
        d.click(result, R.id.playstopbtn);
        assertEquals(Arrays.asList("7.83 " + earth, "528.00 #FFB000", "7.83 " + earth, "64.00 #000000"), Driver.live(light));
        d.longPress(result, 1);
        assertEquals("A steady, grounding tone.", d.popupText(R.id.descriptiontxt));

        d.click(result, R.id.uploadbtn);
        d.await(() -> light.count == 2 && d.dialogShown(), 15000);
        assertEquals("[528.00 Hz #FFB000 6 s, 7.83 Hz " + earth + " 5 s]", light.steps.toString());
        assertEquals("The program was uploaded to the device.", shadowOf(d.dialog()).getMessage().toString());

        d.click(result, R.id.savebtn);
        d.answer(" ");
        assertEquals("The scan result was saved as a preset.", ShadowToast.getTextOfLatestToast());
        assertTrue(result.isFinishing());
        assertEquals("Scan result", d.rowText(d.presets(), 0, R.id.prename));
    }

    /** The result screen formats frequencies for the device, whatever language the user chose. */
    @Test
    public void scanResultSendsItemsInAnyLanguage() {
        d.choose(light).prefs().edit().putInt("lang", 6).commit();
        ScanResultView result = result();
        d.row(result, 0);
        assertEquals("528.00 Hz", d.text(result, R.id.freqshowb));
        d.click(result, R.id.playstopbtn);
        assertEquals(Arrays.asList("528.00 #FFB000", "528.00 #FFB000"), Driver.live(light));

        // a closed screen stops its timer
        shown.pause().stop().destroy();
        for (int second = 0; second < 12; second++) d.advance(1000);
        assertEquals(2, Driver.live(light).size());
    }

    private ActivityController<ScanView> scanning;

    /** A scan screen on the given scan device; a light sends no signals that could race the test's own calls. */
    private ScanView scanView(BleStandIn.Device device, String... ids) {
        d.prefs().edit().putString("blesaddr", device.address).commit();
        scanning = Robolectric.buildActivity(ScanView.class, new Intent(d.app, ScanView.class).putExtra("func", 1)
                .putStringArrayListExtra("listscan", new ArrayList<>())).setup();
        ScanView scan = scanning.get();
        ReflectionHelpers.setField(scan, "arListscan", ids);
        return scan;
    }

    private void rank(ScanView scan, String pass, long... counts) {
        ReflectionHelpers.callInstanceMethod(scan, pass, ClassParameter.from(long[].class, counts),
                ClassParameter.from(long.class, 84L));
    }

    /** Ranking: scores run 0-100 from the lowest to the highest count; 70 and up stay, 3 libraries, 9 items. */
    @Test
    public void rankingKeepsScoresFrom70UpToThreeLibrariesAndNineItems() {
        ScanView scan = scanView(light, "1", "2", "3", "4");
        ReflectionHelpers.callInstanceMethod(scan, "processLibraryResult", ClassParameter.from(long[].class, new long[]{1, 71, 70, 101}));
        assertEquals(Arrays.asList("4", "2"), ReflectionHelpers.getField(scan, "arFnlScan"));
        ReflectionHelpers.callInstanceMethod(scan, "processLibraryResult", ClassParameter.from(long[].class, new long[]{5, 5, 5, 5}));
        assertEquals(Arrays.asList("1", "2", "3"), ReflectionHelpers.getField(scan, "arFnlScan"));

        rank(scanView(light, "a", "b", "c", "d"), "processElementResult", 1, 71, 70, 101);
        Intent found = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Arrays.asList("d", "b"), found.getStringArrayListExtra("resultele"));
        assertArrayEquals(new long[]{100, 70}, found.getLongArrayExtra("indexkey"));
        assertEquals(84L, found.getLongExtra("totalsc", 0));

        String[] twelve = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l"};
        long[] even = new long[12];
        Arrays.fill(even, 7);
        rank(scanView(light, twelve), "processElementResult", even);
        assertEquals(9, shadowOf(d.app).getNextStartedActivity().getStringArrayListExtra("resultele").size());
    }

    /** An empty list to scan ends the scan with a failure notice. */
    @Test
    public void emptyScanListEndsTheScan() {
        ScanView scan = scanView(d.devices.scanner);
        d.await(scan::isFinishing, 5000);
        assertEquals("The operation failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
        // destroyed as a finished screen is, so the scan device's signals stop and post nothing into the next test
        scanning.destroy();
    }

    /** The scan device sends a signal; the worker a G starts then runs a moment, and the one an R stops ends. */
    private static void signal(ScanView scan, char signal) throws InterruptedException {
        scan.onDataAvailable(new byte[]{(byte) signal});
        Thread.sleep(200);
    }

    /** Signals that come while the library result waits on the main thread start no second library pass. */
    @Test
    public void signalsWhileTheLibraryResultWaitsStartNoSecondPass() throws InterruptedException {
        d.prefs().edit().putString("blesaddr", light.address).commit();
        ScanView scan = Robolectric.buildActivity(ScanView.class, new Intent(d.app, ScanView.class)).setup().get();
        d.settle();
        for (char c : "GRGR".toCharArray()) signal(scan, c);
        for (int i = 0; i < 50 && !(boolean) ReflectionHelpers.getField(scan, "secondstep"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        signal(scan, 'G');
        signal(scan, 'R');
        d.await(() -> shadowOf(d.app).peekNextStartedActivity() != null, 5000);
        List<String> ids = shadowOf(d.app).getNextStartedActivity().getStringArrayListExtra("resultele");
        assertTrue(!ids.isEmpty() && Arrays.asList("1", "2", "3", "4", "5", "6").containsAll(ids));
    }
}
