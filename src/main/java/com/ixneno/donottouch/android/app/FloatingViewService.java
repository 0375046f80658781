/*
 * Shows a small window over other apps for as long as the service lives, and keeps a static flag
 * that says whether it is up. Its two images change only through setActive. That method is called
 * with the detector's static flag at creation, by the widget's own taps and by status broadcasts.
 * Taps start or stop ShakeDetectorService directly. The close button stops this service, and
 * onDestroy then removes the window and the receiver and broadcasts com.FOR_SERVICE_CLOSE. The
 * view must be inflated and added before its images are looked up, and the receiver must exist
 * before any broadcast can call setActive.
 */
package com.ixneno.donottouch.android.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * A small window over other apps with the main screen's activate and deactivate images and buttons
 * that open the app and close the widget. It follows the detector's state from the main screen's
 * com.FOR_SET_SERVICE_STATUS broadcasts.
 */
public class FloatingViewService extends Service {

    /**
     * Set true in onCreate and false in onDestroy; being static, any code in the process can read
     * it without binding to the service.
     */
    public static boolean isFloatingServiceRunning;
    private WindowManager windowManager;
    private View floatingView;
    private ImageView activateIV, deactivateIV;
    private ServiceStatusReceiver serviceStatusReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isFloatingServiceRunning = true;

        // Inflated with no parent because the overlay window added below becomes its parent, so
        // its size comes from params.
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_widget, null);
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for windows over other apps;
        // older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // WRAP_CONTENT sizes the window to the widget, FLAG_NOT_FOCUSABLE keeps key input with
        // whatever is beneath, and TRANSLUCENT lets transparent pixels show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        activateIV = floatingView.findViewById(R.id.activateIV);
        deactivateIV = floatingView.findViewById(R.id.deactivateIV);
        // Reads the detector's flag once so the right image shows before any status broadcast
        // arrives.
        setActive(ShakeDetectorService.isShakeDetectorServiceRunning);
        activateIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image switches at once because ShakeDetectorService sends no status
                // broadcast of its own when it starts.
                startService(new Intent(getBaseContext(), ShakeDetectorService.class));
                setActive(true);
            }
        });
        deactivateIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(getBaseContext(), ShakeDetectorService.class));
                setActive(false);
            }
        });
        floatingView.findViewById(R.id.openAppBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FloatingViewService.this, MainActivity.class);
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        floatingView.findViewById(R.id.closeBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopSelf leads to onDestroy, where the window is removed.
                stopSelf();
            }
        });

        serviceStatusReceiver = new ServiceStatusReceiver();
        // Registered last, after activateIV and deactivateIV are set, because onReceive calls
        // setActive on them.
        registerReceiver(serviceStatusReceiver, new IntentFilter("com.FOR_SET_SERVICE_STATUS"));
    }

    /**
     * Exactly one of the two images is shown: deactivate while the detector runs.
     */
    private void setActive(boolean isActive) {
        activateIV.setVisibility(isActive ? View.GONE : View.VISIBLE);
        deactivateIV.setVisibility(isActive ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        windowManager.removeView(floatingView);
        unregisterReceiver(serviceStatusReceiver);
        // Cleared before the broadcast below, so any receiver that checks the flag already sees
        // false.
        isFloatingServiceRunning = false;
        // Lets an open main screen show its floating button again.
        sendBroadcast(new Intent("com.FOR_SERVICE_CLOSE"));
    }

    private class ServiceStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as inactive and shows the activate image.
            setActive(intent.getBooleanExtra("IsActive", false));
        }
    }
}
