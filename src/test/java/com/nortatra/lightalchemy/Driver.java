package com.nortatra.lightalchemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortatra.lightalchemy.stubs.BleStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user would, under Robolectric, with the device stand-ins paired. */
final class Driver {
    final Application app = RuntimeEnvironment.getApplication();
    final BleStandIn devices = BleStandIn.pair(app);
    /** Runs the lifecycle of the screen that next() opened last. */
    ActivityController<? extends Activity> shown;

    SharedPreferences prefs() {
        return app.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /** Stores a device as BluetoothSearchView does: the light under ble, the scan device under bles. */
    Driver choose(BleStandIn.Device device) {
        String key = device == devices.scanner ? "bles" : "ble";
        prefs().edit().putString(key, device.name).putString(key + "addr", device.address).commit();
        return this;
    }

    /** Saves a preset as PresetCreateView does; each step is {name, frequency, item id, colour, seconds}. */
    void savePreset(String name, String[]... steps) {
        try (DBCustom custom = new DBCustom(app); SQLiteDatabase db = custom.getWritableDatabase()) {
            ContentValues program = new ContentValues();
            program.put("cus_name", name);
            program.put("cus_temp1", "December 17, 2026 18:00");
            long id = db.insert("cusprogram", null, program);
            for (String[] step : steps) {
                ContentValues element = new ContentValues();
                element.put("cus_id", id);
                element.put("ele_name", step[0]);
                element.put("ele_freq", step[1]);
                element.put("ele_temp1", step[2]);
                element.put("ele_temp2", step[3]);
                element.put("ele_temp3", step[4]);
                db.insert("cuselement", null, element);
            }
        }
    }

    /** Adds an item to the Energy library with this English name, or none for null, and no other names. */
    void addItem(int id, String frequency, String englishName) {
        try (DBLibrary library = new DBLibrary(app); SQLiteDatabase db = library.getWritableDatabase()) {
            ContentValues item = new ContentValues();
            item.put("item_id", id);
            item.put("lib_id", 2);
            item.put("color", "#C040C0");
            item.put("freq", frequency);
            db.insert("item", null, item);
            ContentValues name = new ContentValues();
            name.put("item_id", id);
            name.put("name_en", englishName);
            db.insert("itemname", null, name);
        }
    }

    /** Starts from the launcher, which opens MainView. */
    MainView start() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        return next(MainView.class);
    }

    /** Opens PresetView from MainView's preset button. */
    PresetView presets() {
        click(start(), R.id.presetView);
        return next(PresetView.class);
    }

    /** What the light was told to show live, in order, as "frequency colour". */
    static List<String> live(BleStandIn.Light light) {
        List<String> shown = new ArrayList<>();
        for (String command : light.received) if (command.startsWith("01 live")) shown.add(command.substring(8));
        return shown;
    }

    /** Opens the screen that the last action started. */
    <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown = controller;
        T activity = controller.get();
        settle();
        return activity;
    }

    /** Opens a screen as a connected user finds it: bound, connected, the loading dialog gone. */
    <T extends Activity> T nextConnected(Class<T> type) {
        T activity = next(type);
        advance(2000);
        return activity;
    }

    /** Lets the main looper, the app's executors and the devices run for a moment. */
    void settle() {
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Waits in real time for what runs behind the code's own sleeps, until the check holds. */
    void await(java.util.function.BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) settle();
        settle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on, running what falls due. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    ListView list(Activity activity) {
        return layout(activity.findViewById(R.id.listview));
    }

    /** Lays a list out, so that its rows exist as views. */
    static ListView layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Taps a found device in the search screen's list. */
    void pickDevice(BluetoothSearchView search, BleStandIn.Device device) {
        ListView list = list(search);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (device.name.equals(rowText(search, i, R.id.blenamev))) {
                assertEquals(device.address, rowText(search, i, R.id.bleaddrv));
                row(search, i);
                return;
            }
        }
        throw new AssertionError(device.name + " is not listed");
    }

    /** Ticks the given rows of the check list in the latest dialog. */
    void tick(int... positions) {
        ListView checks = layout((ListView) shadowOf(dialog()).getView());
        for (int position : positions) {
            ((android.widget.CheckBox) checks.getChildAt(position).findViewById(R.id.item_checkbox)).setChecked(true);
        }
    }

    /** The text shown in the latest popup window. */
    String popupText(int id) {
        return ((TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id)).getText().toString();
    }

    void longPress(Activity activity, int position) {
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        settle();
    }

    void row(Activity activity, int position) {
        shadowOf(list(activity)).performItemClick(position);
        settle();
    }

    /** The text on the given row of a screen's list. */
    String rowText(Activity activity, int position, int id) {
        ListView list = list(activity);
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the latest snackbar on a screen, or null. */
    String snackbar(Activity activity) {
        TextView message = snackbarMessage(activity);
        return message == null ? null : message.getText().toString();
    }

    /** The message view of the latest snackbar on a screen, or null. */
    TextView snackbarMessage(Activity activity) {
        TextView[] found = {null};
        find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        return found[0];
    }

    private static void find(View view, int id, TextView[] found) {
        if (view.getId() == id) found[0] = (TextView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), id, found);
        }
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether a dialog is on screen now, as the one that ends an upload. */
    boolean dialogShown() {
        return dialog() != null && dialog().isShowing();
    }

    /** Taps an entry of the latest dialog's list. */
    void pick(int position) {
        shadowOf(dialog().getListView()).performItemClick(position);
        settle();
    }

    /** Types into the latest dialog's field and presses its positive button. */
    void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }
}
