package com.welrotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roadfleet.FleetBackend;

/**
 * Starts the backend stand-in at API_BASE for each test, on the sample data: driver 1 with trip 7.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {
    static final double ORIGIN_LAT = 35.6892, ORIGIN_LON = 51.3890;
    static final double DESTINATION_LAT = 36.2797, DESTINATION_LON = 50.0049;

    Application app;
    FleetBackend backend;
    private Path data;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = Files.createTempFile("fleet", ".json");
        writeData(true, "[]");
        URI api = URI.create(GpsTrackingService.API_BASE);
        backend = new FleetBackend(new InetSocketAddress(api.getHost(), api.getPort()), data);
    }

    @After
    public void stopBackend() throws Exception {
        settle();
        backend.stop();
        Files.delete(data);
    }

    /** The sample data with trip 7's active flag and driver 1's earlier reports replaced. */
    void writeData(boolean active, String reports) throws Exception {
        JSONObject sample = new JSONObject(Files.readString(Path.of("stubs/backend/sample-data.json")));
        sample.getJSONArray("drivers").getJSONObject(0).put("reports", new JSONArray(reports));
        sample.getJSONArray("trips").getJSONObject(0).put("active", active);
        Files.writeString(data, sample.toString());
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("heavy_driver_prefs", 0);
    }

    /** Signs driver 1 in at the backend and stores the token as MainActivity does. */
    void signIn() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(GpsTrackingService.API_BASE + "/auth/otp/verify").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write("{\"phone\":\"09120000001\",\"code\":\"4821\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        prefs().edit().putString("driver_auth_token", answer.getString("token"))
                .putInt("online_driver_id", answer.getInt("driver_id")).commit();
    }

    static Location fix(double lat, double lon, float accuracy, float speedMetersPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setSpeed(speedMetersPerSecond);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    void setLastKnown(Location location) {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(location.getProvider(), location);
    }

    /** Takes the notification with this id, so that a later one can be told from it. */
    Notification takeNotification(int id) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(id);
        nm.cancel(id);
        return notification;
    }

    /** Every text view under root, depth first. */
    static List<TextView> textViews(View root, List<TextView> found) {
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) textViews(((ViewGroup) root).getChildAt(i), found);
        }
        return found;
    }

    /** The text view on the screen whose text or hint is label. */
    static TextView view(Activity activity, String label) {
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (label.equals(view.getText().toString()) || label.equals(String.valueOf(view.getHint()))) return view;
        }
        throw new AssertionError("no view " + label);
    }

    /**
     * Runs the main looper and waits for the app's threads, until both are done: the looper runs
     * again after the join, for what a thread that ended meanwhile posted to it.
     */
    static void settle() throws InterruptedException {
        boolean waited = true;
        for (int round = 0; waited && round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")) {
                    thread.join(20000);
                    waited = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
