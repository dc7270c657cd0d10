/*
 * Checks the background location path end to end: sign-in schedules a job, the job and activity
 * pauses start the location service, the service uploads fixes, and boot or package-replaced
 * broadcasts restore it all. Each test starts a fresh local API server on an empty data file,
 * clears the process-wide brand, grants location permissions and launches the app through
 * AppDriver, in that order, so the activity starts with permission already held. The helpers drain
 * Robolectric's queues of started services and scheduled alarms, so each check sees only what
 * happened since the previous drain. settle is called after every step whose effects land on the
 * library's background thread.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.solvelia.android.library.info.BrandInfo;
import com.solvelia.android.library.utils.BackGroundThreadExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {
    /**
     * The folder and its data.json are deleted by JUnit after each test, so no test sees another's
     * server data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new server per test; port 0 lets the system pick a free port, read back later through
     * getPort.
     */
    private ApiServer server;
    private Application context;
    private JobScheduler jobs;
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // The brand is kept for the life of the process; each test is a fresh install.
        java.lang.reflect.Field brand = BrandInfo.class.getDeclaredField("currentBrandInfo");
        // Clearing the static field through reflection makes the next app setup choose a brand
        // anew, as on a first install.
        brand.setAccessible(true);
        brand.set(null, null);
        Path data = folder.newFile("data.json").toPath();
        // Empty reports and shapes lists give the server nothing to send, so only the HEAD log
        // changes during a test.
        Files.writeString(data, "{\"reports\":[],\"shapes\":[]}");
        server = ApiServer.start(0, data);
        context = RuntimeEnvironment.getApplication();
        // Granted before AppDriver builds the activity, so neither the activity nor the location
        // service has to ask for them.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Building the driver runs MainActivity through setup and marks its page loaded; it must
        // come after the grant above.
        app = new AppDriver();
    }

    @After
    public void stop() {
        // Stopping the server frees its port.
        server.stop();
    }

    /** app.setup against the stand-in, the brandedApp item, then login.signin. */
    private void signIn(boolean safetyApp) throws Exception {
        // The servers list points at this test's server by its real port; appId comes back later
        // as the X-AppID header.
        app.exec("App", "Setup", new JSONObject().put("servers", new JSONArray().put("http://127.0.0.1:" + server.getPort()))
                .put("brand", "demo").put("appId", "demo-app"));
        // The cached value is a JSON string; its safety_app flag decides whether the service keeps
        // running (true) or stops itself (false), as the tests below show.
        app.call("setCacheItem", new JSONArray().put("brandedApp").put("{\"safety_app\":" + safetyApp + "}"), null);
        // AuthToken and ClientID reappear on each upload as the Authorization and X-InstallationID
        // headers.
        app.exec("Login", "Signin", new JSONObject("{\"Identifier\":\"u1\",\"FirstName\":\"A\",\"LastName\":\"B\","
                + "\"Email\":\"a@b.c\",\"AuthToken\":\"tok\",\"ClientID\":\"c1\",\"TeamID\":null}"));
        // Lets the sign-in's background work, such as scheduling the job, finish before the test
        // reads its effects.
        settle();
    }

    /** The last start request for the class among those made since the previous call, or null. */
    private Intent started(Class<?> service) {
        Intent found = null;
        // getNextStartedService removes each intent it returns, so the loop empties the queue; a
        // later start of the same class overwrites an earlier one, and calling this only to
        // discard the queue is how tests forget old starts.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Robolectric never runs a started service by itself, so the service is built from the intent
     * and given create and onStartCommand with flags 0 and start id 1, as the system would.
     */
    private ServiceController<TMBLocationUpdateService> runLocationService(Intent intent) {
        ServiceController<TMBLocationUpdateService> service = Robolectric.buildService(TMBLocationUpdateService.class, intent)
                .create().startCommand(0, 1);
        // Runs the work the service posted to the main looper during start.
        AppDriver.idle(100);
        return service;
    }

    /** Whether the report download alarm was set since the previous call. */
    private boolean downloadArmed() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean armed = false;
        // Every scheduled alarm is popped even after a match, so the next call starts from an
        // empty queue; the OR makes any matching alarm among several count.
        for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = shadowOf(alarms).getNextScheduledAlarm()) != null; ) {
            // The alarm's operation is a PendingIntent; its saved intent names the component the
            // alarm will start.
            armed |= shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(TMReportDownloaderService.class.getName());
        }
        return armed;
    }

    /** The HEAD api/v4/clients requests the server recorded. */
    private JSONArray heads() {
        // The server's log endpoint answers a JSON array with one object of headers per HEAD
        // request; each call reads the whole log afresh.
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/api/v4/clients/log").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Wrapping in AssertionError lets callers use this inside assertions without declaring
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, then waits until the library's background thread has done its queue. */
    private static void settle() throws InterruptedException {
        AppDriver.idle(100);
        // If the executor runs tasks in submission order, this task runs only after the work
        // queued before it, so the latch opening means that work is done; a 20 s timeout fails the
        // test instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        BackGroundThreadExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void pausingStartsTheServiceInTheForegroundWithItsNotification() throws Exception {
        signIn(true);
        // With a safety brand signed in, pausing the activity is what requests the location
        // service's start.
        app.controller.pause();
        Intent intent = started(TMBLocationUpdateService.class);
        assertNotNull(intent);
        // The service is run from the very intent the activity sent, so extras the activity put on
        // it reach onStartCommand.
        TMBLocationUpdateService service = runLocationService(intent).get();
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertNotNull(note);
        assertEquals("com.solvelia.metservice.BackgroundHazardProtection", note.getChannelId());
        assertEquals("Lightning protection active", shadowOf(note).getContentTitle());
        assertEquals(R.drawable.ic_stat_notify, note.getSmallIcon().getResId());
        assertEquals(context.getResources().getColor(R.color.royal), note.color);
        // The ongoing flag keeps the notification from being swiped away while the service runs.
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The service stays up with a safety brand; compare the other-brand test, where it stops
        // itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uploadsTheFirstFixAndFixesMoreThan1000mFromTheLastUpload() throws Exception {
        signIn(true);
        // Started directly, without pausing the activity; the fix below is the first it sees, so
        // it is uploaded.
        runLocationService(new Intent(context, TMBLocationUpdateService.class));
        AppDriver.fix(-36.85, 174.76);
        settle();
        assertEquals(1, heads().length());
        JSONObject head = heads().getJSONObject(0);
        // The fix goes up as "latitude,longitude" in the X-Geolocation header of a HEAD request.
        assertEquals("-36.85,174.76", head.getString("X-Geolocation"));
        assertEquals("Token token=tok", head.getString("Authorization"));
        assertEquals("c1", head.getString("X-InstallationID"));
        assertEquals("demo-app", head.getString("X-AppID"));
        // 0.0027 degrees of latitude is about 0.0027 × 111 km ≈ 300 m from the uploaded -36.85,
        // under 1000 m, so the count stays 1.
        AppDriver.fix(-36.8527, 174.76); // about 300 m south
        settle();
        assertEquals(1, heads().length());
        // 0.018 degrees is about 2 km from the last upload, over 1000 m, so a second HEAD is sent.
        AppDriver.fix(-36.868, 174.76); // about 2 km south
        settle();
        assertEquals(2, heads().length());
        assertEquals("-36.868,174.76", heads().getJSONObject(1).getString("X-Geolocation"));
    }

    @Test
    public void anotherBrandStopsTheServiceAndSchedulesNoJob() throws Exception {
        // safety_app false in the cached brandedApp item is what makes this sign-in "another
        // brand".
        signIn(false);
        TMBLocationUpdateService service = runLocationService(new Intent(context, TMBLocationUpdateService.class)).get();
        // The service ends itself on start, and sign-in scheduled no job either.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void safetyBrandSchedulesJob1WhichStartsTheService() throws Exception {
        signIn(true);
        JobInfo job = jobs.getPendingJob(TMModuleUtils.JOB_ID);
        assertNotNull(job);
        assertEquals(TMBGJobIntentService.class.getName(), job.getService().getClassName());
        // 5 × 60 × 1000 = 300000 ms, so the job runs no sooner than five minutes after scheduling.
        assertEquals(5 * 60 * 1000, job.getMinLatencyMillis());
        // A persisted job survives a reboot of the device.
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        started(TMBLocationUpdateService.class); // forgets earlier starts
        // The job is done once the service is started, so it holds no wake lock after.
        assertFalse(Robolectric.buildService(TMBGJobIntentService.class).create().get().onStartJob(null));
        // Running the job is what sent the fresh start request found here.
        assertNotNull(started(TMBLocationUpdateService.class));
    }

    @Test
    public void bootAndPackageReplacedRestartTheThreeOnlyForASignedInUser() throws Exception {
        // Each broadcast is tried signed in, then signed out; the sign-in at the end of the outer
        // loop restores the user for the next action.
        signIn(true);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            for (boolean signedIn : new boolean[] {true, false}) {
                if (!signedIn) {
                    app.exec("Login", "Signout");
                }
                // Jobs, alarms and start requests left from sign-in or the previous pass are
                // cleared, so the three checks below see only this broadcast's effects.
                jobs.cancelAll();
                downloadArmed();
                started(TMBLocationUpdateService.class);
                context.sendBroadcast(new Intent(action));
                settle();
                // The action string is the assertion message, naming which broadcast failed; all
                // three effects must follow sign-in state: present when signed in, absent after
                // signout.
                assertEquals(action, signedIn, jobs.getPendingJob(TMModuleUtils.JOB_ID) != null);
                assertEquals(action, signedIn, started(TMBLocationUpdateService.class) != null);
                assertEquals(action, signedIn, downloadArmed());
            }
            signIn(true);
        }
    }
}
