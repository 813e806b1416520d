/*
 * Runs a two-stage random pick driven by single-byte signals from a Bluetooth LE device, then
 * opens ScanResultView with the winners. The activity binds BluetoothLeService and connects to the
 * saved address. After service discovery it enables notifications, and each notification arrives
 * in onDataAvailable. A 'G' starts a background worker that keeps drawing random indices into the
 * current id list and counting hits. An 'R' or 'B', or a random cut-off after repeated 'G's, stops
 * the worker and ranks the counts on the main thread. The library stage keeps up to three
 * libraries and loads their elements, and the element stage keeps up to nine elements and hands
 * them on. Volatile flags shared between the BLE callbacks, the worker and the main thread keep at
 * most one scan running and one result queued.
 */
package com.nortatra.lightalchemy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanView extends AppCompatActivity implements BluetoothLeService.BleCallback {
    private static final int MAX_LIBRARY_RESULTS = 3;
    private static final int MAX_ELEMENT_RESULTS = 9;
    /**
     * Number of 'G' signals seen during one active scan before a 1-to-3 roll may end it; the 'G'
     * that starts a scan already counts as the first.
     */
    private static final int MAX_CONSECUTIVE_G = 8;
    private enum ScanKind { LIBRARY, ELEMENT }
    private BluetoothLeService mBluetoothLeService;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Library ids from the first column of the library table, used as the pick list in the library
     * stage.
     */
    private final ArrayList<String> arLib = new ArrayList<>();
    /**
     * Element ids for the chosen libraries. pullElement only appends, so callers clear the list
     * first when the set of libraries changes.
     */
    private final ArrayList<String> arElement = new ArrayList<>();
    private final ArrayList<String> arFnlScan = new ArrayList<>();
    private static final String TAG = "ScanView";
    private ExecutorService scanExecutor;
    private TextView statscan;
    private ImageView gifImageView;
    private String bleaddr;
    private final SecureRandom secureRandom = new SecureRandom();
    private final EntropyMixer entropyMixer = new EntropyMixer();
    /**
     * The readiness check runs before the callback is set, so an unready adapter ends the activity
     * without ever connecting.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(ScanView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mixEnvironmentalEntropy();
            mBluetoothLeService.setBleCallback(ScanView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * Ids of the scan in progress, copied from arLib or arElement when the scan starts; every
     * counts array is indexed in the same order as this array.
     */
    private String[] arListscan = new String[0];
    /**
     * Holds zeros while a scan runs and is replaced by the worker's own array only once its loop
     * ends.
     */
    private volatile long[] arGotScan = new long[0];
    private volatile long totalGotScan = 0;
    /**
     * Loop condition for the worker; clearing it is the only way to stop a scan.
     */
    private volatile boolean scanRunning = false;
    /**
     * Stays true after scanRunning is cleared, until the worker has stored its counts, so the two
     * flags together tell "stopping" from "idle".
     */
    private volatile boolean scanWorkerRunning = false;
    /**
     * Asks the worker to post the result itself, for the case where it is still in its loop when
     * finishing is requested.
     */
    private volatile boolean stopRequested = false;
    /**
     * Blocks a new scan from starting between a stop and the processing of its result;
     * processLibraryResult clears it.
     */
    private volatile boolean resultQueued = false;
    /**
     * Once set, all further BLE data and finishing requests are ignored.
     */
    private volatile boolean finalizing = false;
    /**
     * Set before deliberate endings so the disconnect that follows does not show a
     * connection-failure toast.
     */
    private volatile boolean disconnectErrorHandled = false;
    /**
     * False picks libraries on the next scan, true picks elements.
     */
    private boolean secondstep=false;
    private SysFunc.LoadingDialog ldg;
    /**
     * Starts at 1 when a scan begins and is reset to 0 by any non-'G' signal.
     */
    private int consecutiveGCount = 0;
    /**
     * -1 matches no state, so the first setGifState call always loads an image.
     */
    private int currentGifState = -1;
    private volatile ScanKind activeScanKind = ScanKind.LIBRARY;

    /**
     * Uniform index in 0..upperBound-1; startScanWorker refuses empty lists, so the worker always
     * passes at least 1.
     */
    private int nextPureRandomIndex(int upperBound) {
        if (upperBound <= 0) {
            throw new IllegalArgumentException("size must be positive");
        }
        return secureRandom.nextInt(upperBound);
    }

    /**
     * Returns 1, 2 or 3, each equally likely, after mixing fresh timing into the generator.
     */
    private int nextPureRandom1To3() {
        mixEnvironmentalEntropy();
        return secureRandom.nextInt(3) + 1;
    }

    /**
     * Folds the current time and thread id into the mixer and feeds a 32-byte snapshot to setSeed,
     * which adds to the generator's existing seed rather than replacing it.
     */
    private void mixEnvironmentalEntropy() {
        entropyMixer.mixLong(System.nanoTime());
        entropyMixer.mixLong(Thread.currentThread().getId());
        secureRandom.setSeed(entropyMixer.snapshotSeed());
    }

    /**
     * Same as mixEnvironmentalEntropy but also folds in the first byte of a BLE notification.
     */
    private void mixBleEntropy(byte value) {
        entropyMixer.mixLong(System.nanoTime());
        entropyMixer.mixLong(Thread.currentThread().getId());
        entropyMixer.mixByte(value);
        secureRandom.setSeed(entropyMixer.snapshotSeed());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single thread, so at most one counting loop runs at a time even if a stop and a start
        // overlap.
        scanExecutor = Executors.newSingleThreadExecutor();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sharedata = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The string "0" is only the fallback when no address was saved.
        bleaddr = sharedata.getString("blesaddr", "0");
        SysFunc.setLang(this,sharedata.getInt("lang", 0));
        setContentView(R.layout.activity_scanning);
        mixEnvironmentalEntropy();
        Intent intent = getIntent();
        int func = intent.getIntExtra("func", 0);
        ArrayList<String> listScan = intent.getStringArrayListExtra("listscan");
        TextView tv = findViewById(R.id.appname1);
        TextView tv2 = findViewById(R.id.appname2);
        tv.setText(SysFunc.getColorfulText( getResources().getString(R.string.app_name), SysFunc.colors));
        tv2.setText(SysFunc.getColorfulText( getResources().getString(R.string.app_name2), SysFunc.colors));
        // func 0 starts from the library stage. Any other value starts directly at the element
        // stage, using the library ids passed in "listscan".
        if (func == 0) {
            secondstep=false;
            pullLibrary();
        } else {
            // A null list leaves arElement empty, and the first G then fails with operationfail.
            if (listScan != null) {
                secondstep=true;
                for (String libraryId : listScan) {
                    pullElement(libraryId);
                }
            }
        }
        statscan = findViewById(R.id.intepurt);
        gifImageView = findViewById(R.id.gifImageView);
        setGifState(0);

        ldg = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog before the device connects ends the activity.
        ldg.setOnCancelListener(dialog -> finish());
        ldg.showDialog();
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public void onConnected() {
        mixEnvironmentalEntropy();
        // The dialog is touched only on the main thread, and ldg may already be cleared by
        // onDestroy.
        mainThreadHandler.post(() -> {
            if (ldg != null) {
                ldg.dismissDialog();
            }
        });
    }

    @Override
    public void onDisconnected() {
        mixEnvironmentalEntropy();
        stopScanImmediately();
        mainThreadHandler.post(() -> {
            // The flag stops a second toast when several disconnects arrive, and it is also set
            // when the activity ends on purpose.
            if (!disconnectErrorHandled && !isFinishing() && !isDestroyed()) {
                disconnectErrorHandled = true;
                Toast.makeText(ScanView.this, getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    public void onServicesDiscovered() {
        mixEnvironmentalEntropy();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.enableNotifications();
        }
    }

    @Override
    public void onDataAvailable(byte[] value) {
        // After finalizing, the result has already been handed off, so late notifications are
        // dropped.
        if (value == null || value.length == 0 || finalizing) {
            return;
        }
        // Only the first byte of a notification is read, both as entropy and as the signal
        // character.
        mixBleEntropy(value[0]);
        char signal = (char) value[0];
        if (signal == 'G') {
            handleGreenSignalFast();
            mainThreadHandler.post(()->{
                statscan.setText(R.string.scanning);
                setGifState(3);
            });
            return;
        }
        // Read before stopScanImmediately clears it, so 'R' and 'B' only produce a result when a
        // scan was actually running.
        boolean wasScanning = scanRunning;
        stopScanImmediately();
        // Any non-'G' signal breaks the run of consecutive 'G's.
        consecutiveGCount = 0;
        if (signal == 'R') {
            mainThreadHandler.post(()->{
                statscan.setText(R.string.wait);
                setGifState(1);
            });
            if (wasScanning) {
                finishActiveScanAndProcess();
            }
        } else if (signal == 'B') {
            mainThreadHandler.post(()->{
                statscan.setText(R.string.wait);
                setGifState(2);
            });
            if (wasScanning) {
                finishActiveScanAndProcess();
            }
        } else {
            // Any other byte stops a running scan without processing it; its counts are left
            // unused and the next 'G' starts afresh.
            mainThreadHandler.post(()->{
                statscan.setText(R.string.wait);
                setGifState(0);
            });
        }
    }

    private void handleGreenSignalFast() {
        if (finalizing) {
            return;
        }
        // While a scan is running or still winding down, a 'G' only advances the counter. Once it
        // reaches 8, a roll of 2 or 3 (two chances in three) finishes the scan, and a roll of 1
        // sets the counter back to 1, so the next roll comes seven 'G's later.
        if (scanRunning || scanWorkerRunning) {
            consecutiveGCount++;
            if (consecutiveGCount >= MAX_CONSECUTIVE_G) {
                int roll = nextPureRandom1To3();
                if (roll > 1) {
                    stopScanImmediately();
                    consecutiveGCount = 0;
                    finishActiveScanAndProcess();
                } else {
                    consecutiveGCount = 1;
                }
            }
            return;
        }
        // No scan is active, so this 'G' starts one for the current stage.
        consecutiveGCount = 1;
        startScanWorker(secondstep ? ScanKind.ELEMENT : ScanKind.LIBRARY);
    }

    private void startScanWorker(ScanKind kind) {
        // Does nothing while a worker is alive, a result is waiting, or the final result has been
        // taken.
        if (scanWorkerRunning || scanRunning || finalizing || resultQueued) {
            return;
        }
        activeScanKind = kind;
        mixEnvironmentalEntropy();
        if (kind == ScanKind.LIBRARY) {
            if (arLib.isEmpty()) {
                mainThreadHandler.post(() -> {
                    Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
                    finish();
                });
                return;
            }
            // An empty list posts operationfail and finishes instead of starting a worker that
            // could not draw an index.
            arListscan = arLib.toArray(new String[0]);
        } else {
            if (arElement.isEmpty()) {
                mainThreadHandler.post(() -> {
                    Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
                    finish();
                });
                return;
            }
            arListscan = arElement.toArray(new String[0]);
        }
        // Reset before the worker starts, so a finish that finds no worker running reads zero
        // counts, not the previous scan's counts.
        arGotScan = new long[arListscan.length];
        totalGotScan = 0;
        scanRunning = true;
        scanWorkerRunning = true;
        // Size and mode are captured as locals so the worker does not depend on arListscan
        // changing later.
        final int localSize = arListscan.length;
        final boolean countTotal = kind == ScanKind.ELEMENT;
        // The worker counts into its own array and publishes it only after scanRunning goes false.
        // For example, with three ids and 1000 draws it might end with {340, 310, 350}. The total
        // is kept only for elements, so it is always 0 for libraries.
        scanExecutor.execute(() -> {
            long[] localCounts = new long[localSize];
            long localTotal = 0;
            while (scanRunning) {
                int index = nextPureRandomIndex(localSize);
                localCounts[index]++;
                if (countTotal) {
                    localTotal++;
                }
            }
            // These writes happen before scanWorkerRunning is cleared, so a reader that sees the
            // worker stopped also sees its final counts.
            arGotScan = localCounts;
            totalGotScan = localTotal;
            scanWorkerRunning = false;
            // If finishing was requested while the loop still ran, the worker posts the result,
            // because finishActiveScanAndProcess saw it running and left the posting to it.
            if (stopRequested) {
                stopRequested = false;
                long finalTotal = localTotal;
                mainThreadHandler.post(() -> processStoppedScan(kind, localCounts, finalTotal));
            }
        });
    }

    private void stopScanImmediately() {
        scanRunning = false;
    }

    /**
     * Stops the scan and makes sure its result is processed exactly once: directly here if the
     * worker has already finished, otherwise by the worker when its loop exits.
     */
    private void finishActiveScanAndProcess() {
        if (finalizing) {
            return;
        }
        // Set before stopping so that no 'G' arriving in between can start a new scan and
        // overwrite arListscan.
        resultQueued = true;
        stopRequested = true;
        stopScanImmediately();
        mixEnvironmentalEntropy();
        if (!scanWorkerRunning) {
            stopRequested = false;
            ScanKind kind = activeScanKind;
            long[] counts = arGotScan;
            long total = totalGotScan;
            mainThreadHandler.post(() -> processStoppedScan(kind, counts, total));
        }
    }

    private void processStoppedScan(ScanKind kind, long[] counts, long total) {
        // The result is posted, so the activity may have ended before it runs.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (kind == ScanKind.LIBRARY) {
            processLibraryResult(counts);
        } else {
            processElementResult(counts, total);
        }
    }

    private void processLibraryResult(long[] counts) {
        // Switches the next scan to elements. arElement is cleared next because pullElement only
        // appends.
        secondstep=true;
        arFnlScan.clear();
        arElement.clear();
        ArrayList<ResultItem> sorted = sortedResults(arListscan, counts);
        if (sorted.isEmpty()) {
            Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The list is sorted by count in descending order and holds only positive counts, so min
        // is the smallest non-zero count.
        long min = sorted.get(sorted.size() - 1).count;
        long max = sorted.get(0).count;
        long span = max - min;
        // Keep results scoring at least 70 on a 0-100 scale between the lowest and highest count
        for (ResultItem item : sorted) {
            // Scores scale each count between min and max. For counts 50, 40, 20 and 10, the span
            // is 40, so the scores are 100, 75, 25 and 0, and the first two are kept. Because the
            // list is sorted, the loop can stop at the first score below 70. If all counts are
            // equal, every score is 100 and the cap alone limits the picks.
            long score = span == 0 ? 100 : ((item.count - min) * 100L / span);
            if (score < 70) {
                break;
            }
            arFnlScan.add(item.id);
            if (arFnlScan.size() >= MAX_LIBRARY_RESULTS) {
                break;
            }
        }
        if (arFnlScan.isEmpty()) {
            Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The elements of the chosen libraries become the list for the next scan.
        for (String libraryId : arFnlScan) {
            pullElement(libraryId);
        }
        // Resets every scan flag so the next 'G' can start the element scan.
        consecutiveGCount = 0;
        scanRunning = false;
        scanWorkerRunning = false;
        stopRequested = false;
        resultQueued = false;
        statscan.setText(R.string.wait);
    }

    private void processElementResult(long[] counts, long total) {
        if (finalizing) {
            return;
        }
        // Set first so that the result cannot be processed twice and later notifications are
        // ignored.
        finalizing = true;
        // Prevents the disconnect below from being reported as a connection failure.
        disconnectErrorHandled = true;
        ArrayList<ResultItem> sorted = sortedResults(arListscan, counts);
        if (sorted.isEmpty()) {
            Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        long min = sorted.get(sorted.size() - 1).count;
        long max = sorted.get(0).count;
        long span = max - min;
        ArrayList<String> selectedIds = new ArrayList<>();
        ArrayList<Long> selectedIndex = new ArrayList<>();
        for (ResultItem item : sorted) {
            // Scores use the same 0-100 scale as the library stage, and each kept score is passed
            // on alongside its id.
            long score = span == 0 ? 100 : ((item.count - min) * 100L / span);
            if (score < 70) {
                break;
            }
            selectedIds.add(item.id);
            selectedIndex.add(score);
            if (selectedIds.size() >= MAX_ELEMENT_RESULTS) {
                break;
            }
        }
        long[] finalIndex = new long[selectedIndex.size()];
        for (int j = 0; j < selectedIndex.size(); j++) {
            finalIndex[j] = selectedIndex.get(j);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        Intent retrieve = new Intent(this, ScanResultView.class);
        // totalsc is the number of draws in the element scan, which equals the sum of all element
        // counts.
        retrieve.putExtra("totalsc", total);
        retrieve.putStringArrayListExtra("resultele", selectedIds);
        retrieve.putExtra("indexkey", finalIndex);
        startActivity(retrieve);
        finish();
    }

    /**
     * Pairs each id with its count by position, drops ids that were never drawn, and sorts by
     * count from highest to lowest. An all-zero counts array gives an empty list, which the
     * callers treat as operationfail.
     */
    private ArrayList<ResultItem> sortedResults(String[] ids, long[] counts) {
        ArrayList<ResultItem> sorted = new ArrayList<>(ids.length);
        for (int i = 0; i < ids.length; i++) {
            if (counts[i] > 0) {
                sorted.add(new ResultItem(ids[i], counts[i]));
            }
        }
        sorted.sort((first, second) -> Long.compare(second.count, first.count));
        return sorted;
    }

    /**
     * A failed load is only logged and leaves arLib empty, so the first 'G' then ends the activity
     * with operationfail.
     */
    private void pullLibrary() {
        arLib.clear();
        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
            while (cursor.moveToNext()) {
                arLib.add(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "Library load failed", e);
        }
    }

    private void pullElement(String id) {
        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM item WHERE lib_id LIKE ?", new String[]{id})) {
            while (cursor.moveToNext()) {
                arElement.add(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "Element load failed for library " + id, e);
        }
    }

    /**
     * State 1 is red, 2 blue and 3 green, and anything else shows the loading image. Asking for
     * the current state again skips the reload, which matters because 'G' notifications request
     * state 3 repeatedly.
     */
    private void setGifState(int state) {
        if (gifImageView == null || currentGifState == state) {
            return;
        }
        currentGifState = state;
        int drawableRes;
        switch (state) {
            case 1:
                drawableRes = R.drawable.scngifred;
                break;
            case 2:
                drawableRes = R.drawable.scngifblue;
                break;
            case 3:
                drawableRes = R.drawable.scngifgreen;
                break;
            default:
                drawableRes = R.drawable.loadingww;
                break;
        }
        Glide.with(this).asGif().load(drawableRes).into(gifImageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mixEnvironmentalEntropy();
        // Reconnects only when the service is already bound; on first start, onServiceConnected
        // does the connecting.
        if (mBluetoothLeService != null && !mBluetoothLeService.isConnected()) {
            mBluetoothLeService.connect(bleaddr);
        }
    }

    @Override
    protected void onDestroy() {
        stopScanImmediately();
        // finalizing and disconnectErrorHandled silence any BLE callbacks or posted results that
        // arrive during teardown.
        finalizing = true;
        disconnectErrorHandled = true;

        if (ldg != null) {
            ldg.dismissDialog();
            ldg = null;
        }

        if (mBluetoothLeService != null) {
            // The callback is cleared before unbinding so the service no longer calls back into
            // this activity.
            mBluetoothLeService.setBleCallback(null);
            mBluetoothLeService = null;
        }
        // unbindService throws IllegalArgumentException when the connection is not bound, and here
        // that exception is ignored.
        try {
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException ignored) {
        }

        if (scanExecutor != null) {
            // The loop does not check for interrupts; clearing scanRunning above is what lets the
            // worker exit.
            scanExecutor.shutdownNow();
            scanExecutor = null;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    private static final class ResultItem {
        final String id;
        final long count;

        ResultItem(String id, long count) {
            this.id = id;
            this.count = count;
        }
    }

    /**
     * Keeps a 64-bit state that every mixed value changes. The methods are synchronized because
     * they are called from the main thread, the BLE callbacks and the worker.
     */
    private static final class EntropyMixer {
        private long state = 0x9E3779B97F4A7C15L;

        synchronized void mixLong(long value) {
            // Each call combines the input with shifted copies of the old state, then scrambles
            // the result with a rotate, an xor and a multiply, so every input changes the whole
            // state.
            long x = value + 0x9E3779B97F4A7C15L + (state << 6) + (state >>> 2);
            x ^= state;
            x = (x ^ Long.rotateLeft(x, 17)) * 0xBF58476D1CE4E5B9L;
            state = x ^ (x >>> 31);
        }

        synchronized void mixByte(byte value) {
            // The mask turns the signed byte into 0..255, so for example byte -1 is mixed as 255
            // rather than as -1.
            mixLong(value & 0xFFL);
        }

        /**
         * Mixes in the current time and thread id, then derives four longs from the new state. It
         * returns them as a 32-byte big-endian seed: a, then b, c and d.
         */
        synchronized byte[] snapshotSeed() {
            long time = System.nanoTime();
            long thread = Thread.currentThread().getId();
            mixLong(time);
            mixLong(thread);

            long a = state;
            long b = Long.rotateLeft(a ^ time, 29);
            long c = Long.rotateLeft(a ^ thread, 43);
            long d = a ^ time ^ (thread << 32);
            byte[] seed = new byte[32];
            putLong(seed, 0, a);
            putLong(seed, 8, b);
            putLong(seed, 16, c);
            putLong(seed, 24, d);
            return seed;
        }

        /**
         * Writes value high byte first into out[offset]..out[offset+7]; the caller must leave
         * eight bytes of room.
         */
        private static void putLong(byte[] out, int offset, long value) {
            out[offset] = (byte) (value >>> 56);
            out[offset + 1] = (byte) (value >>> 48);
            out[offset + 2] = (byte) (value >>> 40);
            out[offset + 3] = (byte) (value >>> 32);
            out[offset + 4] = (byte) (value >>> 24);
            out[offset + 5] = (byte) (value >>> 16);
            out[offset + 6] = (byte) (value >>> 8);
            out[offset + 7] = (byte) value;
        }
    }
}
