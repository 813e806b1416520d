/*
 * Checks what the app shows at start and after a language change, using a Driver to choose
 * devices, start screens and read views. With the light and the scanner chosen, MainView fills its
 * title, both device names, the program rows and a five-tile mode grid. With Bluetooth permissions
 * denied, SplashScreen asks for both and opens MainView once they are granted; a text light gets
 * no mode bar. Choosing a language from the fab menu stores it under lang and restarts through
 * SplashScreen, after which program names show in that language.
 */
package com.nortatra.lightalchemy;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Driver d = new Driver();

    /** Job 1: the launcher opens MainView with the title, both devices, the programs and the mode grid. */
    @Test
    public void launcherOpensMainViewWithDevicesProgramsAndModeGrid() {
        d.choose(d.devices.light).choose(d.devices.scanner);
        MainView main = d.start();

        assertEquals("Light", d.text(main, R.id.appname1));
        assertEquals("Player", d.text(main, R.id.appname2));
        assertEquals("LAS2-0001", d.text(main, R.id.bledevice));
        assertEquals("SCAN-0003", d.text(main, R.id.bledevices));
        assertEquals("Morning", d.rowText(main, 0, R.id.list));
        assertEquals("Evening", d.rowText(main, 1, R.id.list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.modeselctbar).getVisibility());
        GridLayout grid = main.findViewById(R.id.gridLayout);
        // Five tiles, with Light scan last at index 4.
        assertEquals(5, grid.getChildCount());
        assertEquals("Light scan", ((TextView) grid.getChildAt(4).findViewById(R.id.name)).getText().toString());
    }

    /** Job 1: missing permissions are asked for, MainView opens after the answer, a text light gets no grid. */
    @Test
    public void missingPermissionsAreAskedForAndTextLightsGetNoModeGrid() {
        d.choose(d.devices.textLight);
        // Denied permissions make SplashScreen request scan and connect, in that order.
        shadowOf(d.app).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, request.requestedPermissions);

        // The grant goes straight to the callback, and MainView opens only after it.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        MainView main = d.next(MainView.class);
        assertEquals("LAMP-0002", d.text(main, R.id.bledevice));
        // A text light hides the mode bar.
        assertEquals(View.GONE, main.findViewById(R.id.modeselctbar).getVisibility());
    }

    /** Job 3: a chosen language is stored, the app restarts through SplashScreen and shows its names. */
    @Test
    public void chosenLanguageRestartsTheAppWithThatLanguagesNames() {
        MainView main = d.start();
        d.click(main, R.id.fab);
        d.pick(2);
        // Menu option 2 opens a list of 11 languages, and option 6 is then chosen.
        assertEquals(11, d.dialog().getListView().getAdapter().getCount());
        d.pick(6);
        assertEquals(6, d.prefs().getInt("lang", 0));

        // The restart only appears after 500 ms of clock time.
        d.advance(500);
        d.next(SplashScreen.class);
        MainView french = d.next(MainView.class);
        assertEquals("Matin", d.rowText(french, 0, R.id.list));
        assertEquals("Soir", d.rowText(french, 1, R.id.list));
    }
}
