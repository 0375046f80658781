/*
 * Static helpers shared by the screens. They read and write the PIN, the picked tone URI and the
 * flash flag in one private SharedPreferences file, and they check and request the camera and
 * storage permissions. Permission checks return the current state and, when access is missing,
 * also issue the system request. The result is delivered to the calling activity's
 * onRequestPermissionsResult, which is why the context must be an Activity. Request codes and the
 * in-memory shake number live here as static fields.
 */
package com.ixneno.donottouch.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.EditText;
import android.widget.Toast;

public class Methods {

    public static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    public static final int ACCESS_STORAGE_PERMISSION = 2085;
    /**
     * Used both as the request code for the camera request and for returning from app settings, so
     * MainActivity cannot tell these two results apart by code alone.
     */
    public static int REQUEST_PERMISSION_SETTING = 1;
    public static int REQUEST_FOR_PIN = 2;
    /**
     * Mutable shared value set by the seek bar in MainActivity; it is never written to
     * preferences, so it resets to 2 when the process starts.
     */
    public static int SEEK_BAR_NUMBER = 2;

    private static SharedPreferences getSKSharedPreferences(Context context) {
        // One preferences file named after the package holds every key here, so "pin", "uri" and
        // "flash" share a namespace.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void storePin(Context context, String pin) {
        SharedPreferences prefs = getSKSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("pin", pin);
        // commit writes synchronously, so the value is on disk before the caller continues, for
        // example before SetPinActivity finishes.
        edit.commit();
    }

    public static String getPin(Context context) {
        SharedPreferences prefs = getSKSharedPreferences(context);
        // An empty string means no PIN is set; callers test isEmpty on this value to decide
        // between lock and unlock.
        return prefs.getString("pin", "");
    }

    /**
     * True when the trimmed entry is the stored PIN; otherwise a toast tells why and it is false.
     */
    public static boolean isStoredPinEntered(Context context, EditText pinET) {
        // The entry is trimmed to match SetPinActivity, which also stores the trimmed text, so
        // surrounding spaces never cause a mismatch.
        String pin = pinET.getText().toString().trim();
        if (pin.isEmpty())
            Toast.makeText(context, "Please Enter Pin", Toast.LENGTH_SHORT).show();
        else if (!pin.equals(getPin(context)))
            Toast.makeText(context, "Wrong Pin", Toast.LENGTH_SHORT).show();
        else
            return true;
        return false;
    }

    public static void setMediaUri(Context context, Uri uri) {
        SharedPreferences prefs = getSKSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // A null uri throws on toString before anything is written; MainActivity's caller catches
        // and discards that.
        edit.putString("uri", uri.toString());
        edit.commit();
    }

    public static String getMediaUri(Context context) {
        SharedPreferences prefs = getSKSharedPreferences(context);
        return prefs.getString("uri", "");
    }

    public static void setFlashStatus(Context context, boolean flashStatus) {
        SharedPreferences prefs = getSKSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("flash", flashStatus);
        edit.commit();
    }

    public static boolean getFlashStatus(Context context) {
        SharedPreferences prefs = getSKSharedPreferences(context);
        return prefs.getBoolean("flash", false);
    }

    public static boolean hasCameraPermissions(Context context) {
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat
                .checkSelfPermission(context.getApplicationContext(),
                        Manifest.permission.CAMERA)) {
            // The cast requires an Activity context. Denial returns false right away, and the
            // outcome arrives later with request code REQUEST_PERMISSION_SETTING.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION_SETTING);
            return false;
        } else
            return true;
    }

    public static boolean hasStoragePermissions(Context context) {
        // The request is issued only when both read and write are denied. If either one is
        // granted, the method returns true without requesting the other.
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat
                .checkSelfPermission(context.getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) && PackageManager.PERMISSION_GRANTED != ActivityCompat
                .checkSelfPermission(context.getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ACCESS_STORAGE_PERMISSION);
            return false;
        } else
            return true;
    }
}
