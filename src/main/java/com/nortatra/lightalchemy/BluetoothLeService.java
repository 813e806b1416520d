/*
 * Runs a bound service that keeps one Bluetooth LE GATT connection to a device and exchanges bytes
 * with it through a single characteristic. isBluetoothReady must succeed first, because connect
 * returns early while the adapter is still null. From there gattCallback drives the connection: on
 * connect it discovers services, finds uartChar under SERVICE_UUID, turns on notifications and
 * tells the bound client through BleCallback. Outgoing data goes through writeChunked, which
 * queues chunks of at most 20 bytes. Each chunk after the first is sent only from
 * onCharacteristicWrite, and writeQueue, isWriting and currentWriteCallback hold that chain's
 * state under the writeQueue lock.
 */
package com.nortatra.lightalchemy;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BluetoothLeService extends Service {
  private static final String TAG = "BLE";

  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothGatt bluetoothGatt;

  /**
   * The service looked up in onServicesDiscovered. CHAR_UUID names the characteristic used for
   * both writing and notifications, and CCCD_UUID is the standard Client Characteristic
   * Configuration descriptor written to switch notifications on.
   */
  private static final UUID SERVICE_UUID =
      UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  private static final UUID CHAR_UUID =
      UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  private static final UUID CCCD_UUID =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Set only in onServicesDiscovered. It is null before discovery and after close(), and
   * writeChunked and enableNotifications check for that.
   */
  private BluetoothGattCharacteristic uartChar;

  /**
   * Holds the chunks waiting to be sent. It is also the lock guarding isWriting, so the queue and
   * the flag change together.
   */
  private final Queue<byte[]> writeQueue = new LinkedList<>();
  /**
   * True while a chunk is in flight. writeChunked starts sending only when this is false;
   * otherwise its chunks join the queue and the running chain sends them.
   */
  private boolean isWriting = false;

  /**
   * A single slot, so a writeChunked call made during an ongoing send replaces it, and only the
   * latest caller hears the outcome of the whole queue.
   */
  private WriteCallback currentWriteCallback = null;

  private static final int DEFAULT_CHUNK_SIZE = 20;

  /**
   * onWriteFailed receives -1 when writeChunked finds no permission, GATT or characteristic, and
   * -2 when writeCharacteristic refuses to start. Any other value is the GATT status passed to
   * onCharacteristicWrite.
   */
  public interface WriteCallback {
    void onWriteComplete();
    void onWriteFailed(int status);
  }

  private final IBinder binder = new LocalBinder();
  private boolean isConnected = false;
  /**
   * Lowered by onMtuChanged and capped again in writeChunked, so chunks never exceed
   * DEFAULT_CHUNK_SIZE.
   */
  private int chunkSize = DEFAULT_CHUNK_SIZE;

  public class LocalBinder extends Binder {
    public BluetoothLeService getService() {
      return BluetoothLeService.this;
    }
  }

  /**
   * Only onDisconnected is posted to the main thread. The other three are called directly from
   * gattCallback on the thread it runs on.
   */
  public interface BleCallback {
    void onConnected();
    void onDisconnected();
    void onServicesDiscovered();
    void onDataAvailable(byte[] data);
  }

  private BleCallback bleCallback;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public void setBleCallback(BleCallback callback) {
    this.bleCallback = callback;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Tears the connection down when the client unbinds, so the GATT link does not outlive its
    // user.
    close();
    return super.onUnbind(intent);
  }

  /**
   * Caches the BluetoothManager but fetches the adapter again on every call. The adapter it stores
   * is what connect needs.
   */
  public boolean isBluetoothReady() {
    if (bluetoothManager == null) {
      bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }
    if (bluetoothManager == null) return false;

    bluetoothAdapter = bluetoothManager.getAdapter();
    return bluetoothAdapter != null;
  }

  public boolean isConnected() {
    return isConnected;
  }

  public void connect(String address) {
    if (bluetoothAdapter == null || address == null) return;

    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
    if (device == null) return;

    // Drops any earlier GATT and its queued writes, so only one connection exists at a time.
    close();

    if (hasConnectPermission()) {
      // A direct connection (autoConnect false). Its results arrive in gattCallback; without
      // permission bluetoothGatt stays null after the close above.
      bluetoothGatt = device.connectGatt(this, false, gattCallback);
    }
  }

  /**
   * Keeps the GATT object. Cleanup happens when STATE_DISCONNECTED arrives in gattCallback and
   * that branch calls close().
   */
  public void disconnect() {
    if (bluetoothGatt == null) return;

    if (hasConnectPermission()){
      bluetoothGatt.disconnect();
    }
  }

  /**
   * Resets the connection and write state even when permission is missing. The queue is cleared
   * under the lock so a concurrent writeNextChunk polls null.
   */
  public void close() {
    if (bluetoothGatt != null && hasConnectPermission()) {
      bluetoothGatt.disconnect();
      bluetoothGatt.close();
    }
    bluetoothGatt = null;
    uartChar = null;
    isConnected = false;
    synchronized (writeQueue) {
      isWriting = false;
      writeQueue.clear();
    }
  }

  /**
   * Takes two steps: setCharacteristicNotification routes incoming values to
   * onCharacteristicChanged, and writing ENABLE_NOTIFICATION_VALUE to the CCCD asks the device to
   * start sending them.
   */
  public void enableNotifications() {
    if (!hasConnectPermission() || bluetoothGatt == null || uartChar == null) return;

    bluetoothGatt.setCharacteristicNotification(uartChar, true);

    BluetoothGattDescriptor descriptor = uartChar.getDescriptor(CCCD_UUID);
    if (descriptor != null) {
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      bluetoothGatt.writeDescriptor(descriptor);
    }
  }

  /**
   * Sends the whole array in one write, outside the queue and without looking at isWriting.
   */
  public void write(byte[] data) {
    uartChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    uartChar.setValue(data);

    if (!hasConnectPermission()) {
      return;
    }
    bluetoothGatt.writeCharacteristic(uartChar);
  }

  // Splits data into chunks and writes them one after another; each chunk is sent after the previous write completes
  public void writeChunked(byte[] data, WriteCallback callback) {

    if (!hasConnectPermission() || bluetoothGatt == null || uartChar == null) {
      Log.e(TAG, "writeChunked blocked: gatt=" + bluetoothGatt + ", char=" + uartChar);
      if (callback != null) callback.onWriteFailed(-1);
      return;
    }

    // For example, 45 bytes with chunkSize 20 become chunks at offsets 0–20, 20–40 and 40–45.
    int safeChunkSize = Math.min(chunkSize, DEFAULT_CHUNK_SIZE);

    synchronized (writeQueue) {
      for (int offset = 0; offset < data.length; offset += safeChunkSize) {
        byte[] chunk = Arrays.copyOfRange(
            data, offset, Math.min(data.length, offset + safeChunkSize)
        );
        writeQueue.add(chunk);
      }

      currentWriteCallback = callback;

      // With empty data no chunk is queued, so writeNextChunk polls null and reports completion at
      // once.
      if (!isWriting) {
        writeNextChunk();
      }
    }
  }

  /**
   * Called once by writeChunked to start and then by onCharacteristicWrite after each successful
   * chunk. It polls under the lock but writes outside it.
   */
  private void writeNextChunk() {
    byte[] chunk;
    synchronized (writeQueue) {
      chunk = writeQueue.poll();
      if (chunk == null) {
        isWriting = false;
        // The callback is cleared before it is invoked, so a writeChunked call made from
        // onWriteComplete installs its own callback instead of losing it.
        WriteCallback cb = currentWriteCallback;
        currentWriteCallback = null;
        if (cb != null) {
          cb.onWriteComplete();
        }
        Log.d(TAG, "All chunks written");
        return;
      }
      // Set before the write is issued, so writeChunked calls made meanwhile only enqueue.
      isWriting = true;
    }
    uartChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    uartChar.setValue(chunk);

    StringBuilder hex = new StringBuilder();

    for (byte b : chunk) {
      hex.append(String.format("%02X ", b));
    }

    Log.d(TAG, "TX chunk: " + hex);

    if (!hasConnectPermission()) {
      synchronized (writeQueue) {
        isWriting = false;
        writeQueue.clear();
      }
      return;
    }
    // A false return means the write never started, so no onCharacteristicWrite will follow to
    // continue or end the chain; the queue is dropped and -2 reported here.
    if (!bluetoothGatt.writeCharacteristic(uartChar)) {
      Log.e(TAG, "writeCharacteristic failed to start");
      synchronized (writeQueue) {
        isWriting = false;
        writeQueue.clear();
      }
      WriteCallback cb = currentWriteCallback;
      currentWriteCallback = null;
      if (cb != null) {
        cb.onWriteFailed(-2);
      }
    }
  }

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // isConnected turns true here, before discovery, while the client's onConnected waits for
      // onServicesDiscovered.
      if (newState == BluetoothGatt.STATE_CONNECTED) {
        Log.d(TAG, "Connected");
        isConnected = true;

        if (hasConnectPermission()) {
          gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
          gatt.discoverServices();
        }
      } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
        Log.d(TAG, "Disconnected");
        isConnected = false;

        // The client hears of it on the main thread, where it shows its notice and finishes; this
        // callback runs on a Bluetooth thread. It is the client that was connected at the time.
        BleCallback client = bleCallback;
        if (client != null) {
          mainHandler.post(client::onDisconnected);
        }

        // Clears bluetoothGatt and uartChar, so later writes fail with -1.
        close();
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      // On any early return here uartChar stays null, no client callback fires, and writeChunked
      // fails with -1.
      if (status != BluetoothGatt.GATT_SUCCESS) return;

      BluetoothGattService service = gatt.getService(SERVICE_UUID);
      if (service == null) return;

      uartChar = service.getCharacteristic(CHAR_UUID);

      if (uartChar == null) return;

      int props = uartChar.getProperties();
      Log.d(TAG, "CHAR properties=" + props);

      Log.d(TAG, "PROPERTY_WRITE=" +
          ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0));
      Log.d(TAG, "PROPERTY_WRITE_NO_RESPONSE=" +
          ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0));

      enableNotifications();

      // Request larger MTU
      if (hasConnectPermission()) {
        // The result arrives in onMtuChanged.
        gatt.requestMtu(247);
      }

      if (bleCallback != null) {
        bleCallback.onServicesDiscovered();
        bleCallback.onConnected();
      }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // Subtracts the 3-byte ATT header. For example, an MTU of 247 gives 244 and an MTU of 23
        // gives 20; the cap keeps both at 20.
        chunkSize = Math.min(mtu - 3, DEFAULT_CHUNK_SIZE);
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
      if (bleCallback != null) {
        // Runs on the GATT callback thread, not the main thread.
        bleCallback.onDataAvailable(characteristic.getValue());
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
      Log.d(TAG,"onCharacteristicWrite status="+status);
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // Success continues the chain; when the queue is empty writeNextChunk reports completion.
        writeNextChunk();
      } else {
        // Abort the remaining chunks and report the failure
        synchronized (writeQueue){
          isWriting = false;
          writeQueue.clear();
        }
        WriteCallback cb = currentWriteCallback;
        currentWriteCallback = null;
        if (cb != null) {
          cb.onWriteFailed(status);
        }
        Log.e(TAG, "Write failed. status=" + status);
      }
    }
  };

  private boolean hasConnectPermission() {
    // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S); earlier versions
    // report true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
          == PackageManager.PERMISSION_GRANTED;
    }
    return true;
  }
}
