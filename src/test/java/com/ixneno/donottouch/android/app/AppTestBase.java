package com.ixneno.donottouch.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * Robolectric plays the phone: it starts the screens and services that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStaticState() {
        // The app keeps these in static fields, which outlive a test.
        Methods.SEEK_BAR_NUMBER = 2;
        ShakeDetectorService.isShakeDetectorServiceRunning = false;
        FloatingViewService.isFloatingServiceRunning = false;
    }

    /**
     * The main screen on a phone that has allowed drawing over other apps and the camera.
     */
    protected MainActivity startMain() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static MenuItem navItem(Activity activity, int itemId) {
        return ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(itemId);
    }

    /**
     * Taps a view and lets the broadcasts that it sends arrive.
     */
    protected static void tap(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Types a PIN into a PIN screen and taps its button.
     */
    protected static void enterPin(Activity activity, String pin) {
        ((EditText) activity.findViewById(R.id.setPinET)).setText(pin);
        tap(activity, R.id.setPinBT);
    }

    /**
     * Creates and starts the service that the app asked for last, as the phone would.
     */
    protected <T extends Service> ServiceController<T> runStartedService(Class<T> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }
}
