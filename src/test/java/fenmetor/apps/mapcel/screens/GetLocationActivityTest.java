/*
 * Checks that GetLocationActivity, when the location permissions are not held, requests them and
 * finishes with RESULT_CANCELED once they are refused.
 */
package fenmetor.apps.mapcel.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import fenmetor.apps.mapcel.AppTest;
import fenmetor.apps.mapcel.model.State;

public class GetLocationActivityTest extends AppTest {

    @Test
    public void asksForThePermissionAndCancelsWhenRefused() {
        // This overrides the grant made in AppTest.startServer, so the activity finds no
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GetLocationActivity activity = start(GetLocationActivity.class,
                new Intent(app, GetLocationActivity.class).putExtra("STATE", new State()));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // Robolectric records the request without answering it, so the refusal is delivered by
        // hand with the recorded request code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
