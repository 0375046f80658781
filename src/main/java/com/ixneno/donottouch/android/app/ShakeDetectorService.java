package com.ixneno.donottouch.android.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

/**
 * Counts shakes from the accelerometer while it runs. When the count reaches
 * Methods.SEEK_BAR_NUMBER the alarm goes off: the main screen is told, the tone plays over and
 * over and the torch lights when flash is on. Stopping the service ends all of it.
 */
public class ShakeDetectorService extends Service implements SensorEventListener {

    /**
     * A reading this many times stronger than gravity counts as a shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    /**
     * Readings this close after a counted shake belong to the same shake.
     */
    private static final long SHAKE_SLOP_TIME_MS = 500;
    /**
     * The count starts again after this long without a shake.
     */
    private static final long SHAKE_COUNT_RESET_TIME_MS = 3000;

    public static boolean isShakeDetectorServiceRunning;
    private SensorManager sensorManager;
    private int shakeCount;
    private long lastShakeTime;
    private boolean isAlarmOn;
    private String torchCameraId;
    MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        isShakeDetectorServiceRunning = true;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) <= SHAKE_THRESHOLD_GRAVITY)
            return;
        // The event's timestamp is in nanoseconds.
        long now = event.timestamp / 1000000;
        if (shakeCount > 0 && now - lastShakeTime < SHAKE_SLOP_TIME_MS)
            return;
        if (now - lastShakeTime > SHAKE_COUNT_RESET_TIME_MS)
            shakeCount = 0;
        lastShakeTime = now;
        shakeCount++;
        if (shakeCount >= Methods.SEEK_BAR_NUMBER && !isAlarmOn)
            startAlarm();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void startAlarm() {
        isAlarmOn = true;
        Intent shakeIntent = new Intent("com.FOR_SHAKE_DETECTED1");
        shakeIntent.putExtra("IsShakeDetected", true);
        sendBroadcast(shakeIntent);
        sendBackgroundColor(true);

        // Without a stored tone the phone's default alarm plays.
        String mediaUri = Methods.getMediaUri(this);
        Uri toneUri = mediaUri.isEmpty()
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(mediaUri);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, toneUri);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Methods.getFlashStatus(this))
            setTorch(true);
    }

    /**
     * Lights or darkens the first camera that has a flash; a phone without one has no torch.
     */
    private void setTorch(boolean isOn) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            if (isOn) {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(cameraId)
                            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        torchCameraId = cameraId;
                        break;
                    }
                }
            }
            if (torchCameraId != null)
                cameraManager.setTorchMode(torchCameraId, isOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendBackgroundColor(boolean isBackgroundPrimary) {
        Intent colorIntent = new Intent("com.FOR_SET_BACKGROUND_COLOR");
        colorIntent.putExtra("IsBackgroundPrimary", isBackgroundPrimary);
        sendBroadcast(colorIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
        // Releasing ends the tone in whatever state the player is.
        if (mediaPlayer != null)
            mediaPlayer.release();
        setTorch(false);
        sendBackgroundColor(false);
        isShakeDetectorServiceRunning = false;
    }
}
