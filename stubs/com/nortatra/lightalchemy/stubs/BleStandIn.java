/*
 * STAND-IN, not the real thing. Under Robolectric this plays the part of the system and of the two
 * Bluetooth LE devices the app drives, so that the app's own classes run unchanged:
 * - the host's part that Robolectric lacks: bindService(BluetoothLeService) hands out the real
 *   service's binder, the adapter is on, and the permissions are granted as a user would grant them;
 * - light devices that are found by a scan, connect, offer service ffe0 with characteristic ffe1,
 *   acknowledge each write and decode what they receive (framed AA 55 commands or text commands);
 * - a scan device that, once notifications are on, sends runs of 'G' and then 'R' or 'B'.
 * The devices answer on the main looper, later, as a real Bluetooth stack would; so do scans
 * (MainThreadScanner, registered in src/test/resources/robolectric.properties).
 */
package com.nortatra.lightalchemy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nortatra.lightalchemy.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class BleStandIn {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A light that takes the framed protocol, one that takes text commands, and the scan device. */
    public final Light light = new Light("LAS2-0001", "00:11:22:33:44:01", true);
    public final Light textLight = new Light("LAMP-0002", "00:11:22:33:44:02", false);
    public final ScanDevice scanner = new ScanDevice("SCAN-0003", "00:11:22:33:44:03");

    public static BleStandIn pair(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleStandIn standIn = new BleStandIn();
        standIn.light.advertise(adapter);
        standIn.textLight.advertise(adapter);
        standIn.scanner.advertise(adapter);
        return standIn;
    }

    /** A scan reports its results on the main thread, whichever thread started it. */
    @Implements(BluetoothLeScanner.class)
    public static class MainThreadScanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> super.startScan(filters, settings, callback));
        }
    }

    /** One device: found by a scan under its name, connected through connectGatt. */
    public abstract static class Device {
        public final String name;
        public final String address;
        /** The bytes of every write that reached the device, in order. */
        public final List<byte[]> writes = new CopyOnWriteArrayList<>();
        final Handler main = new Handler(Looper.getMainLooper());

        Device(String name, String address) {
            this.name = name;
            this.address = address;
        }

        void advertise(BluetoothAdapter adapter) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(name);
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            byte[] advertisement = new byte[text.length + 2];
            advertisement[0] = (byte) (text.length + 1);
            advertisement[1] = 0x09; // complete local name
            System.arraycopy(text, 0, advertisement, 2, text.length);
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0L));
            shadow.setGattConnectionInterceptor(this::connect);
        }

        /** Offers the service, then reports the connection. */
        private void connect(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
            shadow.setGattCallback(new Link(shadow, shadow.getGattCallback()));
            main.post(() -> shadow.notifyConnection(address));
        }

        /** Takes one write; the answer is the status its acknowledgement carries. */
        abstract int receive(byte[] value);

        void notificationsEnabled(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                  ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
        }

        /** Sits between the shadow GATT and the app's callback: the device's side of the link. */
        private final class Link extends BluetoothGattCallback {
            final ShadowBluetoothGatt shadow;
            final BluetoothGattCallback app;

            Link(ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
                this.shadow = shadow;
                this.app = app;
            }

            /** Delivered later, and never once the app has closed this GATT. */
            private void later(Runnable event) {
                main.post(() -> {
                    if (!shadow.isClosed()) event.run();
                });
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                later(() -> app.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                later(() -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                later(() -> app.onMtuChanged(gatt, mtu, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (CCCD.equals(descriptor.getUuid())
                        && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notificationsEnabled(gatt, descriptor.getCharacteristic(), shadow, app);
                }
                later(() -> app.onDescriptorWrite(gatt, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                writes.add(value);
                int answer = receive(value);
                later(() -> app.onCharacteristicWrite(gatt, characteristic, answer));
            }
        }
    }

    /** One step of an uploaded program. */
    public static final class Step {
        public final double frequency;
        public final String color;
        public final int seconds;

        Step(double frequency, String color, int seconds) {
            this.frequency = frequency;
            this.color = color;
            this.seconds = seconds;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%.2f Hz %s %d s", frequency, color, seconds);
        }
    }

    /** A light: decodes what it receives into what it shows, its uploaded program and its mode. */
    public static final class Light extends Device {
        public final boolean framed;
        /** What the light shows now. */
        public volatile double frequency;
        public volatile String color;
        public volatile int mode = -1;
        /** The uploaded program and the step count announced with it. */
        public final List<Step> steps = new CopyOnWriteArrayList<>();
        public volatile int count = -1;
        /** Every command taken, in order, and each frame refused for its checksum. */
        public final List<String> received = new CopyOnWriteArrayList<>();
        /** The status each write is acknowledged with. */
        public volatile int writeStatus = BluetoothGatt.GATT_SUCCESS;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Light(String name, String address, boolean framed) {
            super(name, address);
            this.framed = framed;
        }

        @Override
        synchronized int receive(byte[] value) {
            if (framed) {
                frames(value);
            } else {
                command(new String(value, StandardCharsets.US_ASCII));
            }
            return writeStatus;
        }

        /** J#RRGGBBfreq, H#RRGGBB, P count, M#RRGGBB$freq%seconds; and S. */
        private void command(String text) {
            received.add(text);
            switch (text.charAt(0)) {
                case 'J':
                    color = text.substring(1, 8);
                    frequency = Double.parseDouble(text.substring(8));
                    break;
                case 'H':
                    color = text.substring(1, 8);
                    break;
                case 'P':
                    count = Integer.parseInt(text.substring(1));
                    steps.clear();
                    break;
                case 'M':
                    int dollar = text.indexOf('$');
                    int percent = text.indexOf('%');
                    steps.add(new Step(Double.parseDouble(text.substring(dollar + 1, percent)), text.substring(1, dollar),
                            Integer.parseInt(text.substring(percent + 1, text.indexOf(';')))));
                    break;
                default:
                    break;
            }
        }

        /** AA 55, cmd, 16-bit length, payload, XOR of cmd, length and payload; arriving in chunks. */
        private void frames(byte[] chunk) {
            pending.write(chunk, 0, chunk.length);
            byte[] b = pending.toByteArray();
            int start = 0;
            while (b.length - start >= 6) {
                if ((b[start] & 0xFF) != 0xAA || (b[start + 1] & 0xFF) != 0x55) {
                    start++;
                    continue;
                }
                int length = ((b[start + 3] & 0xFF) << 8) | (b[start + 4] & 0xFF);
                if (b.length - start < length + 6) break;
                byte checksum = 0;
                for (int i = start + 2; i < start + 5 + length; i++) checksum ^= b[i];
                if (checksum != b[start + 5 + length]) {
                    received.add(String.format(Locale.US, "%02X bad checksum", b[start + 2]));
                } else {
                    frame(b[start + 2], Arrays.copyOfRange(b, start + 5, start + 5 + length));
                }
                start += length + 6;
            }
            pending.reset();
            pending.write(b, start, b.length - start);
        }

        private void frame(byte cmd, byte[] p) {
            if (cmd == 0x00) {
                mode = p[0] & 0xFF;
                received.add("00 mode " + mode);
            } else if (cmd == 0x01 && p[0] == 0x01) {
                count = p[1] & 0xFF;
                received.add("01 count " + count);
            } else if (cmd == 0x01) {
                frequency = little(p, 2, 8) / 100.0;
                if (p.length >= 13) color = rgb(p, 10);
                received.add(String.format(Locale.US, "01 live %.2f %s", frequency, color));
            } else if (cmd == 0x02) {
                steps.clear();
                for (int o = 0; o + 15 <= p.length; o += 15) {
                    steps.add(new Step(little(p, o, 8) / 100.0, rgb(p, o + 12), (int) (little(p, o + 8, 4) / 1000)));
                }
                received.add("02 steps " + steps.size());
            }
        }

        private static long little(byte[] p, int offset, int size) {
            long value = 0;
            for (int i = size - 1; i >= 0; i--) value = (value << 8) | (p[offset + i] & 0xFF);
            return value;
        }

        private static String rgb(byte[] p, int offset) {
            return String.format(Locale.US, "#%02X%02X%02X", p[offset] & 0xFF, p[offset + 1] & 0xFF, p[offset + 2] & 0xFF);
        }
    }

    /** The scan device: once notified, it sends runs of 'G', then 'R' and 'B' in turn, until dropped. */
    public static final class ScanDevice extends Device {
        private BluetoothGatt sending;

        ScanDevice(String name, String address) {
            super(name, address);
        }

        @Override
        int receive(byte[] value) {
            return BluetoothGatt.GATT_SUCCESS;
        }

        @Override
        synchronized void notificationsEnabled(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                               ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            if (sending == gatt) return;
            sending = gatt;
            Thread thread = new Thread(() -> {
                try {
                    for (int run = 0; run < 10 && shadow.isConnected() && !shadow.isClosed(); run++) {
                        for (int i = 0; i < 5; i++) {
                            Thread.sleep(40);
                            send(gatt, characteristic, shadow, app, 'G');
                        }
                        Thread.sleep(40);
                        send(gatt, characteristic, shadow, app, run % 2 == 0 ? 'R' : 'B');
                        Thread.sleep(400);
                    }
                } catch (InterruptedException ignored) {
                    // the test has ended
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private static void send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                 ShadowBluetoothGatt shadow, BluetoothGattCallback app, char signal) {
            if (!shadow.isConnected() || shadow.isClosed()) return;
            byte[] value = {(byte) signal};
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}
