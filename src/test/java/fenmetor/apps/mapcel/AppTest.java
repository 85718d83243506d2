/*
 * Base class for the Robolectric tests: before each test it grants both location permissions,
 * starts a SendServer on port 0 and stores that server's URL under SERVER_URL in the default
 * shared preferences, and after each test it stops the server. Its helpers start activities and
 * run the main looper's pending work, insert rows straight into the app's SQLite database, and
 * write files. `child` stands in for the system when a caller starts an activity for a result.
 * Because `child` takes the caller's next started-for-result intent, calls to it must follow the
 * order in which the caller starts its children, as `locateAndSend` does with GetLocationActivity
 * and then SendActivity.
 */
package fenmetor.apps.mapcel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import fenmetor.apps.mapcel.model.PrecaptureDS;
import fenmetor.apps.mapcel.screens.GetLocationActivity;
import fenmetor.apps.mapcel.screens.SendActivity;
import server.SendServer;

/**
 * Each test runs with the location permission held and the stand-in server on a free loopback
 * port, set as the app's SERVER_URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected SendServer server;

    @Before
    public void startServer() throws IOException {
        // Permissions are granted before any activity starts; GetLocationActivityTest denies them
        // again for its own case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = new SendServer(0);
        // commit() writes synchronously, so the URL is stored before any activity started by the
        // test reads it.
        prefs().edit().putString("SERVER_URL", server.getUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through creation to a resumed, visible state; the idle() call
        // then runs whatever that posted to the main looper.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (5 s at most), for work that ends on another thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms gives the 5 s bound; if done never holds, the loop simply ends and
        // the caller's following assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Inserts a row through the app's own database, from column, value pairs. */
    protected long insert(String table, Object... pairs) {
        // Opening and closing the app's data source first puts precapture.db in place before it is
        // opened directly below.
        PrecaptureDS ds = new PrecaptureDS(app);
        ds.open();
        ds.close();
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments must alternate name, value; an odd count throws on pairs[i + 1]. Every
            // value is stored as its string, e.g. ("seq", 2) puts "2".
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        try (SQLiteDatabase db = app.openOrCreateDatabase("precapture.db", Context.MODE_PRIVATE, null)) {
            // insertOrThrow raises an SQLException on a failed insert such as a duplicate id, and
            // otherwise returns the new row id.
            return db.insertOrThrow(table, null, values);
        }
    }

    protected static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    protected void writeStatusXml() throws IOException {
        // One activity key, Intermedia, with two statuses; CambaceoActivityTest counts on these
        // two list rows.
        write(app.getFilesDir(), "Status.xml", "<statuses><activity key=\"Intermedia\">"
                + "<status name=\"01\" value=\"En sitio\"/><status name=\"02\" value=\"Ausente\"/>"
                + "</activity></statuses>");
    }

    /**
     * Like a Consumer, but the body may throw checked exceptions, which lets it call waitFor or
     * child.
     */
    protected interface Drive<T> {
        void accept(T activity) throws Exception;
    }

    /** Plays Android's part: starts what the caller asked for, drives it and hands its result back. */
    protected static <T extends Activity> T child(Activity caller, Class<T> type, Drive<T> drive) throws Exception {
        // If the caller started nothing for a result, asked is null and the next line throws.
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        T activity = start(type, asked.intent);
        drive.accept(activity);
        // The child must have finished; otherwise no result would be handed back.
        assertTrue(activity.isFinishing());
        // Passing the original intent lets the shadow match the pending request, so the caller's
        // onActivityResult gets the child's code and data.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
        return activity;
    }

    /** GetLocationActivity gets a fix from the LocationManager, then SendActivity posts it. */
    protected SendActivity locateAndSend(Activity caller) throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled so the location activity's request has a provider that
        // can deliver the simulated fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        child(caller, GetLocationActivity.class, a -> {
            // The fix is simulated only once the activity is running, so it is already listening
            // when the fix arrives.
            shadowOf(manager).simulateLocation(fix(19.4326, -99.1332));
            idle();
        });
        // Sending ends on another thread, so the looper is idled until SendActivity finishes.
        return child(caller, SendActivity.class, a -> waitFor(a::isFinishing));
    }

    protected static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The 5 m accuracy and fixed time make every fix the same apart from its coordinates.
        location.setAccuracy(5);
        location.setTime(1700000000000L);
        return location;
    }
}
