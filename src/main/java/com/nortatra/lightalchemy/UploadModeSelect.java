/*
 * Connects to a Bluetooth LE device, sends it one framed command that carries the selected mode,
 * and reports success with a sound and a dialog. The device address comes from the "setting"
 * preferences and the mode comes from the launching intent. onCreate shows a loading dialog and
 * binds BluetoothLeService. Once the service is bound, the activity registers itself as the
 * callback and starts a connection. Two seconds after onConnected, the frame is built and written
 * on the executor, and a completed write posts back to the main thread to show the completion
 * dialog. A disconnect, or cancelling the loading dialog, finishes the activity.
 */
package com.nortatra.lightalchemy;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadModeSelect extends AppCompatActivity implements
        BluetoothLeService.BleCallback {

    /**
     * Read from preferences with "0" as the fallback when no address is stored, then handed
     * unchanged to connect.
     */
    private String bleaddr;
    /**
     * Comes from the intent extra, defaulting to 1, and is sent as the single payload byte, so
     * only its low 8 bits reach the device.
     */
    private int modeslected;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set in connectBle so that onDestroy knows it must unbind.
     */
    private boolean isServiceBound = false;
    /**
     * A fixed pool sized to the CPU count, created in onCreate and shut down in onDestroy; it runs
     * the framing and write work off the main thread.
     */
    private ExecutorService executor;
    /**
     * Returns work to the main thread for UI steps and holds the delayed post after connection;
     * onDestroy clears its pending messages.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private SysFunc.LoadingDialog loadingDialog;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) iBinder;
            mBluetoothLeService = binder.getService();
            // If Bluetooth is not ready, the activity closes without registering the callback or
            // connecting.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadModeSelect.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The callback is registered before connect so that the onConnected event reaches this
            // activity.
            mBluetoothLeService.setBleCallback(UploadModeSelect.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int cpuCount = Runtime.getRuntime().availableProcessors();
        executor = Executors.newFixedThreadPool(cpuCount);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        bleaddr = preferences.getString("bleaddr", "0");
        int lang = preferences.getInt("lang", 0);
        SysFunc.setLang(UploadModeSelect.this, lang);
        Intent intent = getIntent();
        modeslected = intent.getIntExtra("modeslected", 1);
        setContentView(R.layout.activity_uploadview);
        TextView appname1 = findViewById(R.id.appname1);
        TextView appname2 = findViewById(R.id.appname2);
        appname1.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name), SysFunc.colors));
        appname2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2), SysFunc.colors));
        loadingDialog = new SysFunc.LoadingDialog(this);
        // The loader stays up until onConnected dismisses it, and cancelling it closes the
        // activity.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();
        connectBle();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * Wraps the mode in a one-byte payload and sends it with control byte 0x00; on a completed
     * write the sound and dialog are posted to the main thread.
     */
    private void sendBluetoothMode() {
        executor.execute(() -> {
            byte[] configData = new byte[]{
                    (byte) modeslected
            };
            try {
                sendByte((byte) 0x00, configData, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Config command written.");
                        mainThreadHandler.post(() -> afuploading());
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        // A failed write is only logged, and the activity stays open.
                        Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                    }
                });
            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send config error", e);
            }
        });
    }

    /**
     * Frame layout is AA 55, ctrl, length high, length low, payload, checksum. For ctrl 0x00 and
     * payload {0x01}: hi=0x00, lo=0x01, checksum=0x00^0x00^0x01^0x01=0x00, giving AA 55 00 00 01
     * 01 00.
     */
    private void sendByte(byte ctrl, byte[] payload, BluetoothLeService.WriteCallback callback) throws IOException {
        int length = payload.length;
        // Length is encoded as a 16-bit big-endian value, so a payload over 65535 bytes keeps only
        // the low 16 bits.
        byte hi = (byte) ((length >> 8) & 0xFF);
        byte lo = (byte) (length & 0xFF);
        // XOR checksum over control byte, length bytes and payload
        byte checksum = (byte) (ctrl ^ hi ^ lo);
        for (byte b : payload) {
            checksum ^= b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);   // 添加 AA 55
        out.write(0x55);
        out.write(ctrl);
        out.write(hi);
        out.write(lo);
        out.write(payload);
        out.write(checksum);
        byte[] dataBytes = out.toByteArray();
        // Builds a space-separated hex dump of the full frame for the debug log.
        StringBuilder sb = new StringBuilder();
        for (byte b : dataBytes) {
            sb.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex", sb.toString());
        // The whole frame, header and checksum included, is passed to the service for chunked
        // writing.
        mBluetoothLeService.writeChunked(dataBytes, callback);
    }


    private void afuploading() {
        SysFunc.soundsuccess(this.getApplicationContext());
        this.alertcomplete();
    }

    /**
     * Not cancelable, so only the OK button dismisses the dialog, which also finishes the
     * activity.
     */
    private void alertcomplete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadModeSelect.this);
        builder.setCustomTitle(SysFunc.popupheading(UploadModeSelect.this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.uploaddone));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                (dialog, whichButton) -> {
                    dialog.dismiss();
                    finish();
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    private void connectBle() {
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    @Override
    public void onDataAvailable(byte[] data) {
    }

    @Override
    public void onConnected() {
        // Waits 2000 ms after the connection before dismissing the loader and sending the mode.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
            sendBluetoothMode();
        }, 2000);
    }


    @Override
    public void onDisconnected() {
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            // Clears the callback so the service stops calling into this destroyed activity.
            mBluetoothLeService.setBleCallback(null);
        }
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity, and the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 捕获返回键按下的事件
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
