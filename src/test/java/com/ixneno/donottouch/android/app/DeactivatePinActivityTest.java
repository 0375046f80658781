/*
 * Walks the unlock flow from the main screen with a PIN stored. The lock item reads "Unlock" and
 * opens DeactivatePinActivity for a result. Empty and wrong entries leave the PIN and the screen
 * in place, and a canceled result keeps the title. The right PIN clears the stored PIN, returns
 * RESULT_OK and finishes the screen, after which the title reads "Lock".
 */
package com.ixneno.donottouch.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeactivatePinActivityTest extends AppTestBase {

    @Test
    public void unlockRemovesPinOnlyWhenItIsEntered() {
        Methods.storePin(app, "1234");
        MainActivity main = startMain();
        assertEquals("Unlock", navItem(main, R.id.pinLockBT).getTitle().toString());
        tap(main, R.id.pinLockBT);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DeactivatePinActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, because Robolectric records started activities rather
        // than launching them.
        DeactivatePinActivity unlock = Robolectric.buildActivity(DeactivatePinActivity.class, intent).setup().get();

        enterPin(unlock, "");
        assertEquals("Please Enter Pin", ShadowToast.getTextOfLatestToast());
        enterPin(unlock, "0000");
        assertEquals("Wrong Pin", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", Methods.getPin(app));
        assertFalse(unlock.isFinishing());
        // A canceled result, such as leaving by back gives, must not change the title.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("Unlock", navItem(main, R.id.pinLockBT).getTitle().toString());

        enterPin(unlock, "1234");
        // The PIN is cleared to the empty string rather than removed.
        assertEquals("", Methods.getPin(app));
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertTrue(unlock.isFinishing());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Lock", navItem(main, R.id.pinLockBT).getTitle().toString());
    }
}
