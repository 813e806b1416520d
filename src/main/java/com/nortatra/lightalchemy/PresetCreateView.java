/*
 * Builds an ordered preset of frequency elements, either from scratch or by reloading the rows of
 * an existing preset whose id and name arrive as Intent extras. Each element lives at the same
 * index in five parallel lists: id, name, frequency, colour and duration. Library picks, typed-in
 * frequencies, drag-and-drop reordering and per-item dialogs all change those lists and then call
 * listviewcre to rebuild the list view. Saving writes a new cusprogram row and one cuselement row
 * per element, then finishes and opens PresetView; an edited preset first has its old rows
 * deleted.
 */
package com.nortatra.lightalchemy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PresetCreateView extends AppCompatActivity {
    /**
     * freqid through freqtime are the working preset; every add, remove, swap or set must touch
     * all five at the same index, or a row's name, colour and duration drift apart.
     */
    private final ArrayList<String> freqid = new ArrayList<>();
    private final ArrayList<String> freqname = new ArrayList<>();
    private final ArrayList<String> freq = new ArrayList<>();
    private final ArrayList<String> freqcolor = new ArrayList<>();
    private final ArrayList<Integer> freqtime = new ArrayList<>();
    /**
     * Filled by popupLibrary, index-aligned, so the row picked in the library dialog maps back to
     * its library id.
     */
    private final ArrayList<String> libidlist = new ArrayList<>();
    private final ArrayList<String> libnamelist = new ArrayList<>();
    /**
     * Scratch lists for the frequency picker of one library; listfreq clears them on each call,
     * and the confirm handler copies checked rows from them into the working lists.
     */
    private final ArrayList<String> freqidlist = new ArrayList<>();
    private final ArrayList<String> freqlist = new ArrayList<>();
    private final ArrayList<String> freqlistcolor = new ArrayList<>();
    private final ArrayList<String> freqnamelist = new ArrayList<>();
    private final ArrayList<String> freqnamelistshow = new ArrayList<>();
    /**
     * Language index read from preferences; it picks the library name column and the language of
     * name and description lookups.
     */
    private int lang;
    private String presetid;
    private String presetnames;
    private ListView list_viewcate;
    /**
     * Holds -1 when no drag is in progress.
     */
    private int draggedItemPosition = -1; // Biến để lưu vị trí item đang kéo

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag keeps the display on for as long as this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", 0);
        lang = sharedPreferences.getInt("lang", 0);
        // The language is applied before setContentView, so the layout is inflated after the
        // switch.
        SysFunc.setLang(this, lang);

        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        presetnames = intent.getStringExtra("presetname");

        setContentView(R.layout.activity_presetcreate);

        TextView appName1 = findViewById(R.id.appname1);
        TextView appName2 = findViewById(R.id.appname2);

        appName1.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name), SysFunc.colors));
        appName2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2), SysFunc.colors));

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        // Leaves without saving; the element lists are discarded.
        returnbtn.setOnClickListener(v -> {
            finish();
            startActivity(new Intent(PresetCreateView.this, PresetView.class));
        });

        FloatingActionButton savebtn = findViewById(R.id.savebtn);
        savebtn.setOnClickListener(v -> {
            // An empty preset is never saved; only a snackbar is shown.
            if (!freq.isEmpty()) {
                // A non-null presetid means editing: the old rows are deleted and the preset is
                // re-inserted under its existing name. A new preset goes through the name dialog
                // first.
                if (presetid != null) {
                    deletefun(presetid);
                    listsavetodb(presetnames);
                } else {
                    insertPresetName();
                }
            } else {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.presetempty));
            }
        });

        list_viewcate = findViewById(R.id.listview);

        ImageButton addnewbtn = findViewById(R.id.addnewbtn);
        addnewbtn.setOnClickListener(v -> popupLibrary());

        ImageButton addfreqbtn = findViewById(R.id.addfreq);
        addfreqbtn.setOnClickListener(v -> addspecialfreq());

        // For a new preset the lists stay empty and no adapter is set until the first element is
        // added.
        if (presetid != null) {
            TextView presetnameshow = findViewById(R.id.presetnameshow);
            presetnameshow.setText(presetnames);

            getpresetinfo();
            listviewcre();
        }

        // Xử lý sự kiện quay lại
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back runs the same save logic as the save button, so leaving by back keeps the
                // edits unless the list is empty.
                if (!freq.isEmpty()) {
                    if (presetid != null) {
                        deletefun(presetid);
                        listsavetodb(presetnames);
                    } else {
                        insertPresetName();
                    }
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.presetempty));
                }
            }
        });
    }

    /**
     * Appends one element per cuselement row of presetid to the five working lists, in the order
     * the query returns them.
     */
    private void getpresetinfo() {
        // Columns are read by position: 2 name, 3 frequency, 4 frequency id, 5 colour, 6 seconds.
        // Any change to the cuselement column order breaks this mapping.
        try (DBCustom dbHelper = new DBCustom(this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM cuselement WHERE cus_id = ?", new String[]{presetid});

            if (cursor.moveToFirst()) {
                do {
                    String freqid_a = cursor.getString(4);
                    String freqname_a = cursor.getString(2);
                    String freq_a = cursor.getString(3);
                    String freqcolor_a = cursor.getString(5);

                    freqid.add(freqid_a);

                    // An id of "0" marks a frequency typed in by hand, which keeps its stored
                    // name. Other ids take their name from SysFunc.getfreqname in the current
                    // language, or an empty one when the item has none in it.
                    if (!freqid_a.equals("0")) {
                        String fname = SysFunc.getfreqname(this, lang, freqid_a);
                        freqname.add(fname != null ? fname : "");
                    } else {
                        freqname.add(freqname_a);
                    }

                    freq.add(freq_a);
                    freqcolor.add(freqcolor_a);
                    // The duration is stored as text and parsed here. A non-numeric value throws
                    // to the catch, which logs it and keeps the rows already read.
                    freqtime.add(Integer.parseInt(cursor.getString(6)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
    }

    /**
     * Rebuilds the adapter over the current lists and re-registers the click, long-click and drag
     * listeners. Every change to the lists calls it so the view shows the new state.
     */
    private void listviewcre() {
        SysFunc.CustomAdapterIconColorPreset arrayAdapter = new SysFunc.CustomAdapterIconColorPreset(this, freqname, freq, freqcolor, freqtime);
        list_viewcate.setAdapter(arrayAdapter);
        list_viewcate.invalidate();

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped row's name becomes the dialog title, and its position is the index used
            // by every action in itemoption.
            itemoption(freqname.get(position), position);
        });

        // Bắt đầu kéo thả khi nhấn giữ
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // Only the start position is recorded here; the drop listener below decides the
            // target.
            draggedItemPosition = position;
            ClipData clipData = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDragAndDrop(clipData, shadowBuilder, view, 0);
            return true;
        });

        list_viewcate.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                float y = event.getY();
                int position = getPositionFromYCoordinate(y); // Xác định vị trí mới

                // This is a swap, not a move. Dragging row 0 onto row 3 exchanges those two rows
                // and leaves rows 1 and 2 in place. A drop outside any row gives -1 and is
                // ignored, and draggedItemPosition then keeps its value.
                if (position >= 0 && position < freqid.size() && draggedItemPosition != -1) {
                    // Di chuyển dữ liệu
                    Collections.swap(freqid, draggedItemPosition, position);
                    Collections.swap(freq, draggedItemPosition, position);
                    Collections.swap(freqname, draggedItemPosition, position);
                    Collections.swap(freqcolor, draggedItemPosition, position);
                    Collections.swap(freqtime, draggedItemPosition, position);

                    arrayAdapter.notifyDataSetChanged(); // Cập nhật lại List
                    draggedItemPosition = -1; // Reset vị trí đang kéo
                }
            }
            return true;
        });
    }

    /**
     * Maps a y coordinate in the list to an adapter position by scanning only the child views on
     * screen and offsetting by the first visible position. If the first visible row is 5 and y
     * falls inside the third child, the result is 7.
     */
    private int getPositionFromYCoordinate(float y) {
        int firstVisiblePosition = list_viewcate.getFirstVisiblePosition();
        for (int i = 0; i < list_viewcate.getChildCount(); i++) {
            View child = list_viewcate.getChildAt(i);
            // The bounds are strict, so a y exactly on a row edge, or below the last row, matches
            // nothing and gives -1.
            if (y > child.getTop() && y < child.getBottom()) {
                return firstVisiblePosition + i;
            }
        }
        return -1;
    }

    /**
     * Reloads every library row each time, then shows the names in a dialog; choosing one opens
     * that library's frequency picker.
     */
    private void popupLibrary() {
        libidlist.clear();
        libnamelist.clear();

        try (DBLibrary dbHelper = new DBLibrary(this)) {
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                Cursor cursor = db.rawQuery("SELECT * FROM library", null);

                if (cursor.moveToFirst()) {
                    do {

                        String getlibid = cursor.getString(0);
                        // The name columns follow the id column, one per language, so lang 0 reads
                        // column 1 and lang 1 reads column 2.
                        String getlibname = cursor.getString(lang + 1);

                        libidlist.add(getlibid);
                        libnamelist.add(getlibname);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }

        CharSequence[] chars = libnamelist.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.freqlibrary)));
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, chars);
        builder.setAdapter(adapter, (dialog, position) -> {
            dialog.dismiss();
            // Both lists were filled in the same loop, so position indexes the matching name and
            // id.
            listfreq(libnamelist.get(position), libidlist.get(position));
        });
        builder.create();
        builder.show();
    }

    /**
     * Loads the items of one library into the scratch lists and shows them as a checkable list. On
     * confirm, the checked items are appended to the end of the preset.
     */
    public void listfreq(String libname, String libfreqsid) {
        freqidlist.clear();
        freqlist.clear();
        freqlistcolor.clear();
        freqnamelist.clear();
        freqnamelistshow.clear();

        try (DBLibrary dbHelper = new DBLibrary(this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM item WHERE lib_id = ?", new String[]{libfreqsid});

            if (cursor.moveToFirst()) {
                do {

                    // Item columns are read by position: 0 id, 2 colour, 3 frequency.
                    String frequencyId = cursor.getString(0);
                    String frequency = cursor.getString(3);
                    String frequencyColor = cursor.getString(2);

                    // Generate dynamic color if frequencyColor is black
                    if ("#000000".equals(frequencyColor)) {
                        frequencyColor = SysFunc.frequencyToDynamicRGB(frequency);
                    }

                    freqidlist.add(frequencyId);
                    freqlist.add(frequency);
                    freqlistcolor.add(frequencyColor);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }


        // Names are looked up for each loaded id in the current language. The shown label appends
        // the frequency, for example "Name (528Hz)". An item with no name in this language gets
        // an empty one, so every checked row still maps to its own id.
        for (int i = 0; i < freqidlist.size(); i++){
            String freqid = freqidlist.get(i);
            String freqnames = SysFunc.getfreqname(this, lang, freqid);
            if (freqnames == null) {
                freqnames = "";
            }
            freqnamelist.add(freqnames);
            freqnamelistshow.add(freqnames + " (" + freqlist.get(i) + "Hz)");
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, libname));

        ListView listView = new ListView(this);
        SysFunc.PopupDialogCustomAdapterColor adapter = new SysFunc.PopupDialogCustomAdapterColor(this, freqlistcolor, freqnamelistshow.toArray(new CharSequence[0]));

        listView.setAdapter(adapter);
        builder.setView(listView);

        builder.setPositiveButton(getResources().getString(R.string.addselected), (dialog, position) -> {
            SparseBooleanArray checkItems = adapter.getCheckedItems();

            // Keys come back in ascending position order, so checked items are appended in list
            // order. Entries stored as false are skipped.
            for (int i = 0; i < checkItems.size(); i++) {
                int itemPosition = checkItems.keyAt(i);

                if (checkItems.valueAt(i)) {
                    freqid.add(freqidlist.get(itemPosition));
                    freq.add(freqlist.get(itemPosition));
                    freqcolor.add(freqlistcolor.get(itemPosition));
                    freqname.add(freqnamelist.get(itemPosition));
                    // Elements added from a library start with duration 8.
                    freqtime.add(8);
                }
            }
            // The working lists grew, so the view is rebuilt to show the new rows.
            listviewcre();
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    /**
     * Asks for a name for a new preset and saves it on confirm. Cancel saves nothing and stays on
     * this screen.
     */
    private void insertPresetName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.insertprename)));

        final EditText editText = new EditText(this);
        editText.setHint(getResources().getString(R.string.createpre));
        editText.requestFocus();
        builder.setView(editText);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dm, which) -> {
            dm.dismiss();

            String text = editText.getText().toString().trim();

            // A blank or whitespace-only name falls back to the same default text shown as the
            // hint.
            if (text.isEmpty()) {
                text = getResources().getString(R.string.createpre);
            }

            listsavetodb(text);
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dm, which) -> dm.dismiss());
        builder.show();
    }

    /**
     * Inserts the preset header and then one element row per working-list index. It finishes the
     * screen and opens PresetView afterwards, so it is the last step of every save.
     */
    private void listsavetodb(String names) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
        Date date = new Date();
        // The creation time is stored as formatted text in cus_temp1, for example "March 05, 2024
        // 14:30", with month names in the device locale.
        String strdate = dateFormat.format(date);

        DBCustom dbHelper = new DBCustom(PresetCreateView.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues message = new ContentValues();
        message.put("cus_name", names);
        message.put("cus_temp1", strdate);
        db.insert("cusprogram", null, message);

        // The loop runs to the end of the cursor, so cus_main_id ends as column 0 of the last row
        // the query returns. That value links every element row inserted below. If the query
        // fails, it stays 0.
        int cus_main_id = 0;
        try {
            String query1 = "SELECT * FROM cusprogram";
            Cursor cursor1 = db.rawQuery(query1, null);
            cursor1.moveToFirst();
            if (cursor1.moveToFirst()) {
                do {
                    cus_main_id = cursor1.getInt(0);
                } while (cursor1.moveToNext());
            }
            cursor1.close();
        } catch (Exception ignored) {
        }

        // Element rows go in list order, so the saved order is the on-screen order after any
        // drags. The id is saved to ele_temp1, the colour to ele_temp2 and the duration to
        // ele_temp3, matching the columns getpresetinfo reads back.
        for (int i = 0; i < freqid.size(); i++) {
            ContentValues messagef = new ContentValues();
            messagef.put("cus_id", cus_main_id);
            messagef.put("ele_name", freqname.get(i));
            messagef.put("ele_freq", freq.get(i));
            messagef.put("ele_temp1", freqid.get(i));
            messagef.put("ele_temp2", freqcolor.get(i));
            messagef.put("ele_temp3", freqtime.get(i));
            db.insert("cuselement", null, messagef);
        }
        db.close();
        finish();
        startActivity(new Intent(PresetCreateView.this, PresetView.class));
    }

    /**
     * Adds one hand-typed frequency to the end of the preset after validating and rounding it.
     */
    private void addspecialfreq() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));

        final EditText editText = new EditText(this);
        editText.setHint("1.00 - 25000.00 Hz");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.requestFocus();
        builder.setView(editText);

        builder.setPositiveButton(getResources().getString(R.string.conf), (dm, which) -> {
            String text = editText.getText().toString().trim();

            if (text.isEmpty()) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                return;
            }

            // A comma is turned into a dot so a decimal comma is accepted: "432,5" becomes
            // "432.5".
            text = text.replace(',', '.');

            // At most eight integer digits with an optional fraction; signs, exponents and a bare
            // "." are refused here.
            if (!text.matches("^\\d{1,8}(\\.\\d+)?$")) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                return;
            }

            try {
                BigDecimal bigDecimalValue = new BigDecimal(text);

                // Làm tròn đến 2 chữ số thập phân
                bigDecimalValue = bigDecimalValue.setScale(2, RoundingMode.HALF_UP);

                // Check range
                BigDecimal min = new BigDecimal("1");
                BigDecimal max = new BigDecimal("25000");

                // Rounding to 2 places with HALF_UP happens before the range check. So "0.995"
                // becomes 1.00 and is accepted, "25000.004" becomes 25000.00 and is accepted, and
                // "25000.005" becomes 25000.01 and is refused. "432.125" is stored as "432.13".
                if (bigDecimalValue.compareTo(min) >= 0 && bigDecimalValue.compareTo(max) <= 0) {
                    String formattedValue = bigDecimalValue.toPlainString();

                    // Id "0" marks a typed frequency. It gets the generic name, a colour derived
                    // from its value and the default duration of 8.
                    freqid.add("0");
                    freq.add(formattedValue);
                    freqname.add(getResources().getString(R.string.freq));

                    String frequencyColor = SysFunc.frequencyToDynamicRGB(formattedValue);
                    freqcolor.add(frequencyColor);

                    freqtime.add(8);
                    listviewcre();
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.inputinrange));
                }
            } catch (NumberFormatException e) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dm, which) -> dm.dismiss());
        builder.show();
    }


    /**
     * Shows the four actions for one element. The order of the chars array fixes which index below
     * runs which action.
     */
    private void itemoption(String names, int position) {
        CharSequence[] chars = new CharSequence[]{getResources().getString(R.string.settime), getResources().getString(R.string.changecolor), getResources().getString(R.string.des), getResources().getString(R.string.removeop)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, names));
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, chars);

        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();

            // All actions use the position captured at tap time. listviewcre runs after each
            // change, so later taps get fresh positions.
            if (which == 0) {
                settimeitem(position, names);
            } else if (which == 1) {
                showColorPickerDialog(position, names);
            } else if (which == 2) {
                freqdescription(freqid.get(position), names);
            } else if (which == 3) {
                // Removing from all five lists at the same index keeps the remaining rows aligned.
                freqid.remove(position);
                freq.remove(position);
                freqname.remove(position);
                freqcolor.remove(position);
                freqtime.remove(position);
                listviewcre();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Lets the user pick the element's colour by square, hue slider or typed hex; only confirm
     * writes it back to freqcolor.
     */
    private void showColorPickerDialog(int position, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_color_picker, null);

        // Khởi tạo các View từ layout
        View viewPreview = dialogView.findViewById(R.id.viewColorPreview);
        ColorSquareView colorSquare = dialogView.findViewById(R.id.colorSquare);
        HueSliderView hueSlider = dialogView.findViewById(R.id.hueSlider);
        EditText editHex = dialogView.findViewById(R.id.editHex);

        // Biến cờ để ngăn chặn vòng lặp vô hạn giữa Picker và Text Input
        final boolean[] isUpdating = {false};

        // Khởi tạo màu ban đầu dựa trên freqcolor
        final int[] selectedColor = {Color.WHITE};
        // selectedColor and isUpdating are one-element arrays so the listeners below can change
        // them. The start colour is white unless the stored value parses, and a stored "0" is
        // treated as no colour.
        try {
            String currentHex = freqcolor.get(position);
            if (currentHex != null && !"0".equals(currentHex)) {
                selectedColor[0] = Color.parseColor(currentHex);
            }
        } catch (Exception ignored) {}

        // Chuyển màu sang HSV để nạp vào bộ chọn màu
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor[0], hsv);

        // Nạp màu ban đầu lên giao diện
        colorSquare.setColor(selectedColor[0]);
        hueSlider.setHue(hsv[0]);
        viewPreview.setBackgroundColor(selectedColor[0]);
        // The hex field always shows #RRGGBB in upper case, with alpha dropped.
        editHex.setText(String.format("#%02X%02X%02X", Color.red(selectedColor[0]), Color.green(selectedColor[0]), Color.blue(selectedColor[0])));

        // 1. Lắng nghe khi người dùng chạm vào Hình vuông màu (Saturation & Value)
        colorSquare.setOnColorChangedListener(newColor -> {
            selectedColor[0] = newColor;
            viewPreview.setBackgroundColor(newColor);

            // Cập nhật Text Mã Hex
            isUpdating[0] = true;
            // isUpdating is set around the programmatic setText so afterTextChanged skips parsing
            // the text just written.
            editHex.setText(String.format("#%02X%02X%02X", Color.red(newColor), Color.green(newColor), Color.blue(newColor)));
            isUpdating[0] = false;
        });

        // 2. Lắng nghe khi người dùng vuốt trên Thanh màu (Hue)
        hueSlider.setOnHueChangedListener(newHue -> {
            // Truyền Hue mới cho Vuông màu và cập nhật lại SV
            colorSquare.setHue(newHue);

            // Lấy màu sau khi update Hue
            selectedColor[0] = colorSquare.getSelectedColor();
            viewPreview.setBackgroundColor(selectedColor[0]);

            // Cập nhật Text Mã Hex
            isUpdating[0] = true;
            editHex.setText(String.format("#%02X%02X%02X", Color.red(selectedColor[0]), Color.green(selectedColor[0]), Color.blue(selectedColor[0])));
            isUpdating[0] = false;
        });

        // 3. Lắng nghe khi người dùng tự gõ text Hex (VD: #FF0000)
        editHex.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Only typing by the user reaches the parsing below; text set by the square or the
                // slider returns here.
                if (isUpdating[0]) return; // Bỏ qua nếu đang cập nhật tự động

                String hex = s.toString().trim();
                // A missing "#" is added, so typing "ff8800" works the same as "#ff8800".
                if (!hex.startsWith("#")) {
                    hex = "#" + hex;
                }

                // Chỉ phiên dịch nếu chuỗi đúng định dạng #RRGGBB
                if (hex.matches("^#[0-9A-Fa-f]{6}$")) {
                    // Incomplete input such as "#ff8" fails the six-digit check and changes
                    // nothing, so the last valid colour stays selected.
                    try {
                        int newColor = Color.parseColor(hex);
                        selectedColor[0] = newColor;

                        float[] newHsv = new float[3];
                        Color.colorToHSV(newColor, newHsv);

                        // Update lại toàn bộ UI
                        viewPreview.setBackgroundColor(newColor);
                        colorSquare.setColor(newColor);
                        hueSlider.setHue(newHsv[0]);
                    } catch (Exception ignored) {}
                }
            }
        });

        // 4. Xử lý khi bấm nút Xác nhận
        builder.setTitle(title)
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
                    // Ghi lại mã hex cuối cùng và lưu vào list
                    String finalHex = String.format("#%02X%02X%02X", Color.red(selectedColor[0]), Color.green(selectedColor[0]), Color.blue(selectedColor[0]));
                    // The stored value is rebuilt from selectedColor, not read from the text
                    // field, so an unfinished hex in the field is not saved.
                    freqcolor.set(position, finalHex);
                    listviewcre();
                })
                .setNegativeButton(getResources().getString(R.string.canc), null)
                .show();
    }

    /**
     * Replaces one element's duration with a whole number typed by the user.
     */
    private void settimeitem(int position, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, title));

        final EditText editText = new EditText(this);
        // The field starts with the current duration so the user can edit it.
        editText.setText(String.valueOf(freqtime.get(position)));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.requestFocus();
        builder.setView(editText);

        builder.setMessage(getResources().getString(R.string.settime));
        builder.setPositiveButton(getResources().getString(R.string.conf), (dm, which) -> {
            String text = editText.getText().toString().trim();

            // The value replaces the duration of this element only. Empty input, and more digits
            // than an int holds, are refused.
            int time;
            try {
                time = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.invalidinput));
                return;
            }

            freqtime.set(position, time);
            listviewcre();
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dm, which) -> dm.dismiss());
        builder.show();
    }

    /**
     * Removes the preset header and all its element rows by id. Failures are ignored, and
     * listsavetodb still runs after it.
     */
    private void deletefun(String id) {
        try (DBCustom dbHelper = new DBCustom(PresetCreateView.this); SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            db.delete("cusprogram", "cus_id LIKE ?", new String[]{id});
            db.delete("cuselement", "cus_id LIKE ?", new String[]{id});
        } catch (Exception ignored) {
        }
        // The view is rebuilt from the in-memory lists, which this method does not touch, so no
        // elements are lost before the re-save.
        listviewcre();
    }

    private void freqdescription(String sid, String names) {
        String fdes;
        // Typed frequencies (id "0") share one generic description; others are looked up by id in
        // the current language.
        if (sid.equals("0")) {
            fdes = getResources().getString(R.string.customfreq);
        } else {
            fdes = SysFunc.getFreqDescription(this, lang, sid);
        }

        try {
            LayoutInflater inflater = (LayoutInflater) PresetCreateView.this.getSystemService(LAYOUT_INFLATER_SERVICE);

            // The popup is focusable and centred on screen; its close button is the dismiss path
            // wired below.
            View popupView = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));

            // Tạo PopupWindow
            final PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            );

            // Hiển thị PopupWindow tại trung tâm của màn hình
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            TextView heading = popupView.findViewById(R.id.heading);
            TextView des = popupView.findViewById(R.id.descriptiontxt);

            heading.setText(names);
            des.setText(fdes);

            // Thiết lập sự kiện cho nút đóng PopupWindow
            Button btnClose = popupView.findViewById(R.id.btn_close_popup);
            btnClose.setOnClickListener(v -> popupWindow.dismiss());
        } catch (Exception e) {
            // A failure to inflate or show the popup is only logged, and the editor stays usable.
            Log.e("PopupError", "Failed to show description popup", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes this screen and opens PresetView. The key is consumed, so the back
        // callback does not also save and open PresetView a second time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            startActivity(new Intent(PresetCreateView.this, PresetView.class));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
