/*
 * Plays a stored sequence of frequency and color steps on a Bluetooth light device, and can upload
 * the whole sequence to it. onCreate loads the steps from the database into four parallel lists,
 * sums their durations and shows them in a list, while the bound BluetoothLeService connects to
 * the saved device address. A CountDownTimer walks the steps one after another and sends each step
 * through programmaticallySelectItem. Devices whose stored name starts with LAS2 or BLE2 get
 * framed binary packets built by sendByte; all others get short text commands. Writes that need
 * pauses or BLE callbacks run on the executor, and UI results are posted back through
 * mainThreadHandler.
 */
package com.nortatra.lightalchemy;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BasicPlayView extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        BluetoothLeService.BleCallback {
    /**
     * Runs every Bluetooth write that sleeps or builds a packet, so the UI thread never blocks; it
     * is shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so button handlers
     * assume the service has bound before they are used.
     */
    private BluetoothLeService mBluetoothLeService;
    private SysFunc.LoadingDialog loadingDialog;
    private TextView brightshow;

    private RelativeLayout showboard;
    private ImageView gifshowb;
    private TextView freqnameshowb, freqshowb, timecountdown;

    private String bleaddr;
    private String ble;

    private FloatingActionButton returnbtn, playstopbtn, uploadbtn;
    private ListView list_viewcate;
    private SysFunc.CustomAdapterIconColorPreset cuspreset;

    /**
     * The four lists are parallel: index i in each holds the name, frequency text, hex color and
     * duration in seconds of step i, filled together in getpresetinfo.
     */
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();
    private final ArrayList<Integer> freqtime = new ArrayList<>();

    private String presetid;
    /**
     * The string "0" in both fields means no step has been sent yet; onStopTrackingTouch checks
     * freqcolorout against it before it resends after a brightness change.
     */
    private String frevalout = "0";
    private String freqcolorout = "0";

    /**
     * Total length of the sequence in seconds, the sum of freqtime, used both as the timer length
     * and as the reset display.
     */
    private int countsumt = 0;
    private CountDownTimer count;
    /**
     * True while the sequence plays; it switches the play button between start and stop and blocks
     * manual list picks.
     */
    private boolean checkplaybtn = false;
    /**
     * playposition is the index of the step now playing and countswitch counts the seconds spent
     * in it; both go back to 0 on stop and when the timer finishes.
     */
    private int playposition = 0;
    private int countswitch = 0;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private int brightval = 0;
    /**
     * Set as soon as bindService is called, so onDestroy unbinds even if the connection callback
     * never arrived.
     */
    private boolean isServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A pool sized to the CPU count, so upload tasks and brightness resends can run side by
        // side instead of queueing behind a sleeping upload.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The "0" and "None" defaults apply when no device was saved; ble is trimmed because it is
        // later matched with startsWith.
        bleaddr = sharedPreferences.getString("bleaddr", "0");
        ble = sharedPreferences.getString("ble", "None");
        ble = ble.trim();

        int lang = sharedPreferences.getInt("lang", 0);
        brightval = sharedPreferences.getInt("bright", 100);
        SysFunc.setLang(this, lang);

        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        String presetname = intent.getStringExtra("presetname");

        setContentView(R.layout.activity_presetplay);

        TextView appname1 = findViewById(R.id.appname1);
        TextView appname2 = findViewById(R.id.appname2);
        appname1.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name),SysFunc.colors));
        appname2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2),SysFunc.colors));

        showboard = findViewById(R.id.showb);
        gifshowb = findViewById(R.id.gifshowb);
        freqnameshowb = findViewById(R.id.freqnameshowb);
        freqshowb = findViewById(R.id.freqshowb);
        timecountdown = findViewById(R.id.timecount);

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the connect dialog leaves the screen, since nothing works without a device.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();
        // Binding is asynchronous; the loading dialog stays up until onConnected dismisses it or
        // onDisconnected closes the activity.
        connectBle();

        returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(v -> {
            // When playing, the device is told to go dark first, and finish waits one second so
            // the clear command queued by stopPlaying can go out.
            if (mBluetoothLeService.isConnected()) {
                if (checkplaybtn) {
                    stopPlaying();
                    mainThreadHandler.postDelayed(() -> finish(), 1000);
                    return;
                }
            }
            finish();
        });

        playstopbtn = findViewById(R.id.playstopbtn);
        playstopbtn.setOnClickListener(v -> {
            if (!checkplaybtn) {
                startPlaying();
            } else {
                stopPlaying();
            }
        });

        uploadbtn = findViewById(R.id.uploadbtn);
        uploadbtn.setOnClickListener(v -> {
            loadingDialog.showDialog();

            // A running sequence is stopped and the upload starts a second later, so the clear
            // command and the first upload writes do not interleave.
            if (checkplaybtn) {
                stopPlaying();
                mainThreadHandler.postDelayed(() -> {
                    if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                        sendBluetoothUpload();
                    } else {
                        uploading();
                    }
                }, 1000);
            } else {
                if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                    sendBluetoothUpload();
                } else {
                    uploading();
                }
            }
        });

        list_viewcate = findViewById(R.id.listview);

        TextView presetnameshow = findViewById(R.id.presetnameshow);
        presetnameshow.setText(presetname);

        // getpresetinfo must run before totaltime and listviewcre, because both read the lists it
        // fills.
        createbrightnessbar();
        getpresetinfo();
        totaltime();
        listviewcre();

        // Back does the same as the return button: it stops a running sequence and clears the
        // lights before leaving.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBluetoothLeService.isConnected()) {
                    if (checkplaybtn) {
                        stopPlaying();
                        mainThreadHandler.postDelayed(() -> finish(), 1000);
                        return;
                    }
                }
                finish();
            }
        });
    }

    private void createbrightnessbar() {
        brightshow = findViewById(R.id.bright_show);
        SeekBar brightbar = findViewById(R.id.brightbar);

        // The listener is set before the progress, so restoring the saved value goes through
        // onProgressChanged, which fills the percent label.
        brightbar.setMax(100);
        brightbar.setOnSeekBarChangeListener(this);
        brightbar.setProgress(brightval);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only updates the value and label while the thumb moves; the setting is saved and sent
        // once, on release.
        if (seekBar.getId() == R.id.brightbar) {
            brightval = progress;
            brightshow.setText(progress + "%");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // No-op
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("bright", brightval);
        editor.apply();

        // Resends the current step with the new brightness so the light changes at once. For text
        // devices the command is 'J' + adjusted color + frequency, for example J followed by the
        // color and "7.80".
        if (!freqcolorout.equals("0")) {
            String outcolor = SysFunc.adjustBrightness(freqcolorout, brightval);
            if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                sendBluetoothData(Double.parseDouble(frevalout), outcolor);
            } else {
                outcolor = 'J' + outcolor + frevalout;
                mBluetoothLeService.write(outcolor.getBytes());
            }
        }
    }

    private boolean isValidPlayPosition(int position) {
        // Guards every index into the step lists; a position equal to the list size means the
        // sequence has run past its last step.
        return position >= 0 && position < freqtime.size();
    }

    private void startPlaying() {
        // With no time to count down, the timer would finish at once and restart itself forever.
        if (countsumt == 0) return;
        // Shows the first step right away instead of waiting for the first tick; playposition is 0
        // here after any earlier stop.
        runOnUiThread(() -> playstopbtn.setImageResource(R.drawable.iconstop));
        checkplaybtn = true;
        showboard.setVisibility(View.VISIBLE);
        Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

        if (isValidPlayPosition(playposition)) {
            programmaticallySelectItem(playposition);
        }

        initializeCountdownTimer();
        count.start();
    }

    /**
     * Cancels and drops the timer first so no pending tick can select a step after the lights are
     * cleared.
     */
    private void stopPlaying() {
        if (count != null) {
            count.cancel();
            count = null;
        }

        if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
            // Sends frequency 64 with black. In hundredths that is 6400, so its frequency bytes
            // start 0x00, 0x19.
            sendBluetoothData(64, "#000000");
        } else {
            String clearCommand = "H#000000";
            mBluetoothLeService.write(clearCommand.getBytes());
        }

        // The state is reset and the display restored to the full length. For 125 seconds the
        // display reads "2 : 5", since seconds are not zero-padded.
        runOnUiThread(() -> {
            checkplaybtn = false;
            playposition = 0;
            countswitch = 0;
            playstopbtn.setImageResource(R.drawable.iconplay);
            int minutes = countsumt / 60;
            int seconds = countsumt % 60;
            timecountdown.setText(minutes + " : " + seconds);
            showboard.setVisibility(View.GONE);
        });
    }

    private void initializeCountdownTimer() {
        // The timer lasts the whole sequence and ticks once a second; steps change by counting
        // ticks, not by reading the time left.
        count = new CountDownTimer(countsumt * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (playposition < freqtime.size()) {
                    countswitch++;

                    // With freqtime [10, 20], the tenth tick moves playposition to 1, and twenty
                    // ticks later it moves to 2, which fails isValidPlayPosition, so nothing more
                    // is sent.
                    if (countswitch == freqtime.get(playposition)) {
                        playposition++;
                        countswitch = 0;

                        if (isValidPlayPosition(playposition)) {
                            programmaticallySelectItem(playposition);
                        }
                    }

                    // The display reads the time left: 95000 ms becomes "1 : 35".
                    int seconds = (int) (millisUntilFinished / 1000);
                    int minutes = seconds / 60;
                    seconds = seconds % 60;
                    timecountdown.setText(minutes + " : " + seconds);
                }
            }

            @Override
            public void onFinish() {
                // When the sequence ends, it plays a sound, goes back to step 0 and builds a new
                // timer, so playback loops until stopPlaying cancels it.
                playposition = 0;
                countswitch = 0;

                int minutes = countsumt / 60;
                int seconds = countsumt % 60;
                timecountdown.setText(minutes + " : " + seconds);
                SysFunc.soundsuccess(getApplicationContext());

                if (isValidPlayPosition(playposition)) {
                    programmaticallySelectItem(playposition);
                }

                //Restart play sequence
                initializeCountdownTimer();
                count.start();
            }
        };
    }

    /**
     * Marks the row, stores the step as the current output and sends it. The frequency is
     * formatted with Locale.US to two decimals, so "7.8" becomes "7.80" with a dot on any device
     * locale.
     */
    public void programmaticallySelectItem(int position) {
        ((SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter()).setSelectedPosition(position);

        frevalout = String.format(Locale.US, "%.2f", Double.parseDouble(freq.get(position)));
        freqcolorout = freqcolor.get(position);

        try {
            String outcolor = SysFunc.adjustBrightness(freqcolorout, brightval);
            if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                sendBluetoothData(Double.parseDouble(frevalout), outcolor);
            } else {
                outcolor = 'J' + outcolor + frevalout;
                mBluetoothLeService.write(outcolor.getBytes());
            }

            // The labels take the step's own color, not the brightness-adjusted one sent to the
            // device.
            freqnameshowb.setText(freqname.get(position));
            freqshowb.setText(frevalout + " Hz");
            freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
            freqshowb.setTextColor(Color.parseColor(freqcolorout));

        } catch (NumberFormatException e) {
            Log.e("ProgrammaticSelect", "Invalid frequency value: " + frevalout, e);
        }
    }

    /**
     * Text upload: it clears to black, sends "P" and the step count, then one "M" command per
     * step, and ends with "S". The count is capped at 25, so 30 steps send "P25" and only the
     * first 25 steps. Sleeps space the writes apart, which is why it runs on the executor.
     */
    private void uploading() {
        executor.execute(() -> {
            try {
                String command = "H#000000";
                mBluetoothLeService.write(command.getBytes());
                Thread.sleep(3000);

                if (freq.size() > 25) {
                    command = "P25";
                } else {
                    command = "P" + freq.size();
                }
                mBluetoothLeService.write(command.getBytes());
                Thread.sleep(1200);

                for (int i = 0; i < freq.size() && i < 25; i++) {
                    Thread.sleep(800);
                    // Each step is written as M, the adjusted color, '$', the frequency text, '%',
                    // the seconds and ';'. Brightness is applied at upload time, so it is fixed
                    // into the uploaded data.
                    String text = 'M' + SysFunc.adjustBrightness(freqcolor.get(i), brightval) + '$' + freq.get(i) + '%' + freqtime.get(i) + ';';
                    mBluetoothLeService.write(text.getBytes());
                }

                Thread.sleep(1200);
                command = "S";
                mBluetoothLeService.write(command.getBytes());
                mainThreadHandler.post(this::afuploading);
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, reports failure on the main
                // thread, because a Toast needs it.
                mainThreadHandler.post(this::afuploadfailed);
            }
        });
    }

    private void afuploading() {
        // The screen may have been left during the upload; a dialog needs a live window.
        if (isFinishing()) return;
        SysFunc.soundsuccess(getApplicationContext());
        if (loadingDialog != null) loadingDialog.dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        builder.setMessage(getResources().getString(R.string.isupload));
        // Leaving the dialog also closes this screen.
        builder.setPositiveButton(getResources().getString(R.string.leave), (d, w) -> finish());

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            // Run once the dialog is shown, because the button does not exist before then.
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (okButton != null) okButton.setTextColor(Color.WHITE);
        });

        dialog.show();
    }

    private void afuploadfailed() {
        if (loadingDialog != null) loadingDialog.dismissDialog();
        Toast.makeText(this, R.string.operationfail, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the rows of one preset. Column 2 is the frequency, column 3 the color and column 4 the
     * seconds, and names stay blank. Errors are swallowed, so the lists can end up empty or hold
     * only the rows read before a bad duration; with no rows, countsumt stays 0 and startPlaying
     * does nothing.
     */
    private void getpresetinfo() {
        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase dbRead = dbLibrary.getWritableDatabase()) {

            Cursor cursor = dbRead.rawQuery("SELECT * FROM basicprogram WHERE basic_id = ?", new String[]{presetid});
            if (cursor.moveToFirst()) {
                do {
                    String freqp = cursor.getString(2);
                    String colorp = cursor.getString(3);
                    String timep = cursor.getString(4);

                    freqname.add("");
                    freq.add(freqp);
                    freqcolor.add(colorp);
                    freqtime.add(Integer.parseInt(timep));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // Suppress
        }
    }

    /**
     * For durations 10, 20 and 30 seconds the total is 60, shown as "1 : 0".
     */
    private void totaltime() {
        countsumt = 0;
        for (int i = 0; i < freqtime.size(); i++) {
            countsumt += freqtime.get(i);
        }

        int minutes = countsumt / 60;
        int seconds = countsumt % 60;
        timecountdown.setText(minutes + " : " + seconds);
    }

    private void listviewcre() {
        // The adapter gets these lists themselves, so it shows exactly what the player indexes.
        cuspreset = new SysFunc.CustomAdapterIconColorPreset(this, freqname, freq, freqcolor, freqtime);
        list_viewcate.setAdapter(cuspreset);
        list_viewcate.invalidateViews();

        list_viewcate.setOnItemClickListener((parent, v, position, id) -> {
            // Manual picks are refused during playback, because the timer owns the current step.
            if (checkplaybtn) {
                Toast.makeText(this, "Selection is disabled while playing.", Toast.LENGTH_SHORT).show();
                return;
            }

            ((SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter()).setSelectedPosition(position);

            frevalout = String.format(Locale.US, "%.2f", Double.parseDouble(freq.get(position)));
            freqcolorout = freqcolor.get(position);

            try {
                String outcolor = SysFunc.adjustBrightness(freqcolorout, brightval);

                if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                    sendBluetoothData(Double.parseDouble(frevalout), outcolor);
                } else {
                    outcolor = 'J' + outcolor + frevalout;
                    mBluetoothLeService.write(outcolor.getBytes());
                }

                showboard.setVisibility(View.VISIBLE);
                freqshowb.setText(frevalout + " Hz");
                freqshowb.setTextColor(Color.parseColor(freqcolorout));
                Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

            } catch (NumberFormatException e) {
                Log.e("ListViewItemClick", "Invalid frequency value: " + frevalout, e);
                Toast.makeText(v.getContext(), "Invalid frequency value", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends one live step as control code 0x01 with a 13-byte payload: two zero bytes, the
     * frequency in hundredths as 8 little-endian bytes, then R, G and B. For 7.83 Hz the value is
     * 783, giving bytes 0x0F, 0x03 and six zeros.
     */
    private void sendBluetoothData(double freqOut, String colorOut) {
        executor.execute(() -> {
            try {
                long intValue = Math.round(freqOut * 100);
                ArrayList<Byte> dataBuffer = new ArrayList<>();
                dataBuffer.add((byte) 0x00);
                dataBuffer.add((byte) 0x00);
                dataBuffer.add((byte) (intValue & 0xFF));
                dataBuffer.add((byte) ((intValue >> 8) & 0xFF));
                dataBuffer.add((byte) ((intValue >> 16) & 0xFF));
                dataBuffer.add((byte) ((intValue >> 24) & 0xFF));
                dataBuffer.add((byte) ((intValue >> 32) & 0xFF));
                dataBuffer.add((byte) ((intValue >> 40) & 0xFF));
                dataBuffer.add((byte) ((intValue >> 48) & 0xFF));
                dataBuffer.add((byte) ((intValue >> 56) & 0xFF));

                int[] colors = SysFunc.hexStringToRGB(colorOut);
                // If the color does not parse to RGB, the payload is sent without color bytes, 10
                // bytes long.
                if (colors != null) {
                    dataBuffer.add((byte) colors[0]);
                    dataBuffer.add((byte) colors[1]);
                    dataBuffer.add((byte) colors[2]);
                }

                byte[] dataArray = new byte[dataBuffer.size()];
                for (int i = 0; i < dataBuffer.size(); i++) {
                    dataArray[i] = dataBuffer.get(i);
                }

                sendByte((byte) 0x01, dataArray, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Config command written.");
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                    }
                });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "sendBluetoothGen2 error", e);
            }
        });
    }

    /**
     * Binary upload in two writes: first all steps under control code 0x02, then, once that write
     * completes, a 13-byte command under 0x01 holding the step count and eleven 0xFF bytes.
     * Running the second write only from the first one's callback keeps their order.
     */
    private void sendBluetoothUpload() {
        executor.execute(() -> {
            try {
                final int numPlaybacks = freq.size();
                final byte[] payloadCommand = new byte[]{
                        0x01,
                        (byte) numPlaybacks,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
                };

                ArrayList<Byte> dataBuffer = new ArrayList<>();

                // Each step takes 15 bytes: 8-byte little-endian frequency in hundredths, 4-byte
                // little-endian duration in milliseconds, and 3 RGB bytes. Steps whose frequency
                // does not parse are left out and not counted.
                for (int i = 0; i < freq.size(); i++) {
                    double freqOut;
                    try {
                        freqOut = Double.parseDouble(freq.get(i));
                    } catch (NumberFormatException e) {
                        // The count byte drops for each skipped step, so it matches the number of
                        // steps in the payload.
                        payloadCommand[1]--;
                        continue;
                    }

                    long intValue = Math.round(freqOut * 100);
                    dataBuffer.add((byte) (intValue & 0xFF));
                    dataBuffer.add((byte) ((intValue >> 8) & 0xFF));
                    dataBuffer.add((byte) ((intValue >> 16) & 0xFF));
                    dataBuffer.add((byte) ((intValue >> 24) & 0xFF));
                    dataBuffer.add((byte) ((intValue >> 32) & 0xFF));
                    dataBuffer.add((byte) ((intValue >> 40) & 0xFF));
                    dataBuffer.add((byte) ((intValue >> 48) & 0xFF));
                    dataBuffer.add((byte) ((intValue >> 56) & 0xFF));

                    // Seconds become milliseconds in 4 little-endian bytes; 30 seconds is 30000,
                    // giving 0x30, 0x75, 0x00, 0x00.
                    long timeValue = (long) freqtime.get(i) * 1000;
                    dataBuffer.add((byte) (timeValue & 0xFF));
                    dataBuffer.add((byte) ((timeValue >> 8) & 0xFF));
                    dataBuffer.add((byte) ((timeValue >> 16) & 0xFF));
                    dataBuffer.add((byte) ((timeValue >> 24) & 0xFF));

                    String adjustedColor = SysFunc.adjustBrightness(freqcolor.get(i), brightval);
                    int[] colors = SysFunc.hexStringToRGB(adjustedColor);
                    // A color that does not parse leaves that step 12 bytes long, which shifts
                    // every later step in the payload.
                    if (colors != null) {
                        dataBuffer.add((byte) colors[0]);
                        dataBuffer.add((byte) colors[1]);
                        dataBuffer.add((byte) colors[2]);
                    }
                }

                byte[] dataArray = new byte[dataBuffer.size()];
                for (int i = 0; i < dataBuffer.size(); i++) {
                    dataArray[i] = dataBuffer.get(i);
                }

                sendByte((byte) 0x02, dataArray, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");

                        // The callback cannot block, so the three-second pause before the config
                        // command runs as a new executor task.
                        executor.execute(() -> {
                            try {
                                Thread.sleep(3000);

                                sendByte((byte) 0x01, payloadCommand, new BluetoothLeService.WriteCallback() {
                                    @Override
                                    public void onWriteComplete() {
                                        Log.d("BLE_UPLOAD", "Config command written.");
                                        mainThreadHandler.post(() -> afuploading());
                                    }

                                    @Override
                                    public void onWriteFailed(int status) {
                                        Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                        mainThreadHandler.post(BasicPlayView.this::afuploadfailed);
                                    }
                                });

                            } catch (Exception e) {
                                Log.e("BLE_UPLOAD", "Config send error", e);
                            }
                        });
                    }

                    @Override
                    public void onWriteFailed(int status) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                        mainThreadHandler.post(BasicPlayView.this::afuploadfailed);
                    }
                });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "sendBluetoothGen2Pre error", e);
            }
        });
    }

    /**
     * Frames a packet as 0xAA 0x55, the control code, a two-byte big-endian payload length, the
     * payload and a one-byte XOR checksum, 6 bytes more than the payload. For a 13-byte payload
     * under 0x01, the checksum starts as 0x01 ^ 0x00 ^ 0x0D = 0x0C and then XORs in each payload
     * byte.
     */
    private void sendByte(byte controlCode, byte[] data, BluetoothLeService.WriteCallback callback) throws IOException {
        final byte[] HEADER = new byte[]{(byte) 0xAA, (byte) 0x55};
        final int dataLength = data.length;

        byte dataLengthHi = (byte) ((dataLength >> 8) & 0xFF);
        byte dataLengthLo = (byte) (dataLength & 0xFF);

        // XOR checksum over control code, length bytes and payload
        byte checksum = (byte) (controlCode ^ dataLengthHi ^ dataLengthLo);
        for (byte b : data) checksum ^= b;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        outputStream.write(HEADER[0]);
        outputStream.write(HEADER[1]);
        outputStream.write(controlCode);
        outputStream.write(dataLengthHi);
        outputStream.write(dataLengthLo);
        outputStream.write(data);
        outputStream.write(checksum);

        byte[] byteArray = outputStream.toByteArray();

        StringBuilder hex = new StringBuilder();
        for (byte b : byteArray) {
            hex.append(String.format("%02X ", b));
        }
        // Logs the whole frame in hex, which lets you compare what was sent against the device.
        Log.d("ByteOutHex", hex.toString());

        // The service splits the frame into BLE-sized writes and calls back once on completion or
        // failure.
        mBluetoothLeService.writeChunked(byteArray, callback);
    }

    private void connectBle() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Without a ready adapter nothing can be sent, so the screen closes instead of
            // waiting.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(BasicPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect, so onConnected or onDisconnected from
            // this attempt reach this activity.
            mBluetoothLeService.setBleCallback(BasicPlayView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onConnected() {
        // The dialog stays up two more seconds after the link comes up before controls can be
        // used.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) loadingDialog.dismissDialog();
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        // A dropped link closes the screen, since every action here writes to the device.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    public void onDataAvailable(byte[] data) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service is unbound and its callback cleared, so no BLE event reaches a destroyed
        // activity.
        if (isServiceBound) {
            unbindService(serviceConnection);
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }

        // Cancelling the timer stops onFinish from restarting playback. shutdown lets tasks
        // already queued finish but refuses new ones.
        if (count != null) count.cancel();
        executor.shutdown();
    }
}
