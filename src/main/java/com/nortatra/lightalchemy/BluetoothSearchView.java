/*
 * Shows an activity that scans for Bluetooth LE devices for five seconds and lists each device
 * name once with its address. Tapping a row stores that name and address in the "setting"
 * preferences, under ble/bleaddr or bles/blesaddr as devscn chooses, then returns to MainView
 * after one second. Scan start and stop run in order on one background thread, and results update
 * the list through the UI thread.
 */
package com.nortatra.lightalchemy;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothSearchView extends AppCompatActivity {

  private ListView list_viewcate;

  private SimpleAdapter deviceAdapter;
  /**
   * Names already listed. Rows are unique by name, so of two devices sharing a name only the first
   * address seen is kept.
   */
  private final ArrayList<String> savename = new ArrayList<>();
  /**
   * Rows behind the adapter, keyed blename, bleaddr and blerssi. getView shows only the first two.
   */
  private final ArrayList<HashMap<String,String>> elementlist = new ArrayList<>();

  private int devscn; // 0 stores the selection as "ble", otherwise as "bles"

  private BluetoothLeScanner btScanner;
  /**
   * One thread, so startScan and stopScan run in the order they were requested.
   */
  private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
  /**
   * Holds only the stop timer, so handlescanprocess can cancel it.
   */
  private final Handler scanHandler = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", 0);
    // Applied before setContentView so the layout inflates in the stored language (key "lang",
    // default 0).
    SysFunc.setLang(this, prefs.getInt("lang",0));
    devscn = getIntent().getIntExtra("devscn",0);

    setContentView(R.layout.activity_bluetoothsearch);
    list_viewcate = findViewById(R.id.listview);

    TextView appname1 = findViewById(R.id.appname1);
    TextView appname2 = findViewById(R.id.appname2);
    appname1.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name),SysFunc.colors));
    appname2.setText(SysFunc.getColorfulText(getResources().getString(R.string.app_name2),SysFunc.colors));

    TextView whatToPair = findViewById(R.id.whattopair);
    if(devscn==0) whatToPair.setText(getResources().getString(R.string.newblue)); else whatToPair.setText(getResources().getString(R.string.newblues));


    // btScanner may be null; startScanning and stopScanning then do nothing.
    btScanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();

    setupListView();
    handlescanprocess();

    FloatingActionButton button = findViewById(R.id.fabsetting);
    // Leaves by finishing this activity and starting MainView; the back handler below does the
    // same.
    button.setOnClickListener(view -> {
      finish();
      startActivity(new Intent(this,MainView.class));
    });

    // refresh handling
    ImageButton refreshButton = findViewById(R.id.refreshbtnbt);

    // Clears both lists so previously seen names can be listed again, then scans anew.
    refreshButton.setOnClickListener(view -> {
      stopScanning();
      elementlist.clear();
      savename.clear();
      deviceAdapter.notifyDataSetChanged();
      handlescanprocess();
    });

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        BluetoothSearchView.this.finish();
        BluetoothSearchView.this.startActivity(new Intent(BluetoothSearchView.this,MainView.class));
      }
    });
  }

  private void setupListView() {
    deviceAdapter = new SimpleAdapter(this,elementlist,R.layout.itemlist_bluetoothsearch,new String[]{"blename","bleaddr"},new int[]{R.id.blenamev,R.id.bleaddrv})
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one and fills both text views from elementlist itself.
        if(convertView==null) convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.itemlist_bluetoothsearch,null);

        ((TextView) convertView.findViewById(R.id.blenamev)).setText(elementlist.get(position).get("blename"));
        ((TextView) convertView.findViewById(R.id.bleaddrv)).setText(elementlist.get(position).get("bleaddr"));

        return convertView;
      }
    };

    list_viewcate.setAdapter(deviceAdapter);
    list_viewcate.setOnItemClickListener((adapterView, view, i, l) -> {

      SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", 0);
      SharedPreferences.Editor editor = prefs.edit();
      // i indexes elementlist, the same list the adapter shows.
      String bleaddr = elementlist.get(i).get("bleaddr");
      String blename = elementlist.get(i).get("blename");

      if(devscn==0) {
        editor.putString("ble", blename); editor.putString("bleaddr", bleaddr);
      }else{
        editor.putString("bles",blename); editor.putString("blesaddr",bleaddr);
      }
      editor.apply();

      SysFunc.showSnackbar(findViewById(android.R.id.content),blename);

      // The 1000 ms delay leaves the snackbar visible before the activity closes.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        finish();
        startActivity(new Intent(this,MainView.class));
      }, 1000);
    });
  }

  private void handlescanprocess() {
    startScanning();
    // Cancels any earlier stop timer, so after a refresh the scan gets a full 5000 ms.
    scanHandler.removeCallbacksAndMessages(null);
    scanHandler.postDelayed(this::stopScanning,5000);
  }

  private final ScanCallback leScanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {

      // Without BLUETOOTH_CONNECT on Android 12 and above, results are ignored.
      if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(BluetoothSearchView.this, Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){
        return;
      }

      String blename = result.getDevice().getName();
      // Devices with no name are skipped.
      if(blename!=null && !savename.contains(blename)) {
        savename.add(blename);
        HashMap<String,String> map = new HashMap<>();
        map.put("blename",blename);
        map.put("bleaddr",result.getDevice().getAddress());
        map.put("blerssi",""+result.getRssi());
        elementlist.add(map);

        // The adapter is told of new rows on the UI thread.
        runOnUiThread(() -> deviceAdapter.notifyDataSetChanged());
      }
    }
  };

  /**
   * Queued on scanExecutor, so it runs before any stop requested after it.
   */
  public void startScanning() {
    scanExecutor.execute(() -> {

            if(btScanner==null || Build.VERSION.SDK_INT>= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){
              return;
            }

            btScanner.startScan(leScanCallback);
          });
  }

  /**
   * Called by the 5 s timer and by refresh; it is skipped under the same conditions as
   * startScanning.
   */
  public void stopScanning() {
    scanExecutor.execute(() -> {

            if(btScanner==null || Build.VERSION.SDK_INT>= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){
              return;
            }
            btScanner.stopScan(leScanCallback);
          });
  }
}
