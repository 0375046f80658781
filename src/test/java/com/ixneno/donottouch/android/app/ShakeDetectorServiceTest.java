/*
 * Feeds accelerometer readings to ShakeDetectorService through Robolectric's sensor manager, and
 * checks when the alarm goes off and what stopping it undoes. setUpPhone gives the phone an
 * accelerometer, camera "0" with a flash and its torch off, and a playable default alarm tone, so
 * the player in startAlarm and the torch code find what they need. shake sends one reading at a
 * time given in milliseconds, then idles the main looper so the broadcasts it causes arrive. The
 * tests cover the count reaching the limit from the main screen, readings that must not count, and
 * stopping the alarm through the lock screen.
 */
package com.ixneno.donottouch.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ShakeDetectorServiceTest extends AppTestBase {

    /**
     * Magnitude sqrt(900 + 0 + 96.04) ≈ 31.56, divided by 9.81 ≈ 3.22 g, which is above the 2.7 g
     * threshold.
     */
    private static final float[] STRONG = {30, 0, 9.8F};
    /**
     * Magnitude sqrt(25 + 25 + 96.04) ≈ 12.08, divided by 9.81 ≈ 1.23 g, which is below the
     * threshold, so it is ignored.
     */
    private static final float[] WEAK = {5, 5, 9.8F};
    private SensorManager sensorManager;
    private CameraManager cameraManager;
    private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUpPhone() throws Exception {
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(accelerometer);
        cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("0", withFlash);
        // The torch starts off, so a later true shows that the alarm lit it.
        cameraManager.setTorchMode("0", false);
        addTone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    }

    private void addTone(Uri uri) {
        // ShadowMediaPlayer only plays sources registered with media info; here the duration is
        // 1000 ms and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void shake(float[] values, long atMillis) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(values).setTimestamp(atMillis * 1000000).build());
        ShadowLooper.idleMainLooper();
    }

    private int backgroundColor(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.containerRL).getBackground()).getColor();
    }

    @Test
    public void shakeCountSetsAlarmOffFromMainScreen() {
        Methods.storePin(app, "1234");
        Methods.setFlashStatus(app, true);
        MainActivity main = startMain();
        ((SeekBar) main.findViewById(R.id.shake_number)).setProgress(3);
        tap(main, R.id.activateIV);
        ShakeDetectorService service = runStartedService(ShakeDetectorService.class).get();
        assertTrue(ShakeDetectorService.isShakeDetectorServiceRunning);

        // Shakes 1000 ms apart are past the 500 ms slop and inside the 3000 ms reset, so they
        // count 1, 2 and then 3.
        shake(STRONG, 1000);
        shake(STRONG, 2000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(service.mediaPlayer);
        assertEquals(app.getColor(R.color.colorPrimary), backgroundColor(main));

        shake(STRONG, 3000);
        // The lock screen opens only on the third shake; a PIN was stored above.
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getColor(R.color.colorAccent), backgroundColor(main));
        assertTrue(service.mediaPlayer.isPlaying());
        assertTrue(service.mediaPlayer.isLooping());
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void weakRepeatedAndPausedShakesDoNotAddUp() {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        Methods.setMediaUri(app, tone);
        addTone(tone);
        // Built directly with no main screen; the default limit of 2 applies.
        ShakeDetectorService service = Robolectric.buildService(ShakeDetectorService.class).create().get();

        // Trace: the weak reading is ignored; 1000 gives count 1; 1200 is only 200 ms later and is
        // skipped; 5000 is 4000 ms after 1000, so the count resets to 0 and becomes 1; 5600 is 600
        // ms later and makes 2, which sets off the alarm.
        shake(WEAK, 500);
        shake(STRONG, 1000);
        shake(STRONG, 1200);
        shake(STRONG, 5000);
        assertNull(service.mediaPlayer);
        shake(STRONG, 5600);
        assertEquals(tone, shadowOf(service.mediaPlayer).getSourceUri());
        assertTrue(service.mediaPlayer.isPlaying());
        // Flash was never switched on, so the torch stays dark.
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void onlyStoredPinOnLockScreenStopsAlarm() {
        Methods.storePin(app, "1234");
        Methods.setFlashStatus(app, true);
        MainActivity main = startMain();
        tap(main, R.id.activateIV);
        ServiceController<ShakeDetectorService> controller = runStartedService(ShakeDetectorService.class);
        // Two shakes 1000 ms apart reach the default limit of 2.
        shake(STRONG, 1000);
        shake(STRONG, 2000);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        enterPin(lock, "0000");
        assertEquals("Wrong Pin", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        // A wrong PIN leaves the detector and the alarm running.
        assertNull(shadowOf(app).getNextStoppedService());

        enterPin(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(ShakeDetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded, so the controller has to destroy the service to run
        // onDestroy.
        ShakeDetectorService service = controller.destroy().get();
        ShadowLooper.idleMainLooper();
        assertFalse(ShakeDetectorService.isShakeDetectorServiceRunning);
        // END is the player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.mediaPlayer).getState());
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertFalse(shadowOf(sensorManager).hasListener(service));
        // The background goes back to the primary color because onDestroy broadcasts false.
        assertEquals(app.getColor(R.color.colorPrimary), backgroundColor(main));
    }
}
