/*
 * Checks the floating widget against the main screen and the detector. widget() finds the overlay
 * by looking for the close button in every window that Robolectric's window manager holds, so it
 * returns null once the window is removed. The tests cover opening the widget from the main
 * screen, the widget's own buttons, and the main screen's activate and deactivate taps reaching
 * the widget through its receiver.
 */
package com.ixneno.donottouch.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FloatingViewServiceTest extends AppTestBase {

    /**
     * The window that holds the widget, beside the screens' own windows.
     */
    private View widget() {
        // Shadow.extract exposes the shadow's list of every view added to the window manager.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windowManager.getViews())
            if (window.findViewById(R.id.closeBT) != null)
                return window;
        // Null means no widget window is attached.
        return null;
    }

    private int visibility(View widget, int viewId) {
        return widget.findViewById(viewId).getVisibility();
    }

    @Test
    public void floatingButtonShowsWidgetAndClosesMainScreen() {
        MainActivity main = startMain();
        tap(main, R.id.createFloatingWidgetBT);
        assertTrue(main.isFinishing());
        // The tap only asks for the service; runStartedService creates it, and creating it adds
        // the window.
        runStartedService(FloatingViewService.class);
        assertTrue(FloatingViewService.isFloatingServiceRunning);
        assertNotNull(widget());
    }

    @Test
    public void widgetDrivesDetectorAndClosesBackToFloatingButton() {
        // Created before the main screen, so the floating flag is already true when the main
        // screen starts, which is when the test expects its floating button to be hidden.
        ServiceController<FloatingViewService> controller = Robolectric.buildService(FloatingViewService.class).create();
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.createFloatingWidgetBT).getVisibility());
        View widget = widget();

        widget.findViewById(R.id.activateIV).performClick();
        // Robolectric records the start instead of running the detector, so the image switch
        // checked next comes from the widget's own setActive call.
        assertEquals(ShakeDetectorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, visibility(widget, R.id.deactivateIV));
        assertEquals(View.GONE, visibility(widget, R.id.activateIV));
        widget.findViewById(R.id.deactivateIV).performClick();
        assertEquals(ShakeDetectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, visibility(widget, R.id.activateIV));

        widget.findViewById(R.id.openAppBT).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        widget.findViewById(R.id.closeBT).performClick();
        // stopSelf only marks the service as stopped; the controller must destroy it to run
        // onDestroy.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Lets the com.FOR_SERVICE_CLOSE broadcast sent by onDestroy reach the main screen before
        // its button is checked.
        ShadowLooper.idleMainLooper();
        assertNull(widget());
        assertFalse(FloatingViewService.isFloatingServiceRunning);
        assertEquals(View.VISIBLE, main.findViewById(R.id.createFloatingWidgetBT).getVisibility());
    }

    @Test
    public void mainScreenTapsSwitchWidgetImage() {
        // The service stays created for the whole test, so its receiver stays registered.
        Robolectric.buildService(FloatingViewService.class).create();
        MainActivity main = startMain();
        View widget = widget();
        // tap idles the main looper, so the status broadcast reaches the widget's receiver before
        // the checks.
        tap(main, R.id.activateIV);
        assertEquals(View.VISIBLE, visibility(widget, R.id.deactivateIV));
        assertEquals(View.GONE, visibility(widget, R.id.activateIV));
        tap(main, R.id.deactivateIV);
        assertEquals(View.VISIBLE, visibility(widget, R.id.activateIV));
    }
}
