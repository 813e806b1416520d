/*
 * Plays a stored preset of frequency steps on a Bluetooth LE light device and can upload the whole
 * preset to it. onCreate reads saved settings and the preset id from the intent, binds
 * BluetoothLeService, loads the preset rows into parallel lists, sums their seconds and fills the
 * list view. Playback runs one CountDownTimer over the total time and sends each step's frequency
 * and color as its seconds come due. Devices whose name starts with LAS2 or BLE2 get binary frames
 * built by sendByte; others get ASCII commands. Blocking sends run on a thread pool and report
 * back through mainThreadHandler.
 */
package com.nortatra.lightalchemy;

import android.app.AlertDialog;
import android.content.ComponentName;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PresetPlayView extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, BluetoothLeService.BleCallback {
    /**
     * Key from the intent, matched against cus_id when the preset rows are read.
     */
    private String presetid;
    private ListView list_viewcate;
    /**
     * Trimmed device name; its prefix (LAS2 or BLE2 versus anything else) picks the binary or the
     * ASCII protocol in every send path.
     */
    private String ble;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Index i of freqid, freqname, freq, freqcolor and freqtime together describes one step;
     * getpresetinfo appends to all five per row, and an id of "0" marks a custom frequency with an
     * empty name.
     */
    private final ArrayList<String> freqid = new ArrayList<>();
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();
    private final ArrayList<Integer> freqtime = new ArrayList<>();
    /**
     * Last selected frequency formatted with two decimals, kept so a brightness change can resend
     * it.
     */
    private String frevalout = "0";
    private String frenameout = "";
    /**
     * Stays "0" until a step has been selected; onStopTrackingTouch resends only once it differs
     * from "0".
     */
    private String freqcolorout = "0";
    /**
     * Sum of all step seconds; it sets the timer length and the time shown when playback is reset.
     */
    private int countsumt = 0;
    /**
     * True while playing; list clicks are refused, and leaving the screen stops playback first.
     */
    private boolean checkplaybtn = false;
    /**
     * Index of the step now playing; it may reach freqtime.size() after the last step, which
     * isValidPlayPosition rejects.
     */
    private int playposition = 0;
    private FloatingActionButton playstopbtn;
    /**
     * Seconds already spent in the current step, compared against freqtime to decide when to
     * advance.
     */
    private int countswitch = 0;
    private TextView timecountdown;
    /**
     * Null whenever playback is stopped; a new timer is made for each start.
     */
    private CountDownTimer count;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private RelativeLayout showboard;
    private ImageView gifshowb;
    private TextView freqnameshowb, freqshowb, brightshow;
    private int lang;
    /**
     * Brightness percent 0 to 100, applied through SysFunc.adjustBrightness to every color sent.
     */
    private int brightval = 0;
    private String bleaddr;
    /* ---------------- Bluetooth ---------------- */
    private boolean isServiceBound = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected.
     */
    private BluetoothLeService mBluetoothLeService;
    private ExecutorService executor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One thread per processor, so separately submitted send tasks can run at the same time on
        // multi-core devices.
        executor = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors()
        );

        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /* ---------------- SharedPreferences ---------------- */
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // "0" is the default when no device address has been saved.
        bleaddr = appPrefs.getString("bleaddr", "0");
        brightval = appPrefs.getInt("bright", 100);
        ble = appPrefs.getString("ble", "None");
        // Trimmed so the startsWith checks see the name from its first real character.
        ble = ble.trim();

        lang = appPrefs.getInt("lang", 0);
        SysFunc.setLang(this, lang);

        /* ---------------- Get Intent Extras ---------------- */
        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        String presetname = intent.getStringExtra("presetname");

        /* ---------------- setContentView ---------------- */
        setContentView(R.layout.activity_presetplay);

        /* ---------------- TextView Settings ---------------- */
        TextView appname1 = findViewById(R.id.appname1);
        TextView appname2 = findViewById(R.id.appname2);

        appname1.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name), SysFunc.colors));
        appname2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2), SysFunc.colors));

        showboard = findViewById(R.id.showb);
        gifshowb = findViewById(R.id.gifshowb);
        freqnameshowb = findViewById(R.id.freqnameshowb);
        freqshowb = findViewById(R.id.freqshowb);
        timecountdown = findViewById(R.id.timecount);
        // The dialog stays up until onConnected dismisses it; cancelling it closes the screen.
        loadingDialog = new SysFunc.LoadingDialog(this);
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();

        // Binding is asynchronous, so mBluetoothLeService is still null right after this call
        // until onServiceConnected runs.
        connectBle();


        /* ---------------- Return Button Code ---------------- */
        FloatingActionButton returnBtn = findViewById(R.id.returnbtn);
        // When playing on a connected device, playback is stopped first and finishing waits one
        // second so the off command has time to go out.
        returnBtn.setOnClickListener(view -> {
            if (mBluetoothLeService.isConnected()) {
                if (checkplaybtn) {
                    stopPlaying();
                    mainThreadHandler.postDelayed(this::finish, 1000);
                    return;
                }
            }
            finish();
        });

        /* ---------------- Playstop Button Code ---------------- */
        playstopbtn = findViewById(R.id.playstopbtn);
        playstopbtn.setOnClickListener(view -> {
            if (!checkplaybtn) {
                startPlaying();
            } else {
                stopPlaying();
            }
        });

        /* ---------------- upload Button Code ---------------- */
        FloatingActionButton uploadbtn = findViewById(R.id.uploadbtn);
        // A running playback is stopped and the upload waits one second, so the off command and
        // the timer's sends do not overlap the upload.
        uploadbtn.setOnClickListener(view -> {
            loadingDialog.showDialog();
            if (checkplaybtn) {
                stopPlaying();
                mainThreadHandler.postDelayed(() -> {
                    // Binary devices get one framed preset upload; others get the line-by-line
                    // ASCII upload.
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

        /* ---------------- ListView Settings ---------------- */
        list_viewcate = findViewById(R.id.listview);

        TextView presetnameshow = findViewById(R.id.presetnameshow);
        presetnameshow.setText(presetname);

        /* ---------------- Others ---------------- */
        createbrightnessbar();
        // Order matters: getpresetinfo fills the lists, totaltime then sums freqtime, and
        // listviewcre hands the filled lists to the adapter.
        getpresetinfo();
        totaltime();
        listviewcre();


        // Back navigation follows the same rule as the return button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBluetoothLeService.isConnected()) {
                    if (checkplaybtn) {
                        stopPlaying();
                        mainThreadHandler.postDelayed(PresetPlayView.this::finish, 1000);
                        return;
                    }
                }
                PresetPlayView.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /* ---------------- Set brightness ---------------- */
    private void createbrightnessbar() {
        // brightshow is assigned before setProgress below, because changing the progress calls
        // onProgressChanged, which writes the label.
        brightshow = findViewById(R.id.bright_show);
        SeekBar brightbar = findViewById(R.id.brightbar);
        // A 0 to 100 range lets progress be used directly as the brightness percent.
        brightbar.setMax(100);
        brightbar.setOnSeekBarChangeListener(this);
        brightbar.setProgress(brightval);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the value and label change while dragging; nothing is sent until the touch ends.
        if (seekBar.getId() == R.id.brightbar) {
            brightval = progress;
            brightshow.setText(progress + "%");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved under "bright", which onCreate reads as the starting value next time.
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putInt("bright", brightval);
        editor.apply();

        // Resends the current step with the new brightness so the light changes right away.
        if (!freqcolorout.equals("0")) {
            String adjustedColor = SysFunc.adjustBrightness(freqcolorout, brightval);
            if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                sendBluetoothData(Double.parseDouble(frevalout), adjustedColor);
            }else {
                // ASCII form is "J" followed by the color and the two-decimal frequency; a color
                // "#FF0000" with "7.83" gives "J#FF00007.83".
                String showdata = adjustedColor + frevalout;
                mBluetoothLeService.write(("J" + showdata).getBytes());
            }
        }
    }

    /* ---------------- Position verification ---------------- */
    private boolean isValidPlayPosition(int position) {
        // Guards every list lookup, since playposition can step one past the last entry.
        return position >= 0 && position < freqtime.size();
    }

    /* ---------------- Start Playing Frequency ---------------- */
    private void startPlaying() {
        // With no time to count down, the timer would finish at once and restart itself forever.
        if (countsumt == 0) return;
        // The icon now means stop; the next press of playstopbtn calls stopPlaying.
        runOnUiThread(() -> playstopbtn.setImageResource(R.drawable.iconstop));
        checkplaybtn = true;
        showboard.setVisibility(View.VISIBLE);
        Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);
        // The first step is sent here so the light changes as soon as play is pressed.
        if (isValidPlayPosition(playposition)) {
            programmaticallySelectItem(playposition);
        }
        // A fresh timer is built because stopPlaying discards the old one.
        initializeCountdownTimer();
        count.start();
    }

    /* ---------------- Stop Playing Frequency ---------------- */
    private void stopPlaying() {
        // Cancelled and nulled so onDestroy and later starts see no running timer.
        if (count != null) {
            count.cancel();
            count = null;
        }

        // Turns the light off: binary devices get frequency 64 with black, ASCII devices get
        // "H#000000".
        if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
            sendBluetoothData(64, "#000000");
        } else {
            mBluetoothLeService.write("H#000000".getBytes());
        }
        // Resets step counters and shows the full total again; for countsumt 125 the text reads "2
        // : 5", seconds without a leading zero.
        runOnUiThread(() -> {
            checkplaybtn = false;
            playposition = 0;
            countswitch = 0;
            playstopbtn.setImageResource(R.drawable.iconplay);
            int minutes = countsumt / 60;
            int secs = countsumt % 60;
            timecountdown.setText(minutes + " : " + secs);
            showboard.setVisibility(View.GONE);
        });
    }

    /* ---------------- Initialize the Countdown Timer ---------------- */
    private void initializeCountdownTimer() {
        // Cast to long before multiplying so large totals do not overflow int milliseconds.
        long allTime = (long) countsumt * 1000;
        // Ticks once per second, which makes countswitch a count of seconds.
        count = new CountDownTimer(allTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Once every step is used up, further ticks change nothing until onFinish.
                if (playposition < freqtime.size()) {
                    // With freqtime [3, 2], the third tick moves to index 1 and resets the count,
                    // and two ticks later index 2 is out of range, so nothing is sent.
                    countswitch++;
                    int playcount = freqtime.get(playposition);
                    if (countswitch == playcount) {
                        playposition++;
                        countswitch = 0;
                        if (isValidPlayPosition(playposition))
                            programmaticallySelectItem(playposition);
                    }
                    // Remaining time comes from the timer itself, so the display follows the total
                    // rather than the current step.
                    int remainingTime = (int) (millisUntilFinished / 1000);
                    int minutes = remainingTime / 60;
                    int secs = remainingTime % 60;
                    timecountdown.setText(minutes + " : " + secs);
                }
            }

            @Override
            public void onFinish() {
                // When the total runs out, counters reset, a sound plays, the first step is sent
                // again and a new timer starts, so the preset repeats until stopped.
                playposition = 0;
                countswitch = 0;
                int minutes = countsumt / 60;
                int secs = countsumt % 60;
                timecountdown.setText(minutes + " : " + secs);
                SysFunc.soundsuccess(getApplicationContext());
                if (isValidPlayPosition(playposition))
                    programmaticallySelectItem(playposition);
                initializeCountdownTimer();
                count.start();
            }
        };
    }

    /* ---------------- Simulate click on ListView item ---------------- */
    public void programmaticallySelectItem(int position) {
        ((SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter())
                .setSelectedPosition(position);

        // The stored frequency string is reformatted with Locale.US so the decimal separator is
        // always a dot; "7.8" becomes "7.80".
        double frei = Double.parseDouble(freq.get(position));
        frevalout = String.format(Locale.US, "%.2f", frei);
        frenameout = freqname.get(position);
        freqcolorout = freqcolor.get(position);

        try {
            // The light gets the brightness-adjusted color while the on-screen text below uses the
            // stored color.
            String adjustedColor = SysFunc.adjustBrightness(freqcolorout, brightval);
            if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                sendBluetoothData(Double.parseDouble(frevalout), adjustedColor);
            }else {
                String showdata = adjustedColor + frevalout;
                mBluetoothLeService.write(("J" + showdata).getBytes());
            }

            freqnameshowb.setText(frenameout);
            freqshowb.setText(frevalout + " Hz");
            freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
            freqshowb.setTextColor(Color.parseColor(freqcolorout));


        } catch (NumberFormatException e) {
            Log.e("ProgrammaticSelect", "Invalid frequency value: " + frevalout, e);
        }
    }

    /* ---------------- Reload All Frequencies into LightAlchemy When Uploading ---------------- */
    private void uploading() {
        // Runs on the executor because the sleeps would block the UI thread for many seconds.
        executor.execute(() -> {
            try {
                // Blanks the light and waits three seconds before the step count is sent.
                mBluetoothLeService.write("H#000000".getBytes());
                Thread.sleep(3000);
                int freqct = (freq.size());
                String sumfreqcount;
                // The device is told at most 25 steps; 30 steps still send "P25".
                if (freqct > 25) {
                    sumfreqcount = "P25";
                } else {
                    sumfreqcount = "P" + freq.size();
                }
                mBluetoothLeService.write(sumfreqcount.getBytes());

                Thread.sleep(1200);
                int i = 0;
                // Sends one "M" line per step, up to 25, each as color, "$", frequency, "%",
                // seconds and ";", with 800 ms before each.
                while (i < freq.size() && i < 25) {
                    Thread.sleep(800);
                    String adjustedColor = SysFunc.adjustBrightness(freqcolor.get(i), brightval);
                    adjustedColor = adjustedColor + "$" + freq.get(i) + "%" + freqtime.get(i) + ";";
                    mBluetoothLeService.write(("M" + adjustedColor).getBytes());
                    i++;
                }
                Thread.sleep(1200);
                // "S" follows the last step after a further pause.
                mBluetoothLeService.write("S".getBytes());
                // Completion and failure are handled on the main thread, since both touch dialogs
                // and toasts.
                mainThreadHandler.post(this::afuploading);
            } catch (Exception e) {
                mainThreadHandler.post(this::afuploadfailed);
            }
        });

    }

    /* ---------------- Uploaded all frequency to LightAlchemy ---------------- */
    private void afuploading() {
        // The screen may have been left during the upload; a dialog needs a live window.
        if (isFinishing()) return;
        SysFunc.soundsuccess(getApplicationContext());
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
        // The only button finishes the screen, so a successful upload always leads away from it.
        AlertDialog.Builder builderupload = new AlertDialog.Builder(this);
        builderupload.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        String formattedText = getResources().getString(R.string.isupload);
        builderupload.setMessage(formattedText);
        builderupload.setPositiveButton(getResources().getString(R.string.leave), (dialog, which) -> finish());

        AlertDialog dialogupload = builderupload.create();

        // Dialog buttons exist only once the dialog is shown, so the color is set in the show
        // listener and null is checked.
        dialogupload.setOnShowListener(dialog -> {
            Button positiveButton = dialogupload.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(Color.WHITE);
            }
        });

        dialogupload.show();

    }

    private void afuploadfailed() {
        // Closes the loading dialog and reports the failure; the screen stays open.
        if (loadingDialog != null) loadingDialog.dismissDialog();
        Toast.makeText(this, R.string.operationfail, Toast.LENGTH_LONG).show();
    }


    /* ---------------- Get All Frequency from Database ---------------- */
    private void getpresetinfo() {
        // Both the helper and the database are closed by try-with-resources when reading ends.
        try (DBCustom dbHelper = new DBCustom(this)) {
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {

                String query = "SELECT * FROM cuselement WHERE cus_id = ?";
                // presetid from the intent selects this preset's rows.
                Cursor cursor = db.rawQuery(query, new String[]{presetid});

                if (cursor.moveToFirst()) {
                    do {
                        // Column positions are fixed: 3 frequency, 4 item id, 5 color, 6 seconds.
                        String itemId = cursor.getString(4);
                        String frequency = cursor.getString(3);
                        String color = cursor.getString(5);
                        String seconds = cursor.getString(6);
                        freqid.add(itemId);
                        // Known items get a name from SysFunc in the chosen language; custom ones,
                        // id "0", get an empty name so indexes stay aligned.
                        if (!(itemId.equals("0"))) {
                            freqname.add(SysFunc.getfreqname(this, lang, itemId));
                        } else {
                            freqname.add("");
                        }
                        freq.add(frequency);
                        freqcolor.add(color);
                        // Any exception while reading is caught below and logged, and the screen
                        // goes on with the rows read so far.
                        freqtime.add(Integer.parseInt(seconds));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
    }

    /* ---------------- Show Total Time On Countdown Text View ---------------- */
    private void totaltime() {
        // Reset first so the total reflects only the current lists; [60, 45, 30] gives 135, shown
        // as "2 : 15".
        countsumt = 0;
        for (int i = 0; i < freqtime.size(); i++) {
            countsumt += freqtime.get(i);
        }
        int minutes = countsumt / 60;
        int secs = countsumt % 60;
        timecountdown.setText(minutes + " : " + secs);
    }

    /* ---------------- Create the frequency listview ---------------- */
    private void listviewcre() {
        // The adapter receives the same list objects this class fills.
        SysFunc.CustomAdapterIconColorPreset adapter = new SysFunc.CustomAdapterIconColorPreset(PresetPlayView.this, freqname, freq, freqcolor, freqtime);
        list_viewcate.setAdapter(adapter);
        list_viewcate.invalidateViews();

        // Handle single click
        list_viewcate.setOnItemClickListener((parent, viewClicked, position, id) -> {
            // Prevent selection changes during playback
            if (checkplaybtn) {
                Toast.makeText(PresetPlayView.this, "Selection is disabled while playing.", Toast.LENGTH_SHORT).show();
                return;  // Skip handling the click if playing
            }

            ((SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter()).setSelectedPosition(position);
            double frei = Double.parseDouble(freq.get(position));
            frevalout = String.format(Locale.US, "%.2f", frei);
            frenameout = freqname.get(position);
            freqcolorout = freqcolor.get(position);
            try {
                String adjustedColor = SysFunc.adjustBrightness(freqcolorout, brightval);
                if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                    sendBluetoothData(Double.parseDouble(frevalout), adjustedColor);

                }else {
                    String showdata = adjustedColor + frevalout;
                    mBluetoothLeService.write(("J" + showdata).getBytes());
                }
                showboard.setVisibility(View.VISIBLE);
                freqnameshowb.setText(frenameout);
                freqshowb.setText(frevalout + " Hz");
                freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
                freqshowb.setTextColor(Color.parseColor(freqcolorout));
                Glide.with(PresetPlayView.this).asGif().load(R.drawable.bgon).into(gifshowb);
            } catch (NumberFormatException e) {
                Log.e("ListViewItemClick", "Invalid frequency value: " + frevalout, e);
                Toast.makeText(viewClicked.getContext(), "Invalid frequency value", Toast.LENGTH_SHORT).show();
            }
        });

        // Returning true consumes the long press so the ordinary click handler does not also run.
        list_viewcate.setOnItemLongClickListener((adapterView, view, position, id) -> {
            freqdescription(freqid.get(position), freqname.get(position));
            return true;
        });

    }

    /* ---------------- Show freq description popup ---------------- */
    private void freqdescription(String id, String heading) {
        String description;
        // Custom frequencies share one fixed description; others are looked up by id and language.
        if (id.equals("0")) {
            description = getResources().getString(R.string.customfreq);
        } else {
            description = SysFunc.getFreqDescription(this, lang, id);
        }
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.item_dialogfreqdescription,
                    findViewById(R.id.popup_desitem));

            // Focusable, so the popup takes input focus while it is shown.
            PopupWindow popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);

            // Centered on the screen with no offset.
            popupWindow.showAtLocation(popupView,
                    Gravity.CENTER,
                    0,
                    0);

            // Set the title and message
            TextView titleTextView = popupView.findViewById(R.id.heading);
            TextView messageTextView = popupView.findViewById(R.id.descriptiontxt);

            titleTextView.setText(heading);
            messageTextView.setText(description);

            Button close = popupView.findViewById(R.id.btn_close_popup);
            close.setOnClickListener((view) -> popupWindow.dismiss());
        } catch (Exception ignored) {
        }
    }

    private void sendBluetoothData(double freqVal, String hexcolor) {
        // Runs on the executor so frame building and the write stay off the UI thread.
        executor.execute(() -> {
            try {
                // Frequency is sent as hundredths: 7.83 becomes 783, which is 0x030F.
                long scaled = Math.round(freqVal * 100.0);
                List<Byte> payload = new ArrayList<>();

                /* ---------- Frequency ---------- */
                payload.add((byte) 0x00);
                payload.add((byte) 0x00);

                for (int i = 0; i < 8; i++) {
                    payload.add((byte) ((scaled >> (8 * i)) & 0xFF));
                }

                /* ---------- RGB ---------- */
                int[] rgb = SysFunc.hexStringToRGB(hexcolor);
                if (rgb != null) {
                    payload.add((byte) rgb[0]);
                    payload.add((byte) rgb[1]);
                    payload.add((byte) rgb[2]);
                }

                byte[] payloadArray = new byte[payload.size()];
                for (int i = 0; i < payload.size(); i++) {
                    payloadArray[i] = payload.get(i);
                }

                // Command 0x01; both results are only logged.
                sendByte((byte) 0x01, payloadArray, new BluetoothLeService.WriteCallback() {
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
     * Builds the full preset as one 0x02 frame. The 0x01 config frame goes out only after that
     * write completes, and afuploading runs only after the config write completes. If either write
     * fails, the loading dialog closes and a failure notice is shown.
     */
    private void sendBluetoothUpload() {
        executor.execute(() -> {
            try {
                // Starts at the number of rows and is lowered for each entry left out below.
                int freqCount = freq.size();

                /* ================= BUILD PRESET ================= */
                List<Byte> payload = new ArrayList<>();

                // Each included step adds 15 bytes: 8 for frequency, 4 for duration and 3 for
                // color.
                for (int i = 0; i < freq.size(); i++) {

                    double freqVal;
                    try {
                        freqVal = Double.parseDouble(freq.get(i));
                    } catch (NumberFormatException e) {
                        // A left-out entry is not counted either.
                        freqCount--;
                        continue;
                    }

                    /* -------- Frequency (ULONG64, little endian, ×100) -------- */
                    long freqScaled = Math.round(freqVal * 100.0);
                    for (int b = 0; b < 8; b++) {
                        payload.add((byte) ((freqScaled >> (8 * b)) & 0xFF));
                    }

                    /* -------- Duration (×1000) -------- */
                    long durationScaled = freqtime.get(i) * 1000L;
                    for (int b = 0; b < 4; b++) {
                        payload.add((byte) ((durationScaled >> (8 * b)) & 0xFF));
                    }

                    /* -------- RGB -------- */
                    String adjustedColor = SysFunc.adjustBrightness(freqcolor.get(i), brightval);

                    int[] rgb = SysFunc.hexStringToRGB(adjustedColor);
                    if (rgb != null) {
                        payload.add((byte) rgb[0]);
                        payload.add((byte) rgb[1]);
                        payload.add((byte) rgb[2]);
                    }
                }

                byte[] payloadArray = new byte[payload.size()];
                for (int i = 0; i < payload.size(); i++) {
                    payloadArray[i] = payload.get(i);
                }

                // Config frame body: 0x01, the step count in one byte, then eleven 0xFF bytes; the
                // byte cast keeps only the low 8 bits of the count.
                final byte[] payloadCommand = new byte[]{
                        (byte) 0x01,
                        (byte) freqCount,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF,
                        (byte) 0xFF
                };

                /* ================= SEND PRESET ================= */
                sendByte((byte) 0x02, payloadArray,
                        new BluetoothLeService.WriteCallback() {
                            @Override
                            public void onWriteComplete() {

                                Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");

                                // The config send moves back to the executor so the three-second
                                // wait does not block the thread that delivered the write
                                // callback.
                                executor.execute(() -> {
                                    try {
                                        Thread.sleep(3000);

                                        sendByte((byte) 0x01, payloadCommand,
                                                new BluetoothLeService.WriteCallback() {

                                                    @Override
                                                    public void onWriteComplete() {
                                                        Log.d("BLE_UPLOAD", "Config command written.");
                                                        mainThreadHandler.post(
                                                                PresetPlayView.this::afuploading
                                                        );
                                                    }

                                                    @Override
                                                    public void onWriteFailed(int status) {
                                                        Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                                        mainThreadHandler.post(PresetPlayView.this::afuploadfailed);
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
                                mainThreadHandler.post(PresetPlayView.this::afuploadfailed);
                            }
                        });

            } catch (Exception e) {
                // An exception while building or sending the preset frame is only logged.
                Log.e("BLE_UPLOAD", "sendBluetoothGen2Pre error", e);
            }
        });
    }

    private void sendByte(byte cmd, byte[] payload, BluetoothLeService.WriteCallback callback)
            throws IOException {
        // Payload length is sent as two bytes, high byte first; a 30-byte payload gives 00 1E.
        int len = payload.length;
        byte lenHigh = (byte) ((len >> 8) & 0xFF);
        byte lenLow = (byte) (len & 0xFF);

        // Checksum is the XOR of the command, both length bytes and every payload byte; the AA 55
        // header is not included.
        byte checksum = 0;
        checksum ^= cmd;
        checksum ^= lenHigh;
        checksum ^= lenLow;
        for (byte b : payload) {
            checksum ^= b;
        }

        // Frame layout is AA 55, command, length high, length low, payload, checksum, so a frame
        // is six bytes longer than its payload.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(0xAA);  // Auto-encodes as - ((byte) 0xAA)
        out.write(0x55);  // Auto-encodes  as - ((byte) 0x55)
        out.write(cmd);
        out.write(lenHigh);
        out.write(lenLow);
        // write(byte[]) is declared to throw IOException, hence this method's throws clause.
        out.write(payload);
        out.write(checksum);

        byte[] packet = out.toByteArray();

        // Every outgoing frame is logged as space-separated hex.
        StringBuilder hex = new StringBuilder();
        for (byte b : packet) {
            hex.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex", hex.toString());

        // The whole frame goes to writeChunked, and the callback reports whether the write
        // succeeded.
        mBluetoothLeService.writeChunked(packet, callback);

    }

    /* ---------------- Connect to Bluetooth ---------------- */
    private void connectBle() {
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; isServiceBound tells onDestroy
        // to unbind.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns its LocalBinder from onBind.
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();
            // Without a ready adapter the screen cannot play, so it tells the user and closes.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(PresetPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect so onConnected and onDisconnected reach
            // this screen.
            mBluetoothLeService.setBleCallback(PresetPlayView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so onDestroy skips removing the callback from a service that is gone.
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onDataAvailable(byte[] value) {
    }

    @Override
    public void onConnected() {
        // The loading dialog closes two seconds after the link comes up.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        // Losing the device closes the screen.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only if connectBle ran.
        if (isServiceBound) {
            unbindService(serviceConnection);
        }

        if (mBluetoothLeService != null) {
            // Removes this screen as callback so the service no longer calls it after it is
            // destroyed.
            mBluetoothLeService.setBleCallback(null);
        }

        // Stops the repeating timer so it does not keep sending after the screen is gone.
        if (count != null) count.cancel();
        // shutdown accepts no new tasks but lets queued ones finish.
        executor.shutdown();
    }

}
