/*
 * Main screen for starting or stopping the shake-detector service, launching the floating widget
 * service, choosing a shake number on a seek bar, toggling flash, picking a notification tone and
 * setting or removing a PIN. onCreate wires the views and three broadcast receivers. It then gates
 * the activate and deactivate controls behind the overlay permission and then the camera
 * permission. initializeView runs only after both are granted, either at once or later from
 * onActivityResult or onRequestPermissionsResult. Settings are read and written through Methods.
 * Running state comes from static flags on ShakeDetectorService and FloatingViewService, and the
 * receivers open the lock screen, recolor the background or re-show the widget button.
 */
package com.ixneno.donottouch.android.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Request code for the ringtone picker; onActivityResult matches it to store the picked tone
     * URI.
     */
    private static final int REQUEST_FOR_SOUND_FILE = 6;
    /**
     * Exactly one of these two images is visible once initializeView has run; both stay unset
     * until then, so nothing else should touch them before that.
     */
    private ImageView activateIV, deactivateIV;
    private FloatingActionButton createFloatingWidgetBT;
    private BackgroundColorReceiver backgroundColorReceiver;
    private CurrentShakeReceiver currentShakeReceiver;
    private ServiceClosedReceiver serviceClosedReceiver;
    private SeekBar seekBar;
    private TextView shakeNumberLabelTV;
    private RelativeLayout containerRL;
    /**
     * Guard flags that keep the camera rationale dialog and the settings dialog from stacking when
     * permission results arrive repeatedly. Each is reset by its dialog's button, and
     * onBackPressed is blocked while either is set.
     */
    private boolean isConfirmsDialogPermissionsShow;
    private boolean isShowSettingsAlert;
    /**
     * Stays null when the interstitial ad unit string is empty, because initInterstitialAdMob then
     * skips creating it.
     */
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initBottomNavigation();

        createFloatingWidgetBT = findViewById(R.id.createFloatingWidgetBT);
        setFloatingButtonVisibility();
        containerRL = findViewById(R.id.containerRL);
        seekBar = findViewById(R.id.shake_number);
        shakeNumberLabelTV = findViewById(R.id.shakeNumberLabelTV);
        // Shows the in-memory shake number, which starts at 2 in each new process because it is a
        // static field and not a stored preference.
        seekBar.setProgress(Methods.SEEK_BAR_NUMBER);
        shakeNumberLabelTV.setText("Shake Label:" + Methods.SEEK_BAR_NUMBER);


        currentShakeReceiver = new CurrentShakeReceiver();
        // Receivers registered here stay active until onDestroy unregisters them, so broadcasts
        // arriving while the activity is alive but in the background are still handled.
        registerReceiver(currentShakeReceiver, new IntentFilter("com.FOR_SHAKE_DETECTED1"));

        backgroundColorReceiver = new BackgroundColorReceiver();
        registerReceiver(backgroundColorReceiver, new IntentFilter("com.FOR_SET_BACKGROUND_COLOR"));
        serviceClosedReceiver = new ServiceClosedReceiver();
        registerReceiver(serviceClosedReceiver, new IntentFilter("com.FOR_SERVICE_CLOSE"));

        // The overlay permission is checked first. When it is missing, the settings screen opens
        // and onActivityResult continues the flow under CODE_DRAW_OVER_OTHER_APP_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, Methods.CODE_DRAW_OVER_OTHER_APP_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Methods.hasCameraPermissions(this) == false) {
        } else {
            // Reached below Android M, or when both overlay and camera are already granted. In the
            // empty branch above, hasCameraPermissions has already issued the camera request, so
            // initializeView waits for onRequestPermissionsResult.
            initializeView();//call method if permission enable
        }
        seekBar.setOnSeekBarChangeListener(this);

        // Runs on every onCreate, so each new instance of this screen loads and, once loaded,
        // shows a fresh interstitial.
        initInterstitialAdMob();
    }

    /**
     * Sets each item's icon and title from stored state: flash from getFlashStatus, and lock from
     * whether a PIN is stored (empty means none, so the item reads "Lock"). The titles double as
     * toggle state, because the listener below decides what to do by comparing the title text. The
     * method is called again after the PIN screens return, so a tap's early title change is
     * replaced by what was actually stored.
     */
    private void initBottomNavigation() {
        BottomNavigationView navigation = findViewById(R.id.navigation);

        Menu menu = navigation.getMenu();

        for(int i = 0; i < navigation.getMenu().size(); i++){
            MenuItem menuItem = menu.getItem(i);
            switch (menuItem.getItemId()){
                case R.id.action_flash:
                    if(Methods.getFlashStatus(this)){
                        menuItem.setIcon(R.drawable.ic_flash_on);
                        menuItem.setTitle("Flash On");
                    }else{
                        menuItem.setIcon(R.drawable.ic_flash_off_white_48dp);
                        menuItem.setTitle("Flash Off");
                    }
                    break;
                case R.id.pinLockBT:
                    if(Methods.getPin(this).isEmpty()) {
                        menuItem.setIcon(R.drawable.ic_lock);
                        menuItem.setTitle("Lock");
                    } else {
                        menuItem.setIcon(R.drawable.ic_lock_open);
                        menuItem.setTitle("Unlock");
                    }
                    break;
            }
        }

        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Intent intent;
                        switch (item.getItemId()) {
                            case R.id.action_music:
                                // When storage is not granted, hasStoragePermissions issues the
                                // request and the picker is not opened; the user has to tap again
                                // after granting.
                                if(Methods.hasStoragePermissions(MainActivity.this)) {
                                    intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                                    // A null existing URI means the picker opens with no tone
                                    // preselected rather than showing the saved one.
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                                    startActivityForResult(intent, REQUEST_FOR_SOUND_FILE);
                                }
                                break;
                            case R.id.action_flash:
                                // The title, not a stored read, decides the new state, so it must
                                // keep matching the strings set in initBottomNavigation. For
                                // example, "Flash On" becomes "Flash Off" and false is saved.
                                if(item.getTitle().toString().equals("Flash On")){
                                    item.setIcon(R.drawable.ic_flash_off_white_48dp);
                                    item.setTitle("Flash Off");
                                    Methods.setFlashStatus(MainActivity.this, false);
                                }else{
                                    item.setIcon(R.drawable.ic_flash_on);
                                    item.setTitle("Flash On");
                                    Methods.setFlashStatus(MainActivity.this, true);
                                }
                                break;
                            case R.id.pinLockBT:
                                // The icon and title flip before the PIN screen reports back.
                                // onActivityResult then rebuilds them from the stored PIN, so
                                // backing out of SetPinActivity without saving shows "Lock" again.
                                if(item.getTitle().toString().equals("Lock")) {
                                    item.setIcon(R.drawable.ic_lock_open);
                                    item.setTitle("Unlock");
                                    intent = new Intent(MainActivity.this, SetPinActivity.class);
                                    startActivityForResult(intent, Methods.REQUEST_FOR_PIN);
                                }else {
                                    item.setIcon(R.drawable.ic_lock);
                                    item.setTitle("Lock");
                                    intent= new Intent(MainActivity.this ,DeactivatePinActivity.class);
                                    startActivityForResult(intent, Methods.REQUEST_FOR_PIN);
                                }
                                break;
                        }
                        return true;
                    }
                });
    }

    /**
     * Reads the service's static running flag. The widget button is hidden while the floating
     * service runs; ServiceClosedReceiver calls this again so it reappears when that service
     * closes.
     */
    private void setFloatingButtonVisibility() {
        if (FloatingViewService.isFloatingServiceRunning) {
            createFloatingWidgetBT.setVisibility(View.GONE);
        } else {
            createFloatingWidgetBT.setVisibility(View.VISIBLE);
        }
    }

    private void initializeView() {
        activateIV = findViewById(R.id.activateIV);
        deactivateIV = findViewById(R.id.deactivateIV);
        activateIV.setVisibility(View.INVISIBLE);
        deactivateIV.setVisibility(View.INVISIBLE);

        // The visible image reflects the service's current running flag, so reopening this screen
        // while detection runs shows the deactivate control.
        if (ShakeDetectorService.isShakeDetectorServiceRunning) {
            deactivateIV.setVisibility(View.VISIBLE);
        } else {
            activateIV.setVisibility(View.VISIBLE);
        }
        activateIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status broadcast goes out before the service is started or stopped, and the
                // two images are swapped immediately rather than waiting for the service to
                // confirm.
                Intent returnIntent = new Intent("com.FOR_SET_SERVICE_STATUS");
                returnIntent.putExtra("IsActive", true);
                sendBroadcast(returnIntent);
                startService(new Intent(getBaseContext(), ShakeDetectorService.class));
                activateIV.setVisibility(View.INVISIBLE);
                deactivateIV.setVisibility(View.VISIBLE);
            }
        });
        deactivateIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent("com.FOR_SET_SERVICE_STATUS");
                returnIntent.putExtra("IsActive", false);
                sendBroadcast(returnIntent);
                stopService(new Intent(getBaseContext(), ShakeDetectorService.class));
                activateIV.setVisibility(View.VISIBLE);
                deactivateIV.setVisibility(View.INVISIBLE);
            }
        });

        createFloatingWidgetBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any running shake detector is stopped, and any running floating service is
                // stopped and started fresh. The activity then finishes, leaving only the floating
                // widget.
                if (ShakeDetectorService.isShakeDetectorServiceRunning) {
                    stopService(new Intent(getBaseContext(), ShakeDetectorService.class));
                }
                if (FloatingViewService.isFloatingServiceRunning) {
                    stopService(new Intent(getBaseContext(), FloatingViewService.class));
                }
                startService(new Intent(MainActivity.this, FloatingViewService.class));
                createFloatingWidgetBT.setVisibility(View.GONE);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Not exclusive with the checks below, so a PIN result also falls through to
        // super.onActivityResult in the final else.
        if (requestCode == Methods.REQUEST_FOR_PIN){
            initBottomNavigation();
        }
        if (requestCode == Methods.CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            // If the user returns from overlay settings without granting it, the app closes. When
            // overlay is granted but camera is not, hasCameraPermissions issues the request and
            // initializeView waits for its result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                if (Methods.hasCameraPermissions(this))
                    initializeView();
            } else {
                Toast.makeText(this, "Draw over other app permission not available. Closing the application", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == Methods.REQUEST_PERMISSION_SETTING) {
            // Coming back from app settings re-checks the camera permission, which requests it
            // again if still denied. The return value is ignored because the grant path goes
            // through onRequestPermissionsResult.
            Methods.hasCameraPermissions(this);
        } else
            super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker can return null data, which is skipped. A null picked URI makes
        // setMediaUri throw, and the catch below discards that so nothing is stored.
        if (requestCode == REQUEST_FOR_SOUND_FILE && data != null) {
            try {
                Uri newUri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                Methods.setMediaUri(this, newUri);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Values below 2 are ignored. For example, dragging to 1 leaves SEEK_BAR_NUMBER and the
        // label at the previous value even though the bar itself shows 1.
        if (progress >= 2 && progress <= seekBar.getMax()) {
            Methods.SEEK_BAR_NUMBER = progress;
            shakeNumberLabelTV.setText("Shake Label:" + Methods.SEEK_BAR_NUMBER);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Handles every request code the same way, including the storage request. A granted first
     * entry always calls initializeView, even when the grant was for storage.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        try {
            // An empty results array throws here and is caught below, so neither the view setup
            // nor the dialogs run.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeView();//call method if permission enable
            }

            if (permissions.length > 0)
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // When no rationale is to be shown, the system will not show the prompt
                        // again, so only app settings can grant the permission; that case gets the
                        // settings dialog for any permission. Otherwise only CAMERA gets the retry
                        // dialog.
                        boolean showRationale = shouldShowRequestPermissionRationale(permission);
                        if (!showRationale) {
                            if (isShowSettingsAlert == false) {
                                isShowSettingsAlert = true;
                                showSettingsAlert(permission);
                            }
                        } else if (Manifest.permission.CAMERA.equals(permission)) {
                            if (isConfirmsDialogPermissionsShow == false) {
                                isConfirmsDialogPermissionsShow = true;
                                confirmsDialogPermissions(permission);
                            }
                        }
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Modal retry dialog built on the shared custom layout, with the first button hidden and the
     * second used as the only action. Its button clears the guard flag and re-requests the camera
     * permission, which leads back into onRequestPermissionsResult. The message stays empty for
     * any permission other than CAMERA.
     */
    private void confirmsDialogPermissions(String permission) {
        String message = "";
        if (Manifest.permission.CAMERA.equals(permission)) {
            message = "Please allow app CAMERA permissions to work";
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView messageTV = dialog.findViewById(R.id.message);
        messageTV.setText(message);
        Button btOk = dialog.findViewById(R.id.button1);
        btOk.setVisibility(View.GONE);
        btOk = dialog.findViewById(R.id.button2);
        btOk.setText("Assign Permissions");
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isConfirmsDialogPermissionsShow = false;
                Methods.hasCameraPermissions(MainActivity.this);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same dialog layout as confirmsDialogPermissions, but its button opens this app's system
     * details screen. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out of the back stack
     * and recents. The return arrives under REQUEST_PERMISSION_SETTING, where onActivityResult
     * re-checks the camera permission.
     */
    public void showSettingsAlert(String permission) {
        String message = "";
        if (Manifest.permission.CAMERA.equals(permission)) {
            message = "Please allow app CAMERA permissions. Do you want to go to permissions settings?";
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView messageTV = dialog.findViewById(R.id.message);
        messageTV.setText(message);
        Button btOk = dialog.findViewById(R.id.button1);
        btOk.setVisibility(View.GONE);
        btOk = dialog.findViewById(R.id.button2);
        btOk.setText("Settings");
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowSettingsAlert = false;
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                MainActivity.this.startActivityForResult(i, Methods.REQUEST_PERMISSION_SETTING);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while either permission dialog is pending or the shake detector runs,
        // so leaving this screen in those states needs another route.
        if (isConfirmsDialogPermissionsShow == false && isShowSettingsAlert == false && ShakeDetectorService.isShakeDetectorServiceRunning == false)
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each of the three receivers registered in onCreate is unregistered here, keeping
        // registration and removal paired over the activity's lifetime.
        unregisterReceiver(currentShakeReceiver);
        unregisterReceiver(backgroundColorReceiver);
        unregisterReceiver(serviceClosedReceiver);
    }

    private class CurrentShakeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isShakeDetected = intent.getBooleanExtra("IsShakeDetected", false);
                // The lock screen opens only for a shake broadcast that carries true and only when
                // a PIN is stored. NEW_TASK lets it start from this receiver callback, and
                // CLEAR_TOP removes activities above an existing LockActivity instance in its
                // task.
                if(isShakeDetected && !Methods.getPin(getBaseContext()).isEmpty()) {
                    Intent lockIntent = new Intent(MainActivity.this, LockActivity.class);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(lockIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class BackgroundColorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra reads as false, so a bare broadcast resets the background to the
                // primary color.
                boolean isBackgroundPrimary = intent.getBooleanExtra("IsBackgroundPrimary", false);
                if (isBackgroundPrimary) {
                    containerRL.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    containerRL.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ServiceClosedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setFloatingButtonVisibility();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initInterstitialAdMob() {
        // An empty ad unit string only shows a toast; no ad object is created and mInterstitialAd
        // stays null.
        if (TextUtils.isEmpty(getString(R.string.interstitial_full_screen))) {
            Toast.makeText(getApplicationContext(), "Please mention your Interstitial Ad ID in strings.xml", Toast.LENGTH_LONG).show();
        } else {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);

            // onAdLoaded shows the ad as soon as loading finishes; the other callbacks do nothing,
            // so a failed load is silently dropped.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showInterstitial();
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdOpened() {
                }

            });
        }
    }

    /**
     * Called only from onAdLoaded, which runs after mInterstitialAd was created; the isLoaded
     * check guards the show call.
     */
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
