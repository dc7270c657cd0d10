/*
 * Tests the activity's location permission flow under Robolectric by answering the prompt it
 * raises the way the system would. answer() waits past the activity's unseen-denial window, grants
 * the permission in the shadow when asked to, and delivers the result through deliver(). Each test
 * compares the prompt it answered with the next one, using assertNotSame, to show a new prompt was
 * raised. The tests cover a grant after a denial, an interrupted prompt, and a denial that follows
 * the rationale dialog.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /** Answers the last permission prompt as the system does once the user has read it. */
    private static ShadowActivity.PermissionsRequest answer(AppDriver app, int result) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // Only fine location may be requested, so any other prompt fails the test here.
        assertArrayEquals(new String[] {FINE}, request.requestedPermissions);
        // Longer than the 500 ms in which PermissionsManager takes a denial for one the user never saw.
        AppDriver.idle(1000);
        // Unlike idle, the sleep lets real time pass as well.
        Thread.sleep(600);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is made before delivery so a later permission check by the app agrees with
            // the result it is given.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        }
        deliver(app, request.requestCode, request.requestedPermissions, new int[] {result});
        AppDriver.idle(200);
        return request;
    }

    /** Delivers a permission result to the activity as the system does. */
    private static void deliver(AppDriver app, int requestCode, String[] permissions, int[] results) {
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // A result whose who-string is "@android:requestPermissions:" is sent to the activity's
        // permission-result handler, not to onActivityResult.
        shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void aGrantAfterADenialAtStartSendsPermissionChangeAndLocationUpdatesFollow() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.Call events = app.events();
        ViewsTest.names(events);
        ShadowActivity.PermissionsRequest first = answer(app, PackageManager.PERMISSION_DENIED);
        // A different request object means the denial led to a second prompt, which is then
        // granted.
        assertNotSame(first, answer(app, PackageManager.PERMISSION_GRANTED));
        // Only one event is expected after the grant, and it reports the permission as granted.
        assertEquals(Collections.singletonList("Location/PermissionChange=true"), ViewsTest.names(events));
        // After the grant, the app must pass on a new fix as a Location/Update event.
        AppDriver.fix(-41.29, 174.78);
        AppDriver.idle(500);
        assertTrue(ViewsTest.names(events).contains("Location/Update={\"latitude\":-41.29,\"longitude\":174.78}"));
    }

    @Test
    public void anInterruptedPromptIsCancelledAndALaterRequestAsksAgain() throws Exception {
        AppDriver app = new AppDriver();
        ShadowActivity.PermissionsRequest first = shadowOf(app.activity).getLastRequestedPermission();
        // The system gives empty arrays when the prompt is interrupted.
        deliver(app, first.requestCode, new String[0], new int[0]);
        // Cancelling the prompt leaves the activity able to hand out its location manager.
        assertNotNull(app.activity.getLocationManager());
        // A report marker asks for the location it checks the report against.
        app.exec("mainmap", "addmarker", new JSONArray().put(new JSONObject(
                "{subtitle:1,title:'R1',channel_id:10,coordinate:{latitude:-36.85,longitude:174.76}}")));
        // The marker's location request raises a new prompt, not the cancelled one.
        assertNotSame(first, shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test
    public void aDenialAfterTheRationaleShowsTheFailDialog() throws Exception {
        AppDriver app = new AppDriver();
        // With the rationale flag set, a denial brings up the "Location access" dialog instead of
        // ending the flow.
        shadowOf(app.activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        ShadowActivity.PermissionsRequest first = answer(app, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location access", shadowOf(rationale).getTitle().toString());
        // Accepting the rationale asks again, and the test denies that second prompt.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertNotSame(first, answer(app, PackageManager.PERMISSION_DENIED));
        AlertDialog fail = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location access denied", shadowOf(fail).getTitle().toString());
        fail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // The fail dialog's button opens the system page for this app's settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
    }
}
