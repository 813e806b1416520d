package com.nortatra.lightalchemy;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Launcher. Applies the stored language, asks for the Bluetooth permissions that the screens
 * check, then opens MainView. MainView.langpopup restarts the app through here.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        SysFunc.setLang(this, prefs.getInt("lang", 0));
        setContentView(R.layout.activity_splashscreen);

        // From Android 12 scanning and connecting have their own permissions; before that a BLE
        // scan needs the location permission.
        String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            openMain();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // MainView opens whatever the answer; each screen that needs a permission checks it again.
        openMain();
    }

    private void openMain() {
        startActivity(new Intent(this, MainView.class));
        finish();
    }
}
