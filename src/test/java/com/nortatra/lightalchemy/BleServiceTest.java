package com.nortatra.lightalchemy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;

import com.nortatra.lightalchemy.stubs.BleStandIn;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private final Driver d = new Driver();
    private final BleStandIn.Light light = d.devices.light;
    /**
     * Collects the callback results as plain text, so a test compares one string such as
     * "complete" or "failed 133".
     */
    private final StringBuilder outcome = new StringBuilder();

    private final BluetoothLeService.WriteCallback report = new BluetoothLeService.WriteCallback() {
        @Override
        public void onWriteComplete() {
            outcome.append("complete");
        }

        @Override
        public void onWriteFailed(int status) {
            outcome.append("failed ").append(status);
        }
    };

    /** Chunked writes: 20-byte chunks in order; a failed write drops the rest; no connection reports -1. */
    @Test
    public void chunkedWritesGoOutInOrderAndStopAtAFailure() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Without a connection the failure is reported at once with status -1, before any looper
        // run.
        service.writeChunked(new byte[5], report);
        assertEquals("failed -1", outcome.toString());

        assertTrue(service.isBluetoothReady());
        service.connect(light.address);
        d.settle();
        assertTrue(service.isConnected());
        // 45 bytes numbered 0 to 44 split into chunks of 20, 20 and 5, which must join back into
        // the same array.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        outcome.setLength(0);
        service.writeChunked(data, report);
        d.settle();
        assertEquals("complete", outcome.toString());
        assertEquals(3, light.writes.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] chunk : light.writes) joined.write(chunk, 0, chunk.length);
        assertEquals(5, light.writes.get(2).length);
        assertArrayEquals(data, joined.toByteArray());

        light.writeStatus = 133;
        outcome.setLength(0);
        service.writeChunked(data, report);
        d.settle();
        assertEquals("failed 133", outcome.toString());
        assertEquals(4, light.writes.size());
    }

    /**
     * Builds a fresh service, connects it to the light and waits until the link is up.
     */
    private BluetoothLeService connected() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        assertTrue(service.isBluetoothReady());
        service.connect(light.address);
        d.settle();
        assertTrue(service.isConnected());
        return service;
    }

    /** A link that drops mid-write leaves no chunks behind: after reconnecting, a write goes out and completes. */
    @Test
    public void writeAfterADroppedLinkGoesOut() {
        BluetoothLeService service = connected();
        // The 45-byte write is still queued when the link drops, because disconnect comes before
        // any settle.
        service.writeChunked(new byte[45], report);
        service.disconnect();
        d.settle();
        service.connect(light.address);
        d.settle();
        service.writeChunked(new byte[]{1, 2, 3}, report);
        d.settle();
        // The buffer isn't cleared after the dropped write, so an exact "complete" also shows that
        // the interrupted write reported nothing.
        assertEquals("complete", outcome.toString());
        assertArrayEquals(new byte[]{1, 2, 3}, light.writes.get(light.writes.size() - 1));
    }

    /** Android 11 and older have no BLUETOOTH_CONNECT, so it reads as denied there; the link still connects and writes. */
    @Test
    public void linkWorksWhereTheConnectPermissionDoesNotExist() {
        // Pretends to be Android 11 (API 30), where the connect permission doesn't exist and so
        // reads as denied.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        shadowOf(d.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        connected().writeChunked(new byte[]{1, 2, 3}, report);
        d.settle();
        assertEquals("complete", outcome.toString());
    }
}
