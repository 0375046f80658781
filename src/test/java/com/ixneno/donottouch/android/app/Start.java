/*
 * Launches the app's launcher activity under Robolectric, with no device, and prints its visible
 * view tree and the activities it asks to start. main runs the nested Launch test through JUnit,
 * prints any failure traces and exits with 0 on success or 1 otherwise.
 */
package com.ixneno.donottouch.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here: Robolectric, standing in for the phone, launches the manifest's launcher
 * activity and prints what its screen shows and which screens it asks for.
 */
public class Start {

    public static void main(String[] args) {
        // Set before the run so the Robolectric runner sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() drives the activity through its lifecycle to resumed and visible, so its
            // layout exists before printing. asSubclass throws if the launcher class is not an
            // Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            System.out.println("Started " + launcher.getComponent().getShortClassName() + ", showing:");
            print(activity.getWindow().getDecorView(), "  ");
            Intent next;
            // Each call removes one recorded intent, so the loop ends once all are printed.
            while ((next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null)
                System.out.println("It asks for: " + next);
        }

        private static void print(View view, String indent) {
            // A hidden or gone view is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE)
                return;
            // NO_ID is -1, so views without an id print no name.
            String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
            // Each level of nesting adds two spaces of indent.
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
