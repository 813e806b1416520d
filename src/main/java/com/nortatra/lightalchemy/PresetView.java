/*
 * Lists the user's custom light programs from the cusprogram table and lets the user play, rename,
 * edit or delete one, or start a scan. onCreate reads the language and two Bluetooth settings,
 * then listviewcre loads the programs into three parallel lists and binds them to the list view. A
 * tap opens settingpreset, which routes either to another activity or to the rename and delete
 * dialogs; those write to the database and call listviewcre again so the list is refreshed. The
 * scan button leads either to device search or to a popup, then scanOption and popupLibrary, which
 * hand the selected library ids to ScanView.
 */
package com.nortatra.lightalchemy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class PresetView extends AppCompatActivity {

    private ListView list_viewcate;

    /**
     * preid, prename and predate are parallel: the same index in each describes one program row,
     * and settingpreset relies on the list position matching that index.
     */
    private final ArrayList<String> preid = new ArrayList<>();

    private final ArrayList<String> prename = new ArrayList<>();

    private final ArrayList<String> predate = new ArrayList<>();

    /**
     * Both are read once in onCreate with "None" as the default; ble decides whether playing a
     * program is possible, and blescn decides the scan icon and what the scan button does.
     */
    private String ble;
    private String blescn;
    /**
     * Besides setting the UI language, lang picks the library name column in popupLibrary, as
     * column lang + 1.
     */
    private int lang;
    /**
     * Rebuilt on each popupLibrary call; libidlist and libnamelist are parallel by row, and
     * selectedList gathers the ids of the checked rows for ScanView.
     */
    private final ArrayList<String> libidlist = new ArrayList<>();
    private final ArrayList<String> libnamelist = new ArrayList<>();
    private final ArrayList<String> selectedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get setting
        SharedPreferences sp = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        lang = sp.getInt("lang",0);
        ble = sp.getString("ble","None");
        blescn = sp.getString("bles","None");

        // Set language
        SysFunc.setLang(this, lang);

        // Load application
        setContentView(R.layout.activity_preset);
        TextView appname1 = findViewById(R.id.appname1);
        TextView appname2 = findViewById(R.id.appname2);
        appname1.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name), SysFunc.colors));
        appname2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2), SysFunc.colors));

        // List view
        ImageButton addnewbtn = findViewById(R.id.addnewbtn);
        list_viewcate = findViewById(R.id.listview);
        // Add new button
        addnewbtn.setOnClickListener(view -> {
            // This activity is finished first, so going back from PresetCreateView does not return
            // to a stale list. Unlike the edit option, no presetid or presetname extras are
            // passed.
            finish();
            Intent intent = new Intent(PresetView.this, PresetCreateView.class);
            startActivity(intent);
        });
        // Return button
        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(view -> {
            // Change view
            finish();
            Intent intent = new Intent(PresetView.this, MainView.class);
            startActivity(intent);
        });
        //ACTION BAR
        FloatingActionButton scanbtn = findViewById(R.id.scanbtn);
        // The icon is set once here, because blescn is only read in onCreate.
        if(blescn.equals("None")) {
            scanbtn.setImageResource(R.drawable.iconscang);
        }else{
            scanbtn.setImageResource(R.drawable.iconscan);
        }
        scanbtn.setOnClickListener(view ->{
            if("None".equals(blescn)) {
                finish();
                Intent intent = new Intent(PresetView.this, BluetoothSearchView.class);
                // devscn 1 is passed here, while the play option with no light chosen passes
                // devscn 0.
                intent.putExtra("devscn", 1);
                startActivity(intent);
            }else{
                showScanNotification();
            }
        });

        // Create list
        listviewcre();

        // Back button handle
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled */) {
            @Override
            public void handleOnBackPressed() {
                // Switch view
                finish();
                Intent intent = new Intent(PresetView.this, MainView.class);
                startActivity(intent);
            }
        };
        // Registered against this activity's lifecycle, so back opens MainView instead of
        // returning to the previous screen.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Clears and reloads the three lists on every call, so each refresh after a rename or delete
     * reflects the database exactly, with no duplicates.
     */
    private void listviewcre () {
        preid.clear();
        prename.clear();
        predate.clear();
        // Try catch execute for get library
        try (DBCustom dbCustom = new DBCustom(this);
             SQLiteDatabase db = dbCustom.getWritableDatabase()) {
            // Get From database
            Cursor cursor = db.rawQuery("SELECT * FROM cusprogram", null);
            // moveToFirst returns false on an empty table, which skips the loop and leaves the
            // lists empty.
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position from SELECT *, taken as id, name and date in
                    // that order.
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    String date = cursor.getString(2);
                    preid.add(id);
                    prename.add(name);
                    predate.add(date);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // After an error the lists keep whatever rows were read; if none were read, the
            // placeholder branch below is taken.
            Log.e("ListViewCreation", "Error fetching library data", e);
        }
        if (!preid.isEmpty()) {
            SysFunc.CustomAdapterPreset adapter = new SysFunc.CustomAdapterPreset(PresetView.this, prename, predate);
            list_viewcate.setAdapter(adapter);
            list_viewcate.invalidate();
            // Spot click
            list_viewcate.setOnItemClickListener((adapterView, view, position, id) -> { // Set preprogram
                // position indexes straight into the parallel lists, so the first row tapped
                // passes prename.get(0) and index 0.
                settingpreset(prename.get(position),position);
            });
        }else{
            // When there are no programs, a single placeholder row with id "0" is shown. The click
            // listener of an earlier list, as before the last delete, is removed.
            list_viewcate.setOnItemClickListener(null);
            preid.add("0");
            prename.add("No Program Available!");
            predate.add("-");
            SysFunc.CustomAdapterPreset adapter = new SysFunc.CustomAdapterPreset(PresetView.this, prename, predate);
            list_viewcate.setAdapter(adapter);
            list_viewcate.invalidate();
        }
    }

    //Main function---------------------------------------------------------------------
    private void settingpreset (String prenam, int index) {
        // The order of this array fixes the meaning of which below: 0 play, 1 rename, 2 edit, 3
        // delete.
        CharSequence[] options = {getResources().getString(R.string.uploadbtn), getResources().getString(R.string.changename), getResources().getString(R.string.editpreset), getResources().getString(R.string.delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, prenam));
        final ListAdapter listAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, options);
        builder.setAdapter(listAdapter, (dialog, which) -> {
            // Close pop up window
            dialog.dismiss();
            // Set option function
            if(which == 0){
                // "None", the stored default when no light is chosen, leads to the device search
                // with devscn 0, as in MainView. Any other value opens PresetPlayView for this
                // program.
                if ("None".equals(ble)) {
                    finish();
                    Intent intent = new Intent(PresetView.this, BluetoothSearchView.class);
                    intent.putExtra("devscn", 0);
                    startActivity(intent);
                } else {
                    // This activity is not finished here, so back from PresetPlayView returns to
                    // this list.
                    Intent intent = new Intent(PresetView.this, PresetPlayView.class);
                    intent.putExtra("presetid", preid.get(index));
                    intent.putExtra("presetname", prename.get(index));
                    startActivity(intent);
                }
            } else if (which == 1) {
                changePresetName(preid.get(index),prename.get(index));
            } else if (which == 2) {
                finish();
                // Unlike the add button, the program's id and name are passed so PresetCreateView
                // gets the existing program.
                Intent intent = new Intent(PresetView.this, PresetCreateView.class);
                intent.putExtra("presetid", preid.get(index));
                intent.putExtra("presetname", prename.get(index));
                startActivity(intent);
            } else if (which == 3) {
                confirmdel(preid.get(index),prename.get(index));
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * id is the program to delete; title is only shown in the dialog heading.
     */
    private void confirmdel(String id,String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, title));
        builder.setMessage(getResources().getString(R.string.deletepreset));
        builder.setPositiveButton(getResources().getString(R.string.delete), (dialog, i) -> {
            // Deletion only runs from the positive button; cancel just closes the dialog.
            deletefun(id);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, i) ->
                dialog.cancel());
        builder.show();
    }

    private void deletefun(String ids) {
        try (DBCustom dbCustom = new DBCustom(this);
             SQLiteDatabase db = dbCustom.getWritableDatabase()) { // Delete program by id
            // The program row and its rows in cuselement are both removed by the same id. With a
            // plain id as the LIKE pattern, only equal values match.
            db.delete("cusprogram", "cus_id LIKE ?", new String[]{ids});
            db.delete("cuselement", "cus_id LIKE ?", new String[]{ids});
        } catch (Exception e) {
            // Deletion errors are ignored; the list is refreshed either way
        }
        // If the last program was removed, this refresh shows the placeholder row and drops the
        // click listener.
        listviewcre();
    }

    private void changePresetName (String id, String name) {
        // Input box , Input name label change
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.changename)));
        final EditText edittext = new EditText(PresetView.this);
        edittext.setText(name);
        edittext.requestFocus();
        builder.setView(edittext);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            // Input is trimmed, so a name of only spaces becomes empty and is replaced by the
            // createpre string.
            String newName = edittext.getText().toString().trim();
            if(newName.isEmpty()) {
                newName = getResources().getString(R.string.createpre);
            }
            updateprename(newName, id);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {
            dialog.dismiss();
        });
        // Show
        builder.show();
    }

    /**
     * Matches the row with = on cus_id and sets only cus_name; the date and elements are left as
     * they were.
     */
    private void updateprename (String name, String id) {
        DBCustom dbCustom = new DBCustom(this);
        SQLiteDatabase db = dbCustom.getWritableDatabase();
        // New value for one column
        ContentValues values = new ContentValues();
        values.put("cus_name", name);
        // Where
        String whereClause = "cus_id = ?";
        String[] whereArgs = {id};
        // Execute
        db.update("cusprogram", values, whereClause, whereArgs);
        // Close database
        db.close();
        // Reloads the list so the new name appears at once.
        listviewcre();
    }

    //Alert notice---------------------------------------------------------------------
    private void showScanNotification () {
        try {
            // Inflate the custom layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated fresh on each call, so each popup gets its own buttons and listeners.
            @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.item_scannotice, findViewById(R.id.popup_scannotice));
            // Create a popup window
            int width = LinearLayout.LayoutParams.WRAP_CONTENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            boolean focusable = true; // Lets taps outside the popup also dismiss it
            // WRAP_CONTENT in both directions sizes the popup to the inflated layout.
            PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
            // Show the popup window at the center of the parent view
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            // Define actions for the buttons
            Button uploadButton = popupView.findViewById(R.id.btn_upload_popup);
            // Set click listener for the "Upload" button
            uploadButton.setOnClickListener(v -> {
                // Upload function
                scanOption();
                // scanOption builds its dialog first, then this popup is dismissed.
                popupWindow.dismiss();
            });
            // Set click listener for the "Close" button
            Button closeButton = popupView.findViewById(R.id.btn_close_popup);
            closeButton.setOnClickListener(v -> popupWindow.dismiss());
        } catch (InflateException e) {
            // Any failure is only logged, so the scan button then does nothing visible.
            Log.e("PopupError", "Failed to inflate layout for popup", e);
        } catch (Exception e) {
            Log.e("PopupError", "Failed to show popup", e);
        }
    }

    private void scanOption () {
        // Option 0 opens ScanView with func 0; option 1 goes to popupLibrary, which opens ScanView
        // with func 1 and a list of library ids.
        CharSequence[] options = {getResources().getString(R.string.smartscn), getResources().getString(R.string.freqlibrary)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.scnoption)));
        final ListAdapter listAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, options);
        builder.setAdapter(listAdapter, (dialog, which) -> {
            // Close pop up window
            dialog.dismiss();
            // Set option function
            if (which == 0) {
                Intent intent = new Intent(PresetView.this, ScanView.class);
                intent.putExtra("func", 0);
                startActivity(intent);
            } else if (which == 1) {
                popupLibrary();
            }
        });
        builder.create();
        builder.show();
    }

    private void popupLibrary() {
        libidlist.clear();
        libnamelist.clear();
        // Clearing selectedList here keeps picks from an earlier dialog out of this scan.
        selectedList.clear();
        // Try catch execute for get data from database
        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase()) { // Get Library from database
            Cursor cursor = db.rawQuery("SELECT * FROM library", null);
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    // The name column depends on lang, so with lang 0 column 1 is read and with
                    // lang 1 column 2 is read; column 0 is the id.
                    String name = cursor.getString(lang + 1);
                    libidlist.add(id);
                    libnamelist.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.scnoption)));
        ListView listView = new ListView(this);
        // The adapter's row positions match the indexes of libnamelist and libidlist, which lets a
        // checked position be mapped back to an id.
        SysFunc.PopupDialogCustomAdapterCheck listAdapter = new SysFunc.PopupDialogCustomAdapterCheck(this, libnamelist.toArray(new CharSequence[0]));
        listView.setAdapter(listAdapter);
        builder.setView(listView);
        builder.setPositiveButton(getResources().getString(R.string.scan), (dialog, i) -> {
            // The array is keyed by row position, so checking rows 0 and 2 gives keys 0 and 2, and
            // libidlist.get(0) and libidlist.get(2) are added.
            SparseBooleanArray selectedItems = listAdapter.getCheckedItems();
            // Close pop up window
            dialog.dismiss();
            // With an empty array nothing is started, and the dialog just closes.
            if (selectedItems.size() != 0) {
                for (int j = 0; j < selectedItems.size(); j++) {
                    int key = selectedItems.keyAt(j);
                    // Entries can hold false, so only those still marked true are added.
                    if (selectedItems.valueAt(j)) {
                        selectedList.add(libidlist.get(key));
                    }
                }
                // Switch view
                Intent intent = new Intent(PresetView.this, ScanView.class);
                intent.putExtra("func", 1);
                // The whole selectedList is sent as the listscan extra, together with func 1 for
                // ScanView.
                intent.putStringArrayListExtra("listscan", selectedList);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, i) ->
                dialog.dismiss());
        builder.create();
        builder.show();
    }
}
