/*
 * Shows a two-level list read from the local SQLite library database (libraries first, then the
 * frequency items of the chosen library) and sends the chosen frequency and color to a Bluetooth
 * LE device through a bound BluetoothLeService. Clicking an item, typing a frequency in
 * changefreq, confirming a color in showColorPickerDialog or releasing the brightness bar all
 * store the choice in frevalout, freqcolorout and frenameout and scale the color by brightval.
 * They then send it either as a binary frame for devices whose stored name starts with LAS2 or
 * BLE2 (sendBluetoothData, then sendByte, on the executor) or as a "J" text command for other
 * devices. The statlib flag records which list is on screen, so the return button and back press
 * step from items back to libraries, or from libraries send black and go to MainView. onCreate
 * binds the service before anything is sent, the loading dialog stays up until onConnected, and a
 * disconnect ends the activity.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the listener for the brightness bar and as the BleCallback that the service calls with
 * connection events once onServiceConnected registers it.
 */
public class FrequencyView extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, BluetoothLeService.BleCallback {
    /**
     * Id of the library whose items listfreq queries; the library click sets it just before
     * calling listfreq.
     */
    private String currentlibid;
    private TextView showCurrentLibrary;
    private ListView list_viewcate;
    private RelativeLayout showboard;
    private ImageView gifshowb;
    private TextView freqnameshowb,freqshowb;
    private String bleaddr;
    private String ble;
    /**
     * Last chosen frequency text, name and color. "0" means nothing has been chosen yet:
     * onStopTrackingTouch resends only when the color is not "0", the color picker uses 7.83 when
     * the frequency is "0", and changefreq uses #FFFFFF when the color is "0".
     */
    private String frevalout="0",frenameout="",freqcolorout="0";
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Parallel lists: index i in libid and libname describes the same library row, so a clicked
     * list position indexes both.
     */
    private final ArrayList<String> libid = new ArrayList<>();
    private final ArrayList<String> libname = new ArrayList<>();
    /**
     * Four parallel lists for the items of one library. The query fills the id, frequency and
     * color lists, and freqname is filled afterwards per id so that its positions match.
     */
    private final ArrayList<String> freqid=new ArrayList<>();
    private final ArrayList<String> freq=new ArrayList<>();
    private final ArrayList<String> freqname=new ArrayList<>();
    private final ArrayList<String> freqcolor=new ArrayList<>();
    /**
     * True while the library list is shown and false while the item list is shown; the return and
     * back handlers read it.
     */
    private boolean statlib=true;
    /**
     * brightval is a percentage from 0 to 100 matching the seek bar's maximum; lang selects the
     * language column and the name lookups.
     */
    private int brightval=0,lang;
    private TextView brightshow;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Runs the binary sends off the main thread; it is shut down in onDestroy.
     */
    private ExecutorService executor;
    private boolean isServiceBound = false;
    /**
     * Used to post delayed work onto the main thread from the connection callback.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is open.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pool size equals the number of available processors.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // The address defaults to "0" and the device name to "None" when nothing is stored; the
        // name is trimmed because the protocol choice tests its prefix with startsWith.
        bleaddr=sharedPref.getString("bleaddr","0");
        ble=sharedPref.getString("ble","None");
        ble=ble.trim();
        // Brightness defaults to 100 percent when no value is stored.
        brightval=sharedPref.getInt("bright",100);
        lang=sharedPref.getInt("lang",0);
        // The language is applied before setContentView, so the layout is inflated afterwards.
        SysFunc.setLang(this,lang);
        setContentView(R.layout.activity_frequency);
        TextView appname1=findViewById(R.id.appname1);
        TextView appname2=findViewById(R.id.appname2);
        appname1.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name),SysFunc.colors));
        appname2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2),SysFunc.colors));
        loadingDialog=new SysFunc.LoadingDialog(FrequencyView.this);
        // Cancelling the loading dialog while the connection is pending leaves this screen for
        // MainView.
        loadingDialog.setOnCancelListener(dialog -> {
            finish();
            startActivity(new Intent(this,MainView.class));
        });
        FloatingActionButton returnbtn=this.findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(v -> {
            // From the item list this returns to the library list. From the library list it sends
            // black (#000000) to a connected device and then opens MainView.
            if(!statlib){
                listviewcre();
            }else{
                if (mBluetoothLeService.isConnected()) {
                    // For frame devices, black is sent through sendBluetoothData with 0x40 as the
                    // frequency, which is encoded as 64.00 Hz (scaled value 6400).
                    if (ble.startsWith("LAS2") | ble.startsWith("BLE2")){
                        sendBluetoothData(0x40,"#000000");
                    }else{
                        mBluetoothLeService.write("H#000000".getBytes());
                    }
                }
                finish();
                startActivity(new Intent(FrequencyView.this, MainView.class));
            }
        });
        // The dialog is shown before binding so it covers the whole wait until onConnected
        // dismisses it.
        loadingDialog.showDialog();
        connectBle();
        ImageButton freqpickbtn=findViewById(R.id.freqpick);
        ImageButton colorpickbtn=findViewById(R.id.colorpick);
        list_viewcate=findViewById(R.id.listview);
        showboard=findViewById(R.id.showb);
        gifshowb=findViewById(R.id.gifshowb);
        freqnameshowb=findViewById(R.id.freqnameshowb);
        freqshowb=findViewById(R.id.freqshowb);
        showCurrentLibrary=findViewById(R.id.heading);
        freqpickbtn.setOnClickListener(v -> changefreq());
        colorpickbtn.setOnClickListener(v -> showColorPickerDialog());
        // The brightness bar is set up from the stored value before the library list is built.
        createbrightnessbar();
        listviewcre();
        // Back press follows the same two-level rule as the return button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) { // true means enabled
            @Override
            public void handleOnBackPressed() {
                if(!statlib){
                    listviewcre();
                }else{
                    if (mBluetoothLeService.isConnected()) {
                        if (ble.startsWith("LAS2") | ble.startsWith("BLE2")){
                            sendBluetoothData(0x40,"#000000");
                        }else{
                            mBluetoothLeService.write("H#000000".getBytes());
                        }
                    }
                    finish();
                    startActivity(new Intent(FrequencyView.this, MainView.class));
                }
            }
        };

        // Registering with this activity as owner ties the callback to the activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    private void createbrightnessbar(){
        brightshow=findViewById(R.id.bright_show);
        SeekBar brightbar = findViewById(R.id.brightbar);
        brightbar.setMax(100);
        brightbar.setOnSeekBarChangeListener(this);
        // setProgress calls onProgressChanged when the value differs from the bar's current
        // progress, which fills the percentage label.
        brightbar.setProgress(brightval);
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        // Only the brightness bar is handled. Dragging just updates brightval and the label, for
        // example "75%"; nothing is sent until the bar is released.
        if (seekBar.getId() == R.id.brightbar){
            brightval=progress;
            brightshow.setText(brightval+"%");
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The brightness is saved once, on release, instead of on every step.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("bright",brightval);
        editor.apply();
        // Resends the current choice at the new brightness only when a color has already been
        // chosen.
        if (!freqcolorout.equals("0")){
            String showcolor=SysFunc.adjustBrightness(freqcolorout,brightval);
            if (ble.startsWith("LAS2") | ble.startsWith("BLE2")){
                // frevalout is two-decimal text here, for example "528.00" from listfreq or
                // "12.35" from changefreq.
                double readyvalue=Double.parseDouble(frevalout);
                sendBluetoothData(readyvalue,showcolor);
            }else{
                // Text command: "J", then the adjusted color, then the frequency text.
                String msgfreqrgb="J"+showcolor+frevalout;
                mBluetoothLeService.write(msgfreqrgb.getBytes());
            }
        }
    }
    /**
     * Rebuilds the library list from the library table and puts the screen back into library mode
     * with the mode heading.
     */
    private void listviewcre(){
        statlib=true;
        showCurrentLibrary.setText(getResources().getString(R.string.freqmode));
        libid.clear();
        libname.clear();
        // Try-with-resources closes both the database and its helper. On an error the message is
        // logged and the list shows whatever rows were read before it.
        try (DBLibrary dbLibrary = new DBLibrary(this); SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM library", null);
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    // Column 0 holds the id and the name column is chosen by language: lang 0
                    // reads column 1, lang 1 reads column 2.
                    String libcat=cursor.getString(lang+1);
                    // Use the index of the columns directly instead of hardcoding language
                    libid.add(id);
                    libname.add(libcat);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }
        // A background color of 0 is transparent; listfreq sets -1, which is opaque white.
        list_viewcate.setBackgroundColor(0);
        SysFunc.CustomAdapterIcon customAdapterIcon= new SysFunc.CustomAdapterIcon(this,libname,null);
        list_viewcate.setAdapter(customAdapterIcon);
        list_viewcate.invalidate();
        // Each rebuild replaces the click listener. A click records the library id, shows its name
        // as the heading and loads its items.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            currentlibid=libid.get(position);
            showCurrentLibrary.setText(libname.get(position));
            listfreq();
        });

    }
    /**
     * Loads the items of currentlibid into the parallel lists, shows them with their colors, and
     * installs click (send) and long-click (description) handlers.
     */
    private void listfreq(){
        statlib=false;
        freqid.clear();
        freq.clear();
        freqname.clear();
        freqcolor.clear();
        try (DBLibrary dbLibrary = new DBLibrary(this); SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            // The library id is passed as a bound argument rather than joined into the SQL text.
            Cursor cursor = db.rawQuery("SELECT * FROM item WHERE lib_id = ?", new String[]{currentlibid});
            if (cursor.moveToFirst()) {
                do {
                    String freqidlist = cursor.getString(0);
                    // Item columns are read by position: 0 is the id, 2 the color and 3 the
                    // frequency.
                    String freqvalue=cursor.getString(3);
                    String freqcolorvalue=cursor.getString(2);
                    freqid.add(freqidlist);
                    freq.add(freqvalue);
                    // A stored color of exactly #000000 is replaced by a color computed from the
                    // item's frequency; any other color is kept as stored.
                    if ("#000000".equals(freqcolorvalue)) {
                        String calculatedColor = SysFunc.frequencyToDynamicRGB(freqvalue);
                        freqcolor.add(calculatedColor);
                    } else {
                        freqcolor.add(freqcolorvalue);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
        // Names come from a separate lookup per id. An item with no name in this language gets
        // an empty one, so the names stay in line with the ids and frequencies.
        for (String eachid:freqid){
            String freqsearchval=SysFunc.getfreqname(this,lang,eachid);
            freqname.add(freqsearchval != null ? freqsearchval : "");
        }
        list_viewcate.setBackgroundColor(-1);
        SysFunc.CustomAdapterIconColor customAdapterIconColor = new SysFunc.CustomAdapterIconColor(this,freqname,freq,freqcolor);
        list_viewcate.setAdapter(customAdapterIconColor);
        list_viewcate.invalidateViews();
        // Clicking an item marks it selected in the adapter, stores its values and sends them,
        // then shows the frequency board.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            SysFunc.CustomAdapterIconColor adapter = (SysFunc.CustomAdapterIconColor) list_viewcate.getAdapter();
            adapter.setSelectedPosition(position);
            frevalout = freq.get(position);
            // Formatting with Locale.US forces a dot as the decimal separator, whatever the device
            // locale: "528" becomes "528.00" and "7.834" becomes "7.83".
            frevalout = String.format(Locale.US, "%.2f", Double.parseDouble(frevalout));
            frenameout = freqname.get(position);
            freqcolorout = freqcolor.get(position);
            try {
                String showcolor=SysFunc.adjustBrightness(freqcolorout,brightval);
                // The device name prefix selects the binary frame; every other device gets the
                // text command.
                if (ble.startsWith("LAS2") | ble.startsWith("BLE2")){
                    double readyvalue=Double.parseDouble(frevalout);
                    sendBluetoothData(readyvalue,showcolor);
                }else{
                    String msgfreqrgb="J"+showcolor+frevalout;
                    mBluetoothLeService.write(msgfreqrgb.getBytes());
                }
                showboard.setVisibility(View.VISIBLE);
                freqnameshowb.setText(frenameout);
                freqshowb.setText(frevalout + " Hz");
                // The board text takes the unscaled item color, while the device receives the
                // color adjusted for brightness.
                freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
                freqshowb.setTextColor(Color.parseColor(freqcolorout));
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.bgon)
                        .into(gifshowb);  // Animated GIF from `res/drawable`
            }catch(NumberFormatException e){
                // Handle parsing error
                Log.e("ListViewItemClick", "Invalid frequency value: " + frevalout, e);
                // Show an error message to the user
                Toast.makeText(view.getContext(), "Invalid frequency value", Toast.LENGTH_SHORT).show();
            }
        });
        // A long click shows the item's description, looked up by its id and language, in a popup
        // centred on the screen.
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            String descritem = SysFunc.getFreqDescription(FrequencyView.this,lang,freqid.get(position));  // Use a method to get the description
            // Inflate the layout for the popup
            try {
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The popup layout is inflated with the view found under the popup_desitem id
                // passed as its parent.
                View popupView = inflater.inflate(R.layout.item_dialogfreqdescription,
                        findViewById(R.id.popup_desitem));

                // Show the popup centered on the screen
                PopupWindow popupWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                // Set the text dynamically
                TextView titleText = popupView.findViewById(R.id.heading);
                // The popup title uses the name at the same position as the id used for the
                // description.
                titleText.setText(freqname.get(position));
                TextView desText = popupView.findViewById(R.id.descriptiontxt);
                desText.setText(descritem);

                // Close the popup when the user clicks the button
                Button btnClose = popupView.findViewById(R.id.btn_close_popup);
                btnClose.setOnClickListener(v -> popupWindow.dismiss());

            }catch (Exception e) {
                Log.e("PopupError", "Failed to show description popup", e);
            }

            // Returning true consumes the long press, so the item click does not also send it.
            return true;
        });
    }
    /**
     * Opens a color dialog in which the square, the hue slider and the hex field stay in step.
     * Confirming it stores the color, shows it on the board and sends it when the service is
     * connected.
     */
    private void showColorPickerDialog() {
        // Inflate the custom dialog layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_color_picker, null);

        // Find views from the layout
        View viewColorPreview = dialogView.findViewById(R.id.viewColorPreview);
        ColorSquareView colorSquare = dialogView.findViewById(R.id.colorSquare);
        HueSliderView hueSlider = dialogView.findViewById(R.id.hueSlider);
        EditText editHex = dialogView.findViewById(R.id.editHex);

        // Keep track of the currently selected color
        final int[] selectedColor = {Color.WHITE};
        final boolean[] isEditingFromPicker = {false}; // Prevent text watcher loops

        // --- Setup Initial State ---
        try {
            // If freqcolorout is valid, use it as the starting color
            if (freqcolorout != null && !"0".equals(freqcolorout)) {
                // The dialog starts from the last chosen color. If freqcolorout cannot be parsed,
                // the catch falls back to white.
                selectedColor[0] = Color.parseColor(freqcolorout);
            }
        } catch (Exception e) {
            selectedColor[0] = Color.WHITE; // Default to White if parsing fails
        }

        float[] hsv = new float[3];
        // hsv[0] is the hue, from 0 to 360, which positions the slider.
        Color.colorToHSV(selectedColor[0], hsv);

        // Initialize views with the starting color
        colorSquare.setColor(selectedColor[0]);
        hueSlider.setHue(hsv[0]);
        viewColorPreview.setBackgroundColor(selectedColor[0]);
        // Writes the color as uppercase #RRGGBB without alpha; for example red 255, green 128,
        // blue 0 gives "#FF8000".
        editHex.setText(String.format("#%02X%02X%02X", Color.red(selectedColor[0]), Color.green(selectedColor[0]), Color.blue(selectedColor[0])));


        // --- Setup Listeners ---

        // 1. When the color square is touched
        colorSquare.setOnColorChangedListener(color -> {
            selectedColor[0] = color;
            viewColorPreview.setBackgroundColor(color);

            // Set flag to prevent text watcher loop
            isEditingFromPicker[0] = true;
            editHex.setText(String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color)));
            isEditingFromPicker[0] = false;
        });

        // 2. When the hue slider is changed
        hueSlider.setOnHueChangedListener(hue -> {
            colorSquare.setHue(hue); // Update the square's background
            // A hue change keeps the saturation and value point last touched in the square and
            // reads the color there.
            selectedColor[0] = colorSquare.getSelectedColor(); // Get the actual color at the last touched point
            viewColorPreview.setBackgroundColor(selectedColor[0]);

            // Set flag to prevent text watcher loop
            isEditingFromPicker[0] = true;
            editHex.setText(String.format("#%02X%02X%02X", Color.red(selectedColor[0]), Color.green(selectedColor[0]), Color.blue(selectedColor[0])));
            isEditingFromPicker[0] = false;
        });

        // 3. When the text in the EditText is changed
        editHex.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only update selectedColor if the change came from typing, not from the picker
                if (isEditingFromPicker[0]) {
                    return;
                }

                // Typed input may omit the "#": "ff8000" is tested as "#ff8000".
                String hex = s.toString().trim();
                if (!hex.startsWith("#")) {
                    hex = "#" + hex;
                }
                // Check for a valid 6-digit hex code
                if (hex.matches("^#[0-9A-Fa-f]{6}$")) {
                    try {
                        int newColor = Color.parseColor(hex);
                        selectedColor[0] = newColor;
                        // The same hsv array is reused to carry the hue of the typed color to the
                        // slider.
                        Color.colorToHSV(newColor, hsv);

                        viewColorPreview.setBackgroundColor(newColor);
                        colorSquare.setColor(newColor);
                        hueSlider.setHue(hsv[0]);
                    } catch (Exception e) {
                        // Invalid color string, do nothing
                    }
                }
            }
        });

        // --- Show the Dialog ---
        new AlertDialog.Builder(this)
                .setTitle("Color")
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
                    // The confirmed color is stored as #RRGGBB, so it passes Color.parseColor and
                    // the "0" checks elsewhere.
                    freqcolorout = String.format("#%02X%02X%02X", Color.red(selectedColor[0]), Color.green(selectedColor[0]), Color.blue(selectedColor[0]));
                    // With no frequency chosen yet, 7.83 Hz is used; a chosen frequency is kept.
                    if ("0".equals(frevalout)) frevalout = "7.83"; // Default frequency
                    frenameout = "";

                    // Update your UI components
                    showboard.setVisibility(View.VISIBLE);
                    freqnameshowb.setText(frenameout);
                    freqshowb.setText(frevalout + " Hz");
                    freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
                    freqshowb.setTextColor(Color.parseColor(freqcolorout));

                    Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);

                    // Send to hardware
                    String showcolorsend = SysFunc.adjustBrightness(freqcolorout, brightval);
                    // Unlike the other send paths, this one sends only when the service is bound
                    // and connected.
                    if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
                        if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
                            double readyvalue = Double.parseDouble(frevalout);
                            sendBluetoothData(readyvalue, showcolorsend);
                        } else {
                            String msgfreqrgb = "J" + showcolorsend + frevalout;
                            mBluetoothLeService.write(msgfreqrgb.getBytes());
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.canc), null)
                .show();
    }

    /**
     * Asks for a frequency and accepts 1.00 to 25000.00 Hz rounded to two decimals. It keeps the
     * current color, or white when none is set, then sends and shows the result.
     */
    private void changefreq(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(FrequencyView.this,getResources().getString(R.string.app_name)));
        final EditText input = new EditText(FrequencyView.this);
        input.setHint("1.00 - 25000.00 Hz");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Set focus
        input.requestFocus();

        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String userInput = input.getText().toString().trim();
            // Empty input only shows the range hint.
            if (userInput.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                return;
            }
            // Replace comma with dot
            userInput = userInput.replace(',', '.');
            // Check for invalid format
            if (!userInput.matches("^\\d{1,8}(\\.\\d+)?$")) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                return;
            }

            try {
                // Parse the value and round to 2 decimal places
                BigDecimal freqval = new BigDecimal(userInput).setScale(2, RoundingMode.HALF_UP);

                // Validate range
                if (freqval.compareTo(new BigDecimal("1")) < 0 || freqval.compareTo(new BigDecimal("25000")) > 0) {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                    return;
                }
                // toPlainString keeps both decimals without exponent notation, for example "12.35"
                // or "100.00".
                frevalout = freqval.toPlainString();
                if ("0".equals(freqcolorout)) freqcolorout = "#FFFFFF";
                frenameout = "";
                String showcolorsend = SysFunc.adjustBrightness(freqcolorout, brightval);
                if (ble.startsWith("LAS2") | ble.startsWith("BLE2")) {
                    double readyvalue = Double.parseDouble(frevalout);
                    sendBluetoothData(readyvalue, showcolorsend);
                } else {
                    String msgfreqrgb = "J" + showcolorsend + frevalout;
                    mBluetoothLeService.write(msgfreqrgb.getBytes());
                }
                // Update UI views
                showboard.setVisibility(View.VISIBLE);
                freqnameshowb.setText(frenameout);
                freqshowb.setText(frevalout + " Hz");
                freqnameshowb.setTextColor(Color.parseColor(freqcolorout));
                freqshowb.setTextColor(Color.parseColor(freqcolorout));
                Glide.with(this)
                        .asGif()
                        .load(R.drawable.bgon)
                        .into(gifshowb);  // Animated GIF from `res/drawable`
            } catch (NumberFormatException e) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        // Show dialog
        builder.show();
    }
    /**
     * Builds the frame payload on the executor thread: two action bytes (both zero), the frequency
     * times 100 as a 64-bit little-endian value, then the RGB bytes when the color parses.
     */
    private void sendBluetoothData(double frequency, String showcolor) {
        executor.execute(() -> {
            try {
                // --- Frequency encoding ---
                long freqScaled = Math.round(frequency * 100.0);  // scale by 100 for 2 decimals
                // Build payload: [action(2 bytes)][freqLong(8 bytes)][RGB optional]
                ArrayList<Byte> payload = new ArrayList<>();

                // Action low/high -> set to 0x00 0x00
                byte actionLow = 0x00;
                byte actionHigh = 0x00;
                payload.add(actionLow);
                payload.add(actionHigh);

                // 64-bit frequency (little-endian)
                payload.add((byte) (freqScaled & 0xFF));
                payload.add((byte) ((freqScaled >> 8) & 0xFF));
                payload.add((byte) ((freqScaled >> 16) & 0xFF));
                payload.add((byte) ((freqScaled >> 24) & 0xFF));
                payload.add((byte) ((freqScaled >> 32) & 0xFF));
                payload.add((byte) ((freqScaled >> 40) & 0xFF));
                payload.add((byte) ((freqScaled >> 48) & 0xFF));
                payload.add((byte) ((freqScaled >> 56) & 0xFF));

                // Optional RGB payload (parse showcolor if provided as #RRGGBB)
                int[] rgb = SysFunc.hexStringToRGB(showcolor); // returns [r,g,b] or null
                if (rgb != null) {
                    payload.add((byte) rgb[0]);
                    payload.add((byte) rgb[1]);
                    payload.add((byte) rgb[2]);
                }
                // Convert ArrayList<Byte> -> byte[]
                byte[] payloadArray = new byte[payload.size()];
                for (int i = 0; i < payload.size(); i++) payloadArray[i] = payload.get(i);
                // Config command byte (0x01)
                final byte actionHighFinal = 0x01;
                // The frame is sent with command byte 0x01. Both write callbacks only log the
                // result.
                sendByte(actionHighFinal, payloadArray, new BluetoothLeService.WriteCallback() {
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
     * Frames data as 0xAA, 0x55, the command byte, a two-byte big-endian length, the data and a
     * one-byte XOR checksum, then writes it through the service in chunks. A 13-byte payload gives
     * length bytes 00 0D and an 18-byte frame.
     */
    private void sendByte(byte action_high, byte[] data, BluetoothLeService.WriteCallback callback)
            throws IOException {
        // The length field is high byte first, unlike the little-endian frequency inside the
        // payload.
        byte len_high = (byte) ((data.length >> 8) & 0xFF);
        byte len_low = (byte) (data.length & 0xFF);
        byte action_low = 0x00;
        // The checksum is the XOR of the command byte, action_low, both length bytes and every
        // data byte; action_low is zero, so it does not change the result.
        byte checksum = (byte) (0x00 ^ action_high);
        checksum ^= action_low;
        checksum ^= len_high;
        checksum ^= len_low;
        for (byte b : data) checksum ^= b;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byteStream.write(0xAA);
        byteStream.write(0x55);
        byteStream.write(action_high);
        byteStream.write(len_high);
        byteStream.write(len_low);
        byteStream.write(data);
        byteStream.write(checksum);
        byte[] outData = byteStream.toByteArray();
        // The whole frame is logged as space-separated hex pairs.
        StringBuilder sb = new StringBuilder();
        for (byte b : outData) {
            sb.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex", sb.toString());
        // Use the chunked write method
        mBluetoothLeService.writeChunked(outData, callback);
    }
    /**
     * Binds to the service, creating it if needed; connection to the device happens later in
     * onServiceConnected.
     */
    private void connectBle(){
        Intent intent = new Intent(this, BluetoothLeService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // The flag is set as soon as bindService is called, so onDestroy unbinds.
        isServiceBound = true;
    }
    /**
     * Receives the service once bound. If Bluetooth is ready it registers this activity for
     * callbacks and connects to the stored address; otherwise it shows a toast and closes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();
            if (mBluetoothLeService.isBluetoothReady()) {
                // The callback is registered before connect so that the connection events reach
                // this activity.
                mBluetoothLeService.setBleCallback(FrequencyView.this);
                mBluetoothLeService.connect(bleaddr);
            } else {
                Toast.makeText(FrequencyView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is cleared when the service goes away unexpectedly.
            mBluetoothLeService = null;
        }
    };
    @Override
    public void onConnected() {
        // The loading dialog closes 2000 ms after the connection is reported, not at once.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        }, 2000);
    }
    @Override
    public void onDisconnected() {
        // Losing the device connection shows the failure message and closes this screen.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }
    @Override
    public void onDataAvailable(byte[] data) {

    }
    @Override
    public void onServicesDiscovered() {

    }
    /**
     * Unbinds the service, detaches this activity as its callback and stops the send executor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            // The callback is cleared so the service no longer calls into this activity after it
            // is destroyed.
            mBluetoothLeService.setBleCallback(null);
        }
        // Sends already queued still run; the pool's threads end after them.
        executor.shutdown();
    }
}
