/*
 * Lets the user into MainActivity only once the camera permission is granted. Each onResume checks
 * the permission. If it is granted, callMainActivity reloads FileManager's photo paths, starts
 * MainActivity and finishes this screen; if not, the permission is requested once, and a denial
 * shows layInfo. From there, btnTurnOn_Click opens the system settings page for this app, and
 * coming back resumes the activity, so the check runs again.
 */
package com.melsatia.telescope;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melsatia.telescope.utils.FileManager;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Stops onResume from asking again when the activity resumes after the permission dialog or
     * after a denial.
     */
    private boolean askedForPermissions;
    /**
     * Both onResume and onRequestPermissionsResult can reach callMainActivity; this flag makes
     * sure MainActivity starts only once.
     */
    private boolean mainActivityStarted;
    private View layInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        layInfo = findViewById(R.id.layInfo);
    }

    public void btnTurnOn_Click(View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            callMainActivity();
        } else {
            if (!askedForPermissions) {
                askedForPermissions = true;
                // Request code 100 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 100) {
            // false when the request was cancelled with no results, or as soon as one permission was denied
            boolean ok = grantResults.length > 0;
            for (int g : grantResults) {
                if (g != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                    break;
                }
            }
            if (ok)
                callMainActivity();
            else
                layInfo.setVisibility(View.VISIBLE);
        }
    }

    private void callMainActivity() {
        if (!mainActivityStarted) {
            mainActivityStarted = true;
            // Loads the paths again here, as well as in NVApplication.onCreate, so FileManager is
            // refreshed once camera access is granted.
            FileManager.getInstance().initPhotosPaths();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

}
