/*
 * Shows a list of scan results passed in by Intent and lets the user play them in sequence on a
 * Bluetooth LE light, preview one entry, upload all of them to the device, or save them to the
 * local database. onCreate reads settings and extras, then timeprocessing turns the index values
 * into per-entry durations, totaltime sums them, getdatapreset fills the name, frequency and color
 * lists, and listviewcre binds those lists to the adapter. Commands go one of two ways, chosen by
 * the "ble" prefix: LAS2 and BLE2 devices get binary frames built by sendByte, others get ASCII
 * strings through write. The service is bound only when a button or list item is first used,
 * through connectBle.
 */
package com.nortatra.lightalchemy;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the seek bar listener for the brightness bar, and BleCallback so the service can
 * report connection events once onServiceConnected registers this activity with setBleCallback.
 */
public class ScanResultView extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, BluetoothLeService.BleCallback {

    /**
     * Null until the bound service connects and again after it disconnects; the play, upload and
     * list handlers treat null as "call connectBle and do nothing else".
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * IDs from the "resultele" extra; getdatapreset looks each one up, and freqname, freq and
     * freqcolor are read at the same index as this list.
     */
    private ArrayList<String> freqid = new ArrayList<>();
    /**
     * Raw values from the "indexkey" extra; timeprocessing turns them into freqtime, and a list
     * click appends the raw value to the shown name.
     */
    private long[] indexlist;
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();
    private ListView list_viewcate;
    /**
     * Durations in seconds, one per entry, at the same index as freq, freqname and freqcolor; the
     * timer, totaltime and both uploads read them.
     */
    private final ArrayList<Integer> freqtime = new ArrayList<>();
    private TextView freqshowb, freqnameshowb, timecountdown;
    private ImageView  gifshowb;
    /**
     * State of the entry last sent: frevalout holds the frequency with two decimals, and
     * freqcolorout stays "0" until an entry is selected, so onStopTrackingTouch resends only after
     * a selection.
     */
    private String frevalout = "0", frenameout = "", freqcolorout = "0";
    private RelativeLayout showboard;
    /**
     * ble is the device type string whose prefix picks the binary or ASCII protocol; bleaddr is
     * the address passed to connect.
     */
    private String ble, bleaddr;
    /**
     * countsumt is the total play time in seconds, the sum of freqtime.
     */
    private int countsumt = 0, lang;
    private boolean checkplaybtn = false;
    /**
     * playposition is the index being played; countswitch counts timer ticks spent on that index.
     */
    private int playposition = 0, countswitch = 0;
    /**
     * Null when not playing; stopPlaying cancels it and clears it, and onFinish replaces it with a
     * fresh timer on each loop.
     */
    private CountDownTimer count;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Used to run dialog and UI work posted from executor threads, and for the one-second delays
     * before finishing.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private TextView brightshow;
    /**
     * Brightness percentage from 0 to 100, applied to every color before it is sent.
     */
    private int brightval = 0;
    private FloatingActionButton playstopbtn;
    /**
     * Runs the blocking work of building and writing device commands, including the Thread.sleep
     * pacing, off the UI thread.
     */
    private ExecutorService executor;
    /**
     * Set by connectBle so onDestroy knows it must unbind.
     */
    private boolean isServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a fixed thread pool sized to the number of processors
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // Keeps the display awake while this window is visible, so it stays on during a long
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);

        bleaddr = sharedPref.getString("bleaddr", "0");
        ble = sharedPref.getString("ble", "None");
        // Trimmed so the startsWith("LAS2") and startsWith("BLE2") checks below do not fail on
        // stray whitespace.
        ble = ble.trim();
        brightval = sharedPref.getInt("bright", 100);
        lang = sharedPref.getInt("lang", 0);
        // The language is applied before setContentView below inflates the layout.
        SysFunc.setLang(this, lang);


        Intent intent = getIntent();

        long totalSc = intent.getLongExtra("totalsc", 0);
        freqid = intent.getStringArrayListExtra("resultele");
        indexlist = intent.getLongArrayExtra("indexkey");

        setContentView(R.layout.activity_resultpresetplay);

        TextView appname = findViewById(R.id.appname1);
        TextView appname2 = findViewById(R.id.appname2);

        appname.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name),SysFunc.colors));
        appname2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2),SysFunc.colors));

        showboard = findViewById(R.id.showb);
        gifshowb = findViewById(R.id.gifshowb);
        freqnameshowb = findViewById(R.id.freqnameshowb);
        freqshowb = findViewById(R.id.freqshowb);
        timecountdown = findViewById(R.id.timecount);
        TextView totalnumber = findViewById(R.id.totalnumber);
        // Formatted with US grouping, so a total of 12345 shows as "12,345".
        totalnumber.setText(NumberFormat.getNumberInstance(Locale.US).format(totalSc));

        loadingDialog = new SysFunc.LoadingDialog(this);

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        // While playing, stopPlaying sends the off command first and finish waits one second;
        // otherwise the screen closes at once. The back callback below does the same.
        returnbtn.setOnClickListener(view -> {
            if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
                if (checkplaybtn) {
                    stopPlaying();
                    mainThreadHandler.postDelayed(this::finish, 1000L);
                    return;
                }
            }
            finish();
        });


        playstopbtn =  findViewById(R.id.playstopbtn);

        // Toggles playback; with no service yet, the first tap only starts the connection.
        playstopbtn.setOnClickListener(view -> {
            if (mBluetoothLeService == null) {
                connectBle();
                return;
            }
            if (!checkplaybtn) {
                startPlaying();
            } else {
                stopPlaying();
            }
        });

        FloatingActionButton uploadbtn = findViewById(R.id.uploadbtn);
        // Shows the loading dialog, stops playback first when needed and waits one second, then
        // uses the binary upload for LAS2/BLE2 devices and the ASCII upload for the rest.
        uploadbtn.setOnClickListener(view -> {
            if (mBluetoothLeService == null) {
                connectBle();
                return;
            }
            loadingDialog.showDialog();
            if (checkplaybtn) {
                stopPlaying();
                mainThreadHandler.postDelayed(() -> {
                    if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                        sendBluetoothUpload();
                    } else {
                        uploading();
                    }
                }, 1000L);
            } else {
                if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                    sendBluetoothUpload();
                } else {
                    uploading();
                }
            }
        });

        FloatingActionButton savedbtn = findViewById(R.id.savebtn);

        savedbtn.setOnClickListener(view -> insertPresetName());

        list_viewcate = findViewById(R.id.listview);

        // Order matters: timeprocessing must fill freqtime before totaltime sums it, and
        // getdatapreset must fill the lists before listviewcre builds the adapter over them.
        createbrightnessbar();
        timeprocessing();
        totaltime();
        getdatapreset();
        listviewcre();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
                    if (checkplaybtn) {
                        stopPlaying();
                        mainThreadHandler.postDelayed(() -> finish(), 1000L);
                        return;
                    }
                }
                finish();
            }
        });

    }

    private void createbrightnessbar() {
        brightshow = findViewById(R.id.bright_show);

        // setProgress runs after the listener is set, so onProgressChanged fills the percentage
        // label whenever the stored value differs from the bar's current value.
        SeekBar brightbar = findViewById(R.id.brightbar);
        brightbar.setMax(100);
        brightbar.setOnSeekBarChangeListener(this);
        brightbar.setProgress(brightval);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the value and label change while dragging; the device is updated once, when the
        // touch ends.
        if (seekBar.getId() == R.id.brightbar) {
            brightval = progress;
            brightshow.setText(progress + "%");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saves the brightness and, once an entry has been selected, resends its color scaled to the
     * new brightness.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("bright", brightval);
        editor.apply();

        if (!freqcolorout.equals("0")) {
            String adjustedColor = SysFunc.adjustBrightness(freqcolorout, brightval);
            if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                sendBluetoothData(Double.parseDouble(frevalout), adjustedColor);
            } else {
                // ASCII form is "J", then the adjusted color, then the two-decimal frequency, for
                // example "J" + color + "7.83".
                String strsendtodevice = "J" + adjustedColor + frevalout;
                mBluetoothLeService.write(strsendtodevice.getBytes());
            }
        }
    }

    /**
     * Asks for a preset name; an empty or whitespace-only entry falls back to the default
     * scan-result name.
     */
    private void insertPresetName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.insertprename)));

        // Set up the input
        final EditText input = new EditText(this);
        input.setHint(getResources().getString(R.string.scanresultp));
        input.requestFocus();
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            String m_Text = input.getText().toString().trim();

            if (m_Text.isEmpty()) {
                m_Text = getResources().getString(R.string.scanresultp);
            }
            listsavetodb(m_Text);
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * Inserts one cusprogram row holding the name and a timestamp, reads back an id, then inserts
     * one cuselement row per entry under that id, and closes the screen.
     */
    private void listsavetodb(String name) {
        // No locale is given, so the month name follows the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy HH:mm");

        String currentDateandTime = format.format(new Date());

        DBCustom database = new DBCustom(this);

        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cus_name", name);
        values.put("cus_temp1", currentDateandTime);

        db.insert("cusprogram", null, values);

        Cursor cursor;
        int lastId = 0;
        try {
            // Reads every row and keeps column 0 of the last one returned as the new program's id;
            // if the query throws, lastId stays 0 and the elements are stored under 0.
            cursor = db.rawQuery("SELECT * FROM cusprogram", null);

            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    lastId = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
        }

        // Bounded by freqid, reading the other lists at the same index s.
        for (int s = 0; s < freqid.size(); s++) {
            ContentValues relationtable = new ContentValues();
            relationtable.put("cus_id", lastId);
            relationtable.put("ele_name", freqname.get(s));
            relationtable.put("ele_freq", freq.get(s));
            relationtable.put("ele_temp1", freqid.get(s));
            relationtable.put("ele_temp2", freqcolor.get(s));
            relationtable.put("ele_temp3", freqtime.get(s));
            db.insert("cuselement", null, relationtable);
        }

        db.close();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.saveresultscan), Toast.LENGTH_LONG).show();
        finish();
    }

    private boolean isValidPlayPosition(int position) {
        // Bounded by freqtime, the list the timer walks.
        return position >= 0 && position < freqtime.size();
    }

    private void startPlaying() {
        // With no time to count down, the timer would finish at once and restart itself forever.
        if (countsumt == 0) return;
        runOnUiThread(() -> playstopbtn.setImageResource(R.drawable.iconstop));
        checkplaybtn = true;
        showboard.setVisibility(View.VISIBLE);
        Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);
        // Sends the current entry right away, so it plays from time zero rather than waiting for
        // the first tick.
        if (isValidPlayPosition(playposition)) {
            programmaticallySelectItem(playposition);
        }
        // A new timer of countsumt seconds, ticking every second, is built for each start.
        initializeCountdownTimer();
        count.start();
    }

    private void stopPlaying() {
        // Cancelling and clearing the timer first keeps onFinish from restarting the loop after
        // the stop.
        if (count != null) {
            count.cancel();
            count = null;
        }
        if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
            // Frequency 64 is sent with black; as in sendBluetoothData it becomes 6400, or bytes
            // 0x00 0x19 followed by six zeros.
            sendBluetoothData(64, "#000000");
        } else {
            mBluetoothLeService.write("H#000000".getBytes());
        }
        runOnUiThread(() -> {
            checkplaybtn = false;
            playposition = 0;
            countswitch = 0;
            playstopbtn.setImageResource(R.drawable.iconplay);

            // Resets the label to the full total, without zero padding: 125 seconds shows "2 : 5".
            int minutes = countsumt / 60;
            int seconds = countsumt % 60;
            timecountdown.setText(minutes + " : " + seconds);
            showboard.setVisibility(View.GONE);
        });
    }

    /**
     * Each tick adds one to countswitch, and when it equals the current entry's duration the next
     * entry is selected and sent. With durations 3 and 2, the third tick moves from entry 0 to 1
     * and the fifth moves to 2, which is past the end.
     */
    private void initializeCountdownTimer() {
        count = new CountDownTimer(countsumt * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Once playposition has passed the last entry, ticks do nothing, not even the
                // label update, until onFinish.
                if (playposition < freqtime.size()) {
                    countswitch++;
                    if (countswitch == freqtime.get(playposition)) {
                        playposition++;
                        countswitch = 0;
                        if (isValidPlayPosition(playposition)) {
                            programmaticallySelectItem(playposition);
                        }
                    }

                    int timeLeftInSeconds = (int) (millisUntilFinished / 1000);
                    int minutes = timeLeftInSeconds / 60;
                    int seconds = timeLeftInSeconds % 60;
                    timecountdown.setText(minutes + " : " + seconds);
                }
            }

            @Override
            public void onFinish() {
                // Restarts from the first entry with a success sound, so playback loops until
                // stopPlaying.
                playposition = 0;
                countswitch = 0;

                int minutes = countsumt / 60;
                int seconds = countsumt % 60;
                timecountdown.setText(minutes + " : " + seconds);

                SysFunc.soundsuccess(getApplicationContext());
                if (isValidPlayPosition(playposition)) {
                    programmaticallySelectItem(playposition);
                }

                // count now points at the new timer, so a later stopPlaying cancels the one
                // actually running.
                initializeCountdownTimer(); // Reinitialize for loop
                count.start();
            }
        };
    }

    /**
     * Called by the timer: highlights the row, sends the entry's frequency and scaled color, and
     * shows them on the board, which startPlaying has already made visible.
     */
    public void programmaticallySelectItem(int position) {
        SysFunc.CustomAdapterIconColorPreset adapter = (SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter();

        adapter.setSelectedPosition(position);
        // Locale.US keeps '.' as the decimal separator, which Double.parseDouble and the device
        // string need; "7.8" becomes "7.80".
        frevalout = String.format(Locale.US, "%.2f", Double.parseDouble(freq.get(position)));
        frenameout = freqname.get(position);
        freqcolorout = freqcolor.get(position);

        try {
            String adjustedColor = SysFunc.adjustBrightness(freqcolorout, brightval);
            if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                sendBluetoothData(Double.parseDouble(frevalout), adjustedColor);
            } else {
                String strsendtodevice = "J" + adjustedColor + frevalout;
                mBluetoothLeService.write(strsendtodevice.getBytes());
            }
            freqnameshowb.setText(frenameout);
            freqshowb.setText(frevalout + " Hz");
            freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
            freqshowb.setTextColor(Color.parseColor(freqcolorout));
        } catch (NumberFormatException e) {
            Log.e("ProgrammaticSelect", "Invalid frequency value: " + frevalout, e);
        }
    }


    /**
     * ASCII upload: off command, then "P" with the entry count capped at 25, then one
     * "M<color>$<freq>%<seconds>;" per entry, then "S". The sleeps space the writes out, and
     * entries past the 25th are not sent.
     */
    private void uploading() {
        executor.execute(() -> {
            try {
                mBluetoothLeService.write("H#000000".getBytes());
                Thread.sleep(3000);
                String strpre;

                if (freq.size() > 25) {
                    strpre = "P25";
                } else {
                    strpre = "P" + freq.size();
                }
                mBluetoothLeService.write(strpre.getBytes());
                Thread.sleep(1200);
                int a = 0;
                while (a < freq.size() && a < 25) {
                    Thread.sleep(800);
                    // For an entry with frequency "10" and 30 seconds this sends "M", the adjusted
                    // color, then "$10%30;".
                    String strsendtodevice = "M" + SysFunc.adjustBrightness(freqcolor.get(a), brightval) + "$" + freq.get(a) + "%" + freqtime.get(a) + ";";
                    mBluetoothLeService.write(strsendtodevice.getBytes());
                    a++;
                }
                Thread.sleep(1200);
                String strsendtodevice = "S";
                mBluetoothLeService.write(strsendtodevice.getBytes());
                // Posted to the main thread because the result dialog must be built there.
                mainThreadHandler.post(this::afuploading);
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, ends the upload and reports
                // failure.
                mainThreadHandler.post(this::afuploadfailed);
            }
        });
    }


    private void afuploading() {
        // The screen may have been left during the upload; a dialog needs a live window.
        if (isFinishing()) return;
        // Plays the success sound, closes the loading dialog, then shows the upload-finished
        // alert.
        SysFunc.soundsuccess(getApplicationContext());
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        alert.setMessage(getResources().getString(R.string.isupload));
        alert.setNegativeButton(getResources().getString(R.string.keep), (dialog, whichButton) -> dialog.dismiss());
        alert.create().show();
    }

    /**
     * Closes the loading dialog and shows a failure toast; posted from worker threads through
     * mainThreadHandler.
     */
    private void afuploadfailed() {
        if (loadingDialog != null) loadingDialog.dismissDialog();
        Toast.makeText(this, R.string.operationfail, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the name, color and frequency for each ID; an entry whose color is exactly
     * "#000000" gets a color derived from its frequency instead.
     */
    private void getdatapreset() {
        String frequency_t, freqname_t;
        String freqcolor_t;
        for (String s : freqid) {
            freqname_t = SysFunc.getfreqname(this, lang, s);
            freqcolor_t = SysFunc.getColor(this, s);
            frequency_t = SysFunc.getfreq(this, s);

            // The constant goes first, so a null color simply fails the check.
            if (("#000000").equals(freqcolor_t)) {
                freqcolor_t = SysFunc.frequencyToDynamicRGB(frequency_t);
            }

            freq.add(frequency_t);
            freqcolor.add(freqcolor_t);
            freqname.add(freqname_t);

        }
    }

    /**
     * Subtracts the single value that SysFunc.commonThousandsPart returns for the whole array from
     * every index value, then passes each difference through SysFunc.normalizeValue to get that
     * entry's duration in seconds.
     */
    private void timeprocessing() {

        int commonValue = SysFunc.commonThousandsPart(indexlist);
        for (long l : indexlist) {
            int t = SysFunc.normalizeValue((int) (l - commonValue));

            freqtime.add(t);
        }
    }

    /**
     * Sums the durations and shows the total as minutes and seconds; startPlaying does nothing
     * while this total is 0.
     */
    private void totaltime() {
        countsumt = 0;
        for (int a = 0; a < freqtime.size(); a++) {
            countsumt += freqtime.get(a);
        }
        int minutes = countsumt / 60;
        int seconds = countsumt % 60;

        timecountdown.setText(minutes + " : " + seconds);
    }

    private void listviewcre() {
        // The adapter is given the same list objects this activity fills and reads.
        SysFunc.CustomAdapterIconColorPreset listviewfreq = new SysFunc.CustomAdapterIconColorPreset(this, freqname, freq, freqcolor, freqtime);
        list_viewcate.setAdapter(listviewfreq);
        list_viewcate.invalidateViews();
        list_viewcate.setOnItemClickListener((adapter, view, position, id) -> {
            if (mBluetoothLeService == null) {
                connectBle();
                return;
            }

            // Manual selection is refused during playback so it cannot fight with the timer.
            if (checkplaybtn) {
                Toast.makeText(ScanResultView.this, "Selection is disabled while playing.", Toast.LENGTH_SHORT).show();
                return;
            }

            SysFunc.CustomAdapterIconColorPreset adapter2 = (SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter();
            adapter2.setSelectedPosition(position);
            frevalout = String.format(Locale.US, "%.2f", Double.parseDouble(freq.get(position)));
            // The raw index value is appended with a percent sign: name "Alpha" with value 42
            // shows "Alpha42%".
            frenameout = freqname.get(position) + indexlist[position] + "%";
            freqcolorout = freqcolor.get(position);

            try {
                String adjustedColor = SysFunc.adjustBrightness(freqcolorout, brightval);
                if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                    sendBluetoothData(Double.parseDouble(frevalout), adjustedColor);
                } else {
                    String strsendtodevice = "J" + adjustedColor + frevalout;
                    mBluetoothLeService.write(strsendtodevice.getBytes());
                }
                // Unlike programmaticallySelectItem, a click must also reveal the board and start
                // the animation, since nothing else has done so yet.
                showboard.setVisibility(View.VISIBLE);
                freqnameshowb.setText(frenameout);
                freqshowb.setText(frevalout + " Hz");
                freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
                freqshowb.setTextColor(Color.parseColor(freqcolorout));
                Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);
            } catch (NumberFormatException e) {
                Log.e("ListViewItemClick", "Invalid frequency value: " + frevalout, e);
                Toast.makeText(view.getContext(), "Invalid frequency value", Toast.LENGTH_SHORT).show();
            }
        });

        // Returning true consumes the long press, so the click handler does not also fire.
        list_viewcate.setOnItemLongClickListener((parent, v, pos, id) -> {
            final String freqid_presettxt_show = freqid.get(pos);
            String freqname_presettxt_show = freqname.get(pos);

            freqdescription(freqid_presettxt_show, freqname_presettxt_show);

            return true;
        });
    }

    private void freqdescription(String freqid_presettxt_show, String freqname_presettxt_show) {
        // ID "0" marks a custom frequency, which gets generic text instead of a database
        // description.
        String presettxt = freqid_presettxt_show.equals("0") ? getResources().getString(R.string.customfreq) :
                SysFunc.getFreqDescription(this, lang, freqid_presettxt_show);

        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));
            PopupWindow pwindo = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView headingText = layout.findViewById(R.id.heading);
            headingText.setText(freqname_presettxt_show);

            TextView descriptionText = layout.findViewById(R.id.descriptiontxt);
            descriptionText.setText(presettxt);

            Button btnClosePopup = layout.findViewById(R.id.btn_close_popup);

            btnClosePopup.setOnClickListener(cp -> pwindo.dismiss());

        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one preview payload on the executor and sends it as command 0x01: two zero bytes,
     * frequency ×100 as 8 bytes little-endian, then R, G and B. For 7.83 that is 783, sent as 0x0F
     * 0x03 and six zeros. Errors are only logged.
     */
    private void sendBluetoothData(double freq, String color) {
        executor.execute(() -> {
            try {

                // Rounding absorbs floating-point error, since 7.83 * 100 can come out just under
                // 783.
                long digit = Math.round(freq * 100);
                List<Byte> bytes = new ArrayList<>();

                bytes.add((byte) 0);
                bytes.add((byte) 0);

                bytes.add((byte) (digit & 0xFF));
                bytes.add((byte) ((digit >> 8) & 0xFF));
                bytes.add((byte) ((digit >> 16) & 0xFF));
                bytes.add((byte) ((digit >> 24) & 0xFF));
                bytes.add((byte) ((digit >> 32) & 0xFF));
                bytes.add((byte) ((digit >> 40) & 0xFF));
                bytes.add((byte) ((digit >> 48) & 0xFF));
                bytes.add((byte) ((digit >> 56) & 0xFF));

                int[] rgbArray = SysFunc.hexStringToRGB(color);

                // If the color does not parse, the RGB bytes are left out and the payload is 10
                // bytes instead of 13.
                if (rgbArray != null) {
                    // Casting keeps the low 8 bits, so 255 becomes byte -1 and goes out as 0xFF.
                    bytes.add((byte) rgbArray[0]);
                    bytes.add((byte) rgbArray[1]);
                    bytes.add((byte) rgbArray[2]);
                }

                byte[] byteArray = new byte[bytes.size()];
                for (int i = 0; i < bytes.size(); i++) {
                    byteArray[i] = bytes.get(i);
                }

                sendByte((byte) 0x01, byteArray, new BluetoothLeService.WriteCallback() {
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

    private void sendBluetoothUpload() {
        executor.execute(() -> {
            try {

                // Starts at the full entry count and drops by one for each entry skipped below.
                int sendlistsize = freq.size();
                List<Byte> bytes = new ArrayList<>();

                // Each record is 15 bytes: frequency ×100 as 8 bytes little-endian, duration in
                // milliseconds as 4 bytes little-endian, then R, G, B. An entry whose frequency
                // does not parse is dropped entirely, including its time and color, and is not
                // counted.
                for (int a = 0; a < freq.size(); a++) {
                    double fval;
                    try {
                        fval = Double.parseDouble(freq.get(a));
                    } catch (NumberFormatException ne) {
                        sendlistsize--;
                        continue;
                    }
                    long freqd = Math.round(fval * 100);

                    bytes.add((byte) (freqd & 0xFF));
                    bytes.add((byte) ((freqd >> 8) & 0xFF));
                    bytes.add((byte) ((freqd >> 16) & 0xFF));
                    bytes.add((byte) ((freqd >> 24) & 0xFF));
                    bytes.add((byte) ((freqd >> 32) & 0xFF));
                    bytes.add((byte) ((freqd >> 40) & 0xFF));
                    bytes.add((byte) ((freqd >> 48) & 0xFF));
                    bytes.add((byte) ((freqd >> 56) & 0xFF));

                    // Seconds become milliseconds: 30 becomes 30000 (0x7530), sent as 0x30 0x75
                    // 0x00 0x00.
                    long ts = freqtime.get(a).intValue();
                    long tms = ts * 1000L;

                    bytes.add((byte) (tms & 0xFF));
                    bytes.add((byte) ((tms >> 8) & 0xFF));
                    bytes.add((byte) ((tms >> 16) & 0xFF));
                    bytes.add((byte) ((tms >> 24) & 0xFF));

                    // Brightness is applied here for each entry, whereas sendBluetoothData
                    // receives a color already adjusted by its caller.
                    int[] rgbArray = SysFunc.hexStringToRGB(SysFunc.adjustBrightness(freqcolor.get(a), brightval));

                    if (rgbArray != null) {
                        bytes.add((byte) rgbArray[0]);
                        bytes.add((byte) rgbArray[1]);
                        bytes.add((byte) rgbArray[2]);
                    }
                }

                byte[] byteArray = new byte[bytes.size()];
                for (int i = 0; i < bytes.size(); i++) {
                    byteArray[i] = bytes.get(i);
                }

                // Config header: 0x01, the count byte, then eleven 0xFF bytes.
                List<Byte> bytesPre = new ArrayList<>();
                bytesPre.add((byte) 0x01);
                // The count byte is the records' count cut to its low 8 bits, so 300 entries would be
                // sent as 44. The eleven 0xFF bytes that follow are sent as given.
                bytesPre.add((byte) sendlistsize);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);
                bytesPre.add((byte) 0xFF);

                byte[] byteArrayPre = new byte[bytesPre.size()];
                for (int i = 0; i < bytesPre.size(); i++) {
                    byteArrayPre[i] = bytesPre.get(i);
                }

                // The records go first as command 0x02; only when that write succeeds is the
                // header sent as command 0x01. Success of both posts afuploading, and a failure at
                // either step posts afuploadfailed.
                sendByte((byte) 0x02, byteArray, new BluetoothLeService.WriteCallback() {

                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");

                        // The 3-second wait runs on the executor, so it does not block the thread
                        // delivering this callback.
                        executor.execute(() -> {
                            try {
                                Thread.sleep(3000);

                                sendByte((byte) 0x01, byteArrayPre, new BluetoothLeService.WriteCallback() {
                                    @Override
                                    public void onWriteComplete() {
                                        Log.d("BLE_UPLOAD", "Config command written.");
                                        mainThreadHandler.post(ScanResultView.this::afuploading);
                                    }

                                    @Override
                                    public void onWriteFailed(int status) {
                                        Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                        mainThreadHandler.post(ScanResultView.this::afuploadfailed);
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
                        mainThreadHandler.post(ScanResultView.this::afuploadfailed);
                    }
                });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "sendBluetoothGen2Pre error", e);
            }
        });
    }


    /**
     * Frames a command as 0xAA 0x55, cmd, length high byte, length low byte, data, then an XOR
     * checksum over cmd, both length bytes and every data byte. A 13-byte payload gives length
     * bytes 0x00 0x0D and a 19-byte frame. Lengths above 65535 would lose their high bits.
     */
    private void sendByte(byte cmd, byte[] data, BluetoothLeService.WriteCallback callback) throws IOException {

        int len = data.length;
        byte lenHigh = (byte) ((len >> 8) & 0xFF);
        byte lenLow = (byte) (len & 0xFF);

        byte checksum = (byte) (cmd ^ lenHigh ^ lenLow);
        for (byte b : data) checksum ^= b;

        // Build frame
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so negative byte values such
        // as cmd are written correctly.
        out.write(0xAA);
        out.write(0x55);
        out.write(cmd);
        out.write(lenHigh);
        out.write(lenLow);
        out.write(data);
        out.write(checksum);

        byte[] frame = out.toByteArray();

        StringBuilder hexString = new StringBuilder();
        for (byte b : frame) {
            hexString.append(String.format("%02X ", b));
        }
        // Logs the whole frame as spaced hex, for example "AA 55 01 00 0D ...".
        Log.d("ByteOutHex", hexString.toString());

        // The frame and callback are handed to the service, whose writeChunked does the sending
        // and reports the result through the callback.
        mBluetoothLeService.writeChunked(frame, callback);
    }


    /**
     * Binds with BIND_AUTO_CREATE; the connection continues in onServiceConnected, and the flag is
     * set so onDestroy unbinds.
     */
    private void connectBle() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    //Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // If Bluetooth is not ready the screen closes; otherwise this activity registers for
            // events and connects to the saved address.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(ScanResultView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mBluetoothLeService.setBleCallback(ScanResultView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes the next button press bind again.
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onConnected() {
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) loadingDialog.dismissDialog();
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        Toast.makeText(ScanResultView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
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
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }
        if (count != null) count.cancel();
        executor.shutdown();
    }
}
