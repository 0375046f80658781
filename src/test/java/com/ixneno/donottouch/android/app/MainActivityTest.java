/*
 * Drives MainActivity through Robolectric to check its start-up permissions and its controls. On
 * start it first asks for drawing over other apps, then for the camera. Refusing the overlay
 * closes the app. Refusing the camera brings up a dialog whose button either asks again or opens
 * the app's settings, depending on whether a rationale should be shown. The other tests check the
 * shake-count seek bar, the flash item, the music item's storage request and tone picker, and the
 * lock item's PIN screen. Stored settings outlast the screen that set them: a second main screen
 * built in one test reads the same flash value.
 */
package com.ixneno.donottouch.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startAsksForOverlayThenShowsActivateImage() {
        // The camera is granted up front, so the only request left at start is the overlay one.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without overlay permission, start-up opens the system overlay settings for a result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The activate image stays INVISIBLE until overlay drawing is allowed.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.activateIV).getVisibility());

        ShadowSettings.setCanDrawOverlays(true);
        // The result is canceled, yet the test expects the activate image, because overlay drawing
        // is allowed by the time the result arrives.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.activateIV).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.deactivateIV).getVisibility());
    }

    @Test
    public void startClosesWhenOverlayIsRefused() {
        // Neither overlay nor camera is granted here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Draw over other app permission not available. Closing the application",
                ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedCameraIsAskedAgainFromTheRationaleDialog() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, first.requestedPermissions[0]);

        // With a rationale due, a denial leads to the dialog that asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        denyCamera(main, first.requestCode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please allow app CAMERA permissions to work",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.button2).performClick();
        // A new request object shows that the camera was asked for again.
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cameraRefusedForGoodOpensAppSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rationale flag is left unset, so this denial leads to the settings dialog instead.
        denyCamera(main, shadowOf(main).getLastRequestedPermission().requestCode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Settings", ((TextView) dialog.findViewById(R.id.button2)).getText().toString());
        dialog.findViewById(R.id.button2).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen opened is the details page for this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(Methods.REQUEST_PERMISSION_SETTING, settings.requestCode);
    }

    private static void denyCamera(MainActivity main, int requestCode) {
        // Calls the callback directly, as the system would after the user declines.
        main.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void seekBarSetsShakeCountFromTwoUp() {
        MainActivity main = startMain();
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.shake_number);
        TextView label = (TextView) main.findViewById(R.id.shakeNumberLabelTV);
        // The label starts at 2, the value AppTestBase sets before each test.
        assertEquals("Shake Label:2", label.getText().toString());

        seekBar.setProgress(5);
        assertEquals(5, Methods.SEEK_BAR_NUMBER);
        assertEquals("Shake Label:5", label.getText().toString());
        // Progress 1 is below the minimum of 2, so both the count and the label stay at 5.
        seekBar.setProgress(1);
        assertEquals(5, Methods.SEEK_BAR_NUMBER);
        assertEquals("Shake Label:5", label.getText().toString());
    }

    @Test
    public void flashItemSwitchesAndIsKept() {
        MainActivity main = startMain();
        assertEquals("Flash Off", navItem(main, R.id.action_flash).getTitle().toString());
        tap(main, R.id.action_flash);
        assertEquals("Flash On", navItem(main, R.id.action_flash).getTitle().toString());
        assertTrue(Methods.getFlashStatus(app));
        // A new main screen reads the stored flag, so the title survives a restart.
        assertEquals("Flash On", navItem(startMain(), R.id.action_flash).getTitle().toString());

        tap(main, R.id.action_flash);
        assertEquals("Flash Off", navItem(main, R.id.action_flash).getTitle().toString());
        assertFalse(Methods.getFlashStatus(app));
    }

    @Test
    public void musicItemAsksForStorageThenPicksTone() {
        MainActivity main = startMain();
        tap(main, R.id.action_music);
        // The permission request is the only screen that the first tap opens.
        assertEquals(Methods.ACCESS_STORAGE_PERMISSION, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // A null here shows that the first tap opened no ringtone picker.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once storage is granted, the same tap opens the system ringtone picker.
        tap(main, R.id.action_music);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Methods.getMediaUri(app));
        // A canceled pick keeps the tone that was stored before.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(tone.toString(), Methods.getMediaUri(app));
    }

    @Test
    public void lockItemSetsPin() {
        MainActivity main = startMain();
        tap(main, R.id.pinLockBT);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SetPinActivity.class.getName(), intent.getComponent().getClassName());

        SetPinActivity setPin = Robolectric.buildActivity(SetPinActivity.class, intent).setup().get();
        // A PIN of only a space is refused like an empty one, and the screen stays open.
        enterPin(setPin, " ");
        assertEquals("Please Enter Pin", ShadowToast.getTextOfLatestToast());
        assertFalse(setPin.isFinishing());
        enterPin(setPin, "1234");
        assertEquals("1234", Methods.getPin(app));
        assertEquals(Activity.RESULT_OK, shadowOf(setPin).getResultCode());
        assertTrue(setPin.isFinishing());

        // Returning RESULT_OK to the main screen turns the lock item into "Unlock".
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Unlock", navItem(main, R.id.pinLockBT).getTitle().toString());
    }
}
