/*
 * Walks through choosing devices, from the settings dialog in MainView to BluetoothSearchView and
 * back, and checks what each choice stores in the "setting" preferences. The light and the scan
 * device each have a name key and an address key, so choosing one leaves the other untouched. The
 * second test turns Bluetooth off and catches any crash from any thread.
 */
package com.nortatra.lightalchemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    private final Driver d = new Driver();

    /** Job 2: settings, light device, a 5 s scan, refresh, a tap stores the device and returns. */
    @Test
    public void chosenDevicesAreStoredUnderTheirOwnKeys() {
        MainView main = d.start();
        d.click(main, R.id.fab);
        // Entry 0 of the settings dialog selects the light device; entry 1 further down selects
        // the scan device.
        d.pick(0);
        BluetoothSearchView search = d.next(BluetoothSearchView.class);
        assertEquals("Light device", d.text(search, R.id.whattopair));
        d.advance(5000);
        assertEquals(3, d.list(search).getAdapter().getCount());

        d.click(search, R.id.refreshbtnbt);
        d.advance(5000);
        // A refresh scans again; the count stays at 3, so a device found twice is listed once.
        assertEquals(3, d.list(search).getAdapter().getCount());
        d.pickDevice(search, d.devices.light);
        assertEquals("LAS2-0001", d.snackbar(search));
        assertEquals("LAS2-0001", d.prefs().getString("ble", null));
        assertEquals("00:11:22:33:44:01", d.prefs().getString("bleaddr", null));

        // The search screen returns to MainView one second after a device is tapped.
        d.advance(1000);
        main = d.next(MainView.class);
        assertEquals("LAS2-0001", d.text(main, R.id.bledevice));
        d.click(main, R.id.fab);
        d.pick(1);
        search = d.next(BluetoothSearchView.class);
        assertEquals("Scan device", d.text(search, R.id.whattopair));
        d.pickDevice(search, d.devices.scanner);
        assertEquals("SCAN-0003", d.prefs().getString("bles", null));
        assertEquals("00:11:22:33:44:03", d.prefs().getString("blesaddr", null));
        // Choosing the scan device leaves the stored light choice as it was.
        assertEquals("LAS2-0001", d.prefs().getString("ble", null));
    }

    /** With Bluetooth off the search screen lists nothing instead of crashing, and still leads back. */
    @Test
    public void searchWithBluetoothOffListsNothing() {
        // A crash on a background thread would not fail the test by itself, so the default handler
        // records it here; finally puts the original handler back for later tests.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            MainView main = d.start();
            ShadowBluetoothAdapter adapter = shadowOf(((BluetoothManager) d.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
            adapter.setEnabled(false);
            // Turns off BLE scanning while Bluetooth is off, so no scan can run at all.
            adapter.setBleScanAlwaysAvailable(false);
            d.click(main, R.id.fab);
            d.pick(0);
            BluetoothSearchView search = d.next(BluetoothSearchView.class);
            d.click(search, R.id.refreshbtnbt);
            d.advance(5000);
            // Gives a crash from a background thread up to a second to appear before the check.
            d.await(() -> crash[0] != null, 1000);
            assertNull(crash[0]);
            assertEquals(0, d.list(search).getAdapter().getCount());
            d.click(search, R.id.fabsetting);
            d.next(MainView.class);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
