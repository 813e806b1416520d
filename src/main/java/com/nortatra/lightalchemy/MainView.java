/*
 * Home screen. It reads the saved device name and language index from the "setting" preferences.
 * It shows the mode grid only for devices whose name starts with LAS2 or BLE2, and fills the list
 * from the basicname table using the column for the current language. When the stored device is
 * "None", taps on the frequency button, grid tiles and list rows open BluetoothSearchView with
 * devscn 0 instead of their own screen. Most navigation paths call finish() first, so this screen
 * does not remain underneath the next one.
 */
package com.nortatra.lightalchemy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class MainView extends AppCompatActivity {

    /**
     * Trimmed device name, or "None" when nothing is stored; every click handler compares it with
     * "None" to decide whether a device must be picked first.
     */
    private String ble;
    private SharedPreferences prefs;
    /**
     * Language index, also used as a column offset into basicname: lang 0 reads column 1, lang 6
     * reads column 7.
     */
    private int lang;
    /**
     * Saved grid index to highlight, where -1 means no tile; it is read only once, here, and
     * refreshGridSelection reads preferences directly.
     */
    private int selectedModeId;
    /**
     * basicid and basicname are parallel lists filled row by row, so one list position addresses
     * the same database row in both.
     */
    private final ArrayList<String> basicid = new ArrayList<>();
    private final ArrayList<String> basicname = new ArrayList<>();
    /**
     * modeitem and modeicon are parallel: label and drawable name share an index, and that index
     * is the mode number sent to UploadModeSelect.
     */
    private final ArrayList<String> modeitem = new ArrayList<>();
    private final ArrayList<String> modeicon = new ArrayList<>();
    private ListView list_viewcate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window mWindow = getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);

        ble = prefs.getString("ble", "None").trim();
        String bles = prefs.getString("bles", "None");

        // Pre-load lang integer and mode state
        lang = prefs.getInt("lang", 0);
        selectedModeId = prefs.getInt("selected_mode", -1);

        // Runs before setContentView and before the app-name strings are read, so the layout is
        // inflated after the language call.
        SysFunc.setLang(this, lang);
        setContentView(R.layout.activity_main);

        TextView am1 = findViewById(R.id.appname1);
        TextView am2 = findViewById(R.id.appname2);

        am1.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name), SysFunc.colors));
        am2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2), SysFunc.colors));

        LinearLayout modeBar = findViewById(R.id.modeselctbar);
        // For example, "LAS2-01" gets the grid while "None" hides the whole bar; setupGrid appends
        // to the mode lists without clearing, so it is called only from here.
        if (ble.startsWith("LAS2") || ble.startsWith("BLE2")) {
            setupGrid();
        } else {
            modeBar.setVisibility(View.GONE);
        }

        list_viewcate = findViewById(R.id.listview);
        // Must follow the findViewById above, because listviewcre sets the adapter on
        // list_viewcate.
        listviewcre();

        ((TextView) findViewById(R.id.bledevice)).setText(ble);
        ((TextView) findViewById(R.id.bledevices)).setText(bles);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> settingpop());

        LinearLayout freqBtn = findViewById(R.id.freqBtn);
        freqBtn.setOnClickListener(view -> {
            if ("None".equals(ble)) {
                finish();
                Intent bi = new Intent(MainView.this, BluetoothSearchView.class);
                bi.putExtra("devscn", 0);
                startActivity(bi);
            } else {
                finish();
                Intent pri = new Intent(MainView.this, FrequencyView.class);
                startActivity(pri);
            }
        });

        LinearLayout presetView = findViewById(R.id.presetView);
        presetView.setOnClickListener(view -> {
            finish();
            Intent fi = new Intent(MainView.this, PresetView.class);
            startActivity(fi);
        });
        // Back simply closes this screen; nothing is saved here.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Builds five tiles in a fixed order (frequency, audio, mic, biofeed, lightscan), so tile
     * index 0–4 doubles as the mode number.
     */
    private void setupGrid() {
        GridLayout gridLayout = findViewById(R.id.gridLayout);

        modeitem.add(getResources().getString(R.string.frequency));
        modeicon.add("mode1");
        modeitem.add(getResources().getString(R.string.audio));
        modeicon.add("mode2");
        modeitem.add(getResources().getString(R.string.mic));
        modeicon.add("mode3");
        modeitem.add(getResources().getString(R.string.biofeed));
        modeicon.add("mode4");
        modeitem.add(getResources().getString(R.string.lightscan));
        modeicon.add("mode5");

        int count = modeitem.size();

        for (int i = 0; i < count; i++) {
            // Copied into a final local because the click lambda below must capture an effectively
            // final value.
            final int finalIndex = i;
            View item = LayoutInflater.from(this).inflate(R.layout.grid_item, gridLayout, false);
            ImageView icon = item.findViewById(R.id.icon);
            TextView name = item.findViewById(R.id.name);

            String iconName = modeicon.get(i);
            // The drawable is looked up by name at runtime, so "mode3" resolves to the drawable
            // resource named mode3.
            icon.setImageResource(getResources().getIdentifier(iconName, "drawable", getPackageName()));
            name.setText(modeitem.get(i));

            // The loop index is compared with the saved mode; the default -1 matches no tile, so
            // all start normal.
            if (i == selectedModeId) {
                item.setBackgroundResource(R.drawable.bg_grid_selected);
            } else {
                item.setBackgroundResource(R.drawable.bg_grid_normal);
            }

            item.setOnClickListener(v -> {
                if ("None".equals(ble)) {
                    finish();
                    Intent bi = new Intent(MainView.this, BluetoothSearchView.class);
                    bi.putExtra("devscn", 0);
                    startActivity(bi);
                } else {

                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so refreshGridSelection below already sees the new index.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("selected_mode", finalIndex);
                    editor.apply();

                    // This screen is not finished here, so returning from UploadModeSelect comes
                    // back to the refreshed grid.
                    Intent intent = new Intent(MainView.this, UploadModeSelect.class);
                    intent.putExtra("modeslected", finalIndex);
                    startActivity(intent);
                    refreshGridSelection(gridLayout);
                }
            });

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with column weight 1.0 makes the tiles in a row split the available width
            // evenly.
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1.0F);
            // These margins are raw pixels, not dp.
            params.setMargins(16, 16, 16, 16);

            gridLayout.addView(item, params);
        }
    }

    /**
     * Child order equals insertion order in setupGrid, so child i is mode i; the selection is
     * reread from preferences instead of the field.
     */
    private void refreshGridSelection(GridLayout gridLayout) {
        int selected = prefs.getInt("selected_mode", -1);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View child = gridLayout.getChildAt(i);
            // The size check leaves any extra children beyond the five modes in the normal
            // background.
            if (i < modeitem.size() && i == selected) {
                child.setBackgroundResource(R.drawable.bg_grid_selected);
            } else {
                child.setBackgroundResource(R.drawable.bg_grid_normal);
            }
        }
    }

    /**
     * Items 0 and 1 open device search with the item index as devscn (0 or 1); item 2 opens the
     * language chooser.
     */
    private void settingpop() {
        final CharSequence[] listItems = {
                getResources().getString(R.string.newblue),
                getResources().getString(R.string.newblues),
                getResources().getString(R.string.lang)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        builder.setCustomTitle(SysFunc.popupheading(MainView.this, getResources().getString(R.string.setting)));
        SysFunc.PopupDialogCustomAdapter listAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, listItems);
        builder.setAdapter(listAdapter, (dialog, item) -> {
            dialog.dismiss();
            if (item < 2) {
                finish();
                Intent bi = new Intent(MainView.this, BluetoothSearchView.class);
                bi.putExtra("devscn", item);
                startActivity(bi);
            } else {
                langpopup();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * The position of each entry is the stored lang value, so this order must match the language
     * columns of basicname: picking French stores 6 and later reads column 7.
     */
    private void langpopup() {
        final CharSequence[] listItems = {
                getResources().getString(R.string.english),
                getResources().getString(R.string.cnsim),
                getResources().getString(R.string.cntrd),
                getResources().getString(R.string.japanese),
                getResources().getString(R.string.russian),
                getResources().getString(R.string.hungarian),
                getResources().getString(R.string.french),
                getResources().getString(R.string.german),
                getResources().getString(R.string.dutch),
                getResources().getString(R.string.arbics),
                getResources().getString(R.string.thai)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        builder.setCustomTitle(SysFunc.popupheading(MainView.this, getResources().getString(R.string.lang)));
        SysFunc.PopupDialogCustomAdapter listAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, listItems);
        builder.setAdapter(listAdapter, (dialog, which) -> {
            SharedPreferences.Editor pEdit = prefs.edit();
            pEdit.putInt("lang", which);
            pEdit.apply();

            // After 500 ms the screen closes and SplashScreen starts, so the app comes up again
            // with the new lang value.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finish();
                Intent si = new Intent(MainView.this, SplashScreen.class);
                startActivity(si);
            }, 500);
        });
        builder.create();
        builder.show();
    }
    /**
     * Clearing first keeps rows from doubling if the list is rebuilt.
     */
    private void listviewcre() {
        basicid.clear();
        basicname.clear();

        // The cursor, database and helper are closed in reverse order when the block ends; on any
        // exception the error is only logged and the list shows whatever rows were read before it.
        try (DBLibrary dbHelper = new DBLibrary(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM basicname", null)) {

            if (cursor.moveToFirst()) {
                do {
                    basicid.add(cursor.getString(0));
                    // Column 0 is the id; the name comes from the language column, so a lang with
                    // no matching column throws and ends the read early.
                    basicname.add(cursor.getString(lang + 1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DatabaseError", "Error reading from database: " + e.getMessage());
        }

        SysFunc.CustomAdapterIcon adapter = new SysFunc.CustomAdapterIcon(this, basicname, null);
        list_viewcate.setAdapter(adapter);
        list_viewcate.invalidate();

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            if ("None".equals(ble)) {
                finish();
                Intent bi = new Intent(MainView.this, BluetoothSearchView.class);
                bi.putExtra("devscn", 0);
                startActivity(bi);
            } else {
                // Unlike the other paths, this does not finish, so back returns here; id and name
                // come from the same position in both parallel lists.
                Intent basic = new Intent(MainView.this, BasicPlayView.class);
                basic.putExtra("presetid", basicid.get(position));
                basic.putExtra("presetname", basicname.get(position));
                startActivity(basic);
            }
        });
    }
}
