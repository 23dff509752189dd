/*
 * Drives GpsTrackingService against the backend on its sample data, checking what it reports and
 * which notifications and safety events it raises. Each test signs driver 1 in, grants fine
 * location, sets the last known fix or the backend's earlier reports, then starts the service and
 * moves time on with tick. takeNotification cancels what it reads, so a null on a later tick
 * proves the alert was not raised again rather than merely left showing.
 */
package com.welrotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GpsTrackingServiceTest extends BackendTestCase {

    @Before
    public void signInWithLocation() throws Exception {
        // Each test runs as signed-in driver 1 with fine location granted, so the safety events
        // carry trip 7.
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Creates the service as Android does; its first tick runs at once. */
    private GpsTrackingService startService() throws Exception {
        // settle lets the first tick's network calls and their looper posts finish before the test
        // reads the backend.
        GpsTrackingService service = Robolectric.buildService(GpsTrackingService.class).create().get();
        settle();
        return service;
    }

    private void tick() throws Exception {
        // Sixty seconds of looper time run every task due in that span, then settle waits for the
        // threads they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
    }

    private String text(Notification notification) {
        // Title and text are joined, so contains finds a word in either.
        return notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void liveFixAndTickSendTheLocationUntilTheTripEnds() throws Exception {
        GpsTrackingService service = startService();
        assertEquals(1101, shadowOf(service).getLastForegroundNotificationId());
        // A live fix at 20 m/s; 20 × 3.6 gives the 72 km/h the report must carry.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(35.8, 51.0, 12, 20));
        settle();
        assertEquals(1, backend.reports.size());
        assertEquals(72, backend.reports.get(0).getDouble("speed_kmh"), 0.01);
        tick();
        assertEquals(2, backend.reports.size());

        // Trip 7 marked inactive: the next tick stops the service and the tick after it sends
        // nothing, so the count stays at 2.
        writeData(false, "[]");
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        tick();
        assertEquals(2, backend.reports.size());
    }

    @Test
    public void arrivalAlertsFireOncePerTripForOriginAndDestination() throws Exception {
        // 0.05 degrees of latitude is about 5.6 km, and the test expects that to count as arriving
        // at the origin.
        setLastKnown(fix(ORIGIN_LAT + 0.05, ORIGIN_LON, 10, 0));
        startService();
        assertTrue(text(takeNotification(1201)).contains("تهران"));
        tick();
        // The same fix on the next tick raises neither arrival notification again.
        assertNull(takeNotification(1201));
        assertNull(takeNotification(1202));
        setLastKnown(fix(DESTINATION_LAT - 0.05, DESTINATION_LON, 10, 0));
        tick();
        assertTrue(text(takeNotification(1202)).contains("قزوین"));
        tick();
        assertNull(takeNotification(1202));
    }

    @Test
    public void speedAlertsNotifyOnAChangeOnlyWithASafetyEvent() throws Exception {
        // 24 m/s is 86.4 km/h, which raises the near-limit notice and exactly one safety event.
        setLastKnown(fix(35.9, 50.9, 10, 24));
        startService();
        assertNotNull(takeNotification(1501));
        assertEquals("near_speed_limit", backend.safetyEvents.get(0).getString("event_type"));
        tick();
        assertNull(takeNotification(1501));
        assertEquals(1, backend.safetyEvents.size());
        // 30 m/s is 108 km/h; the change of level brings a new notification naming that speed and
        // an overspeed event tied to trip 7.
        setLastKnown(fix(35.9, 50.9, 10, 30));
        tick();
        assertTrue(text(takeNotification(1502)).contains("108"));
        JSONObject event = backend.safetyEvents.get(1);
        assertEquals("overspeed", event.getString("event_type"));
        assertEquals(7, event.getInt("trip_id"));
    }

    @Test
    public void fatigueAlertsOncePerDrivingStretch() throws Exception {
        // Two reports at 80 km/h, 130 and 60 minutes back, with the fix still moving at 22 m/s,
        // about 79 km/h; the alert names 130 minutes, counted from the older report.
        writeData(true, "[{\"minutes_ago\":130,\"latitude\":35.5,\"longitude\":51.0,\"speed_kmh\":80},"
                + "{\"minutes_ago\":60,\"latitude\":35.7,\"longitude\":50.9,\"speed_kmh\":80}]");
        setLastKnown(fix(35.9, 50.9, 10, 22));
        startService();
        assertTrue(text(takeNotification(1401)).contains("130"));
        assertEquals("fatigue", backend.safetyEvents.get(0).getString("event_type"));
        tick();
        assertNull(takeNotification(1401));
        assertEquals(1, backend.safetyEvents.size());
    }

    @Test
    public void backendGpsStatusRaisesStaleThenOfflineWithoutAFix() throws Exception {
        // A backend report 3 minutes old with no local fix raises the stale notice but not
        // offline; at 10 minutes, 600 seconds, it turns offline.
        writeData(true, "[{\"minutes_ago\":3,\"latitude\":35.9,\"longitude\":50.9,\"speed_kmh\":0}]");
        startService();
        assertNotNull(takeNotification(1601));
        assertNull(takeNotification(1602));
        writeData(true, "[{\"minutes_ago\":10,\"latitude\":35.9,\"longitude\":50.9,\"speed_kmh\":0}]");
        tick();
        assertTrue(text(takeNotification(1602)).contains("600"));
        tick();
        assertNull(takeNotification(1602));
    }

    @Test
    public void localWatchdogRaisesStaleThenOfflineSinceTheLastSend() throws Exception {
        writeData(true, "[{\"minutes_ago\":0,\"latitude\":35.9,\"longitude\":50.9,\"speed_kmh\":0}]");
        // A last successful send 150 s back gives stale; 400 s back gives offline, each with its
        // own safety event.
        prefs().edit().putLong("foreground_gps_last_success", System.currentTimeMillis() - 150000).commit();
        setLastKnown(fix(35.9, 50.9, 10, 0));
        startService();
        assertTrue(text(takeNotification(1601)).contains("از آخرین ارسال موفق"));
        assertEquals("gps_stale", backend.safetyEvents.get(0).getString("event_type"));
        prefs().edit().putLong("foreground_gps_last_success", System.currentTimeMillis() - 400000).commit();
        setLastKnown(fix(35.9, 50.9, 10, 0));
        tick();
        assertNotNull(takeNotification(1602));
        assertEquals("gps_offline", backend.safetyEvents.get(1).getString("event_type"));
    }

    @Test
    public void longStopAsksTheReasonOnceAndItsTapOpensMainActivity() throws Exception {
        // Two stationary reports 20 and 10 minutes back, about 33 m apart (0.0003 degrees of
        // latitude), plus a fix at the same spot, make a 20-minute stop.
        writeData(true, "[{\"minutes_ago\":20,\"latitude\":35.9,\"longitude\":50.9,\"speed_kmh\":0},"
                + "{\"minutes_ago\":10,\"latitude\":35.9003,\"longitude\":50.9,\"speed_kmh\":0}]");
        setLastKnown(fix(35.9, 50.9003, 10, 0));
        startService();
        Notification prompt = takeNotification(2007);
        assertTrue(text(prompt).contains("20 دقیقه"));
        // Tapping the prompt must open MainActivity with the extras that showStopReasonIfAsked
        // reads.
        prompt.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("show_stop_reason", false));
        assertEquals(7, opened.getIntExtra("stop_reason_trip_id", -1));
        tick();
        assertNull(takeNotification(2007));
    }

    @Test
    public void onlyAccurateFreshFixesAreSent() throws Exception {
        // A 61 m accuracy is refused, as are fixes 121 s old and 121 s ahead of the clock, so none
        // reach the backend.
        setLastKnown(fix(35.9, 50.9, 61, 0));
        startService();
        Location old = fix(35.9, 50.9, 10, 0);
        old.setTime(System.currentTimeMillis() - 121000);
        setLastKnown(old);
        tick();
        Location ahead = fix(35.9, 50.9, 10, 0);
        ahead.setTime(System.currentTimeMillis() + 121000);
        setLastKnown(ahead);
        tick();
        assertEquals(0, backend.reports.size());

        // Within 15 s of a saved 20 m fix, more than 1.5 times that radius is dropped.
        prefs().edit().putFloat("driver_last_accuracy", 20).putLong("driver_last_location_time", System.currentTimeMillis()).commit();
        // 1.5 × 20 = 30, so 31 m is dropped and exactly 30 m passes: only a radius strictly above
        // the limit is refused.
        setLastKnown(fix(35.9, 50.9, 31, 0));
        tick();
        assertEquals(0, backend.reports.size());
        setLastKnown(fix(35.9, 50.9, 30, 0));
        tick();
        assertEquals(1, backend.reports.size());
    }
}
