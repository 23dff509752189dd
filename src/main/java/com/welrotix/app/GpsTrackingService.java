/*
 * Runs a foreground service that reports a driver's position to a backend while the driver is
 * marked online and a trip is active. Two paths feed it: location-manager callbacks post each
 * accepted fix at once, and a 60-second main-thread loop asks the server for the current trip,
 * then runs safety checks for GPS staleness, arrival, fatigue, speed and long stops. Every network
 * call runs on its own background thread, and any failure is swallowed. SharedPreferences is the
 * shared state: it holds the driver id, token, last fix and per-alert "already shown" markers, so
 * each alert fires once per state change.
 */
package com.welrotix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Work starts in onCreate, not onStartCommand, so the loop and the location listener are set up
 * once per service instance. They are torn down either in onDestroy or when the server reports
 * that no trip is active.
 */
public class GpsTrackingService extends Service {

    /**
     * One channel carries both the ongoing tracking notification and every alert. It is created
     * with low importance, which plays no sound, so each alert plays the default ringtone itself.
     */
    private static final String CHANNEL_ID = "heavy_driver_gps";
    private static final int NOTIFICATION_ID = 1101;
    /**
     * Read once when the class loads: a JVM system property overrides it, otherwise the built-in
     * default base URL is used.
     */
    static final String API_BASE = System.getProperty("roadfleet.api", "https://api.roadfleet.example");

    private static final String PREFS = "heavy_driver_prefs";
    /**
     * Two minutes. isLocationGood rejects fixes older than this, and getBestKnownLocation prefers
     * fixes within it.
     */
    private static final long MAX_LOCATION_AGE_MS = 2 * 60 * 1000L;
    /**
     * A fix whose reported accuracy radius exceeds 60 m is rejected; a fix with a 45 m radius
     * passes.
     */
    private static final float MAX_ACCEPTABLE_ACCURACY_METERS = 60f;

    /**
     * Bound to the main looper, so the polling loop runs on the UI thread. Its network work is
     * therefore pushed onto new threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both fields are null until startLiveLocationUpdates succeeds, and stopLiveLocationUpdates
     * sets them back to null.
     */
    private LocationManager liveLocationManager;
    private LocationListener liveLocationListener;
    /**
     * Trimmed, so a stored token made only of whitespace counts as missing.
     */
    private String driverAuthToken() {
        return prefs().getString("driver_auth_token", "").trim();
    }

    /**
     * Throws instead of sending an unauthenticated request. Every caller runs inside a catch-all,
     * so a missing token just aborts that request quietly.
     */
    private void applyDriverAuthorization(HttpURLConnection conn) throws Exception {
        String token = driverAuthToken();
        if (token.isEmpty()) throw new Exception("OTP authentication is required");
        conn.setRequestProperty("Authorization", "Bearer " + token);
    }
    /**
     * Cleared both by onDestroy and by the worker thread when the trip ends. The loop checks it
     * before doing any work.
     */
    private boolean running = false;

    /**
     * Fetched fresh on every use rather than cached. Edits go through apply(), so they are written
     * asynchronously.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }


    /**
     * The channel must exist before the notification that uses it is built, and startForeground
     * must be called promptly after a foreground-service start, which is why both come first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Heavy Driver")
                .setContentText("ردیابی موقعیت سفر فعال است")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .build();

        startForeground(NOTIFICATION_ID, n);
        running = true;
        // Silently does nothing without location permission. In that case the 60-second loop is
        // the only path left, and its getBestKnownLocation call also returns null.
        startLiveLocationUpdates();
        // post runs the first iteration on the next main-loop pass, not after a 60-second delay.
        handler.post(loop);
    }

    /**
     * Accepts a fix only if it exists, reports accuracy within 60 m, and is at most two minutes
     * old either way. It also rejects a fix that is much worse than the last saved one.
     */
    private boolean isLocationGood(Location location) {
        if (location == null) return false;
        // A fix with no accuracy value is rejected outright, since the radius check below needs
        // it.
        if (!location.hasAccuracy()) return false;

        if (location.getAccuracy() > MAX_ACCEPTABLE_ACCURACY_METERS) {
            return false;
        }

        // Math.abs also rejects fixes stamped more than two minutes in the future, for example
        // when the device clock differs from the provider time.
        long ageMs = Math.abs(System.currentTimeMillis() - location.getTime());
        if (ageMs > MAX_LOCATION_AGE_MS) return false;

        // These values are written only by the live listener. Float.MAX_VALUE and 0 mean nothing
        // has been saved yet, and the guard below then skips the comparison.
        float lastAccuracy = prefs().getFloat("driver_last_accuracy", Float.MAX_VALUE);
        long lastSaved = prefs().getLong("driver_last_location_time", 0L);

        if (lastSaved > 0) {
            long gapMs = System.currentTimeMillis() - lastSaved;
            // Within 15 s of the last saved fix, a radius more than 1.5 times the previous one is
            // rejected. If the last fix was 20 m, a new 40 m fix fails because 40 > 30.
            if (gapMs < 15000 && location.getAccuracy() > lastAccuracy * 1.5f) {
                return false;
            }
        }

        return true;
    }

    /**
     * The listener is created on the main thread, so its callbacks arrive on the main looper. Both
     * providers share the same listener, so a fix from either one goes through the same filter and
     * send.
     */
    private void startLiveLocationUpdates() {
        // Either fine or coarse permission is enough. Only when both are missing does the method
        // return without registering anything.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            liveLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // Each accepted fix is saved before it is sent. The saved accuracy and time then act
            // as the baseline for isLocationGood's comparison on the next fix.
            liveLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!isLocationGood(location)) return;

                    // A negative id, including the -1 default when no driver is stored, means the
                    // driver is offline, so the fix is neither saved nor sent.
                    int activeDriverId = prefs().getInt("online_driver_id", -1);
                    if (activeDriverId < 0) return;

                    prefs().edit()
                            .putString("driver_last_lat", String.valueOf(location.getLatitude()))
                            .putString("driver_last_lon", String.valueOf(location.getLongitude()))
                            .putFloat("driver_last_accuracy", location.getAccuracy())
                            .putLong("driver_last_location_time", System.currentTimeMillis())
                            .apply();

                    // The post runs on a new thread because the callback runs on the main thread,
                    // where Android forbids network I/O.
                    new Thread(() -> sendLocation(activeDriverId, location)).start();
                }
            };

            // Updates arrive at most every 30 s and only after 20 m of movement. A provider
            // disabled at this moment is not registered, and nothing here registers it later.
            if (liveLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                liveLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        30000,
                        20,
                        liveLocationListener
                );
            }

            // Network positions are requested too, so a fix can still come in when GPS is off or
            // has no signal.
            if (liveLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                liveLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        30000,
                        20,
                        liveLocationListener
                );
            }
        } catch (Exception ignored) {}
    }

    /**
     * Safe to call more than once, because the null checks skip removal after the first call.
     */
    private void stopLiveLocationUpdates() {
        try {
            if (liveLocationManager != null && liveLocationListener != null) {
                liveLocationManager.removeUpdates(liveLocationListener);
            }
        } catch (Exception ignored) {}
        // The fields are cleared even if removeUpdates threw, so a second call does nothing.
        liveLocationListener = null;
        liveLocationManager = null;
    }


    /**
     * Re-posts itself every 60 s. Once running is false, the next run returns before re-posting,
     * which ends the chain.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!running) return;

            updateLocationIfTripActive();
            // The delay counts from the moment the worker thread is started, not from when it
            // finishes, so slow requests can overlap the next cycle.
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Per cycle: the trip check, the server GPS alert, a local fix check, then the watchdog,
     * location send, arrival, fatigue and speed alerts, and the stop prompt. Any exception stops
     * the rest of that cycle.
     */
    private void updateLocationIfTripActive() {
        int driverId = prefs().getInt("online_driver_id", -1);
        if (driverId < 0) return;

        // A fresh thread runs each cycle so the main-looper handler never blocks on HTTP.
        new Thread(() -> {
            try {
                // First check if driver is in active trip
                URL url = new URL(API_BASE + "/drivers/" + driverId + "/current-trip");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                applyDriverAuthorization(conn);

                int status = conn.getResponseCode();
                // Any status other than exactly 200 skips the cycle without stopping the service.
                // Only an explicit inactive trip ends tracking.
                if (status != 200) {
                    conn.disconnect();
                    return;
                }

                StringBuilder resp = new StringBuilder();
                String line;
                // The body is read line by line and joined without newlines, which is enough for
                // JSON parsing.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    while ((line = br.readLine()) != null) resp.append(line);
                } finally {
                    conn.disconnect();
                }

                JSONObject trip = new JSONObject(resp.toString());

                // A missing "active" field counts as inactive, so a 200 response without it also
                // shuts the service down.
                if (!trip.optBoolean("active", false)) {
                    // Trip is not active, stop service
                    running = false;
                    // Called from the worker thread. Handler accepts this, and it removes the
                    // already-queued next run of loop.
                    handler.removeCallbacksAndMessages(null);
                    stopLiveLocationUpdates();
                    stopForeground(true);
                    stopSelf();
                    return;
                }

                // The backend's GPS status alerts even when there is no good fix.
                checkGpsConnectivityAlert(driverId);
                // Trip is active, get current location and send
                Location location = getBestKnownLocation(this);
                // The server GPS check above has already run, but the location-dependent checks
                // below are skipped when no acceptable last-known fix exists.
                if (!isLocationGood(location)) return;

                // Runs before sendLocation, so it measures how long ago the previous successful
                // send was, not the send about to happen.
                checkLocalGpsWatchdog();
                sendLocation(driverId, location);
                checkArrivalAlerts(driverId);
                checkFatigueAlert(driverId);
                checkSpeedSafetyAlert(driverId);
                // The trip id comes from the same response that confirmed the trip is active. A
                // missing id (-1) skips only the stop prompt.
                int activeTripId = trip.optInt("trip_id", -1);
                if (activeTripId >= 0) checkStopReasonPrompt(driverId, activeTripId);

            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Classifies how long ago the last successful location post was: under 2 min is online, 2 to 5
     * min is stale, 5 min or more is offline. It alerts only when the state changes.
     */
    private void checkLocalGpsWatchdog() {
        try {
            long lastSuccess = prefs().getLong("foreground_gps_last_success", 0L);
            // Zero means no send has succeeded yet, so there is nothing to measure.
            if (lastSuccess <= 0L) return;
            long ageMs = System.currentTimeMillis() - lastSuccess;
            // Example: a last success 150000 ms ago is at least 120000 but under 300000, so the
            // state is "stale" and sec becomes 150.0.
            String newState = ageMs >= 300000L ? "offline" : (ageMs >= 120000L ? "stale" : "online");
            String previous = prefs().getString("local_gps_watchdog_state", "online");
            // Returning to online only resets the stored state and shows no notification, so the
            // next stale period will alert again.
            if ("online".equals(newState)) {
                if (!"online".equals(previous)) prefs().edit().putString("local_gps_watchdog_state", "online").apply();
                return;
            }
            // The same non-online state as last time is not repeated. A driver stuck offline gets
            // one alert, not one per minute.
            if (newState.equals(previous)) return;
            prefs().edit().putString("local_gps_watchdog_state", newState).apply();
            double sec = ageMs / 1000.0;
            if ("stale".equals(newState)) {
                String msg = "حدود " + String.format("%.0f", sec) + " ثانیه از آخرین ارسال موفق موقعیت گذشته است.";
                showGpsConnectivityNotification(1601, "رودی — موقعیت GPS به\u200cروز نیست", msg);
                // The server event is posted only for an online driver id. The notification above
                // is shown either way.
                int driverId = prefs().getInt("online_driver_id", -1); if (driverId >= 0) postSafetyEvent(driverId, "gps_stale", "warning", msg, sec);
            } else if ("offline".equals(newState)) {
                String msg = "حدود " + String.format("%.0f", sec) + " ثانیه است که ارسال موفق موقعیت انجام نشده. GPS یا اینترنت را بررسی کنید.";
                showGpsConnectivityNotification(1602, "رودی — ارتباط موقعیت قطع شده", msg);
                int driverId = prefs().getInt("online_driver_id", -1); if (driverId >= 0) postSafetyEvent(driverId, "gps_offline", "high", msg, sec);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Asks the server to classify this driver's location freshness with the same 120 s and 300 s
     * limits as the local watchdog. It shares notification ids 1601/1602 with the watchdog, so one
     * replaces the other.
     */
    private void checkGpsConnectivityAlert(int driverId) {
        try {
            URL url = new URL(API_BASE + "/drivers/" + driverId + "/gps-status?stale_seconds=120&offline_seconds=300");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000); conn.setReadTimeout(5000); conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            StringBuilder response = new StringBuilder(); String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = br.readLine()) != null) response.append(line);
            } finally { conn.disconnect(); }
            JSONObject data = new JSONObject(response.toString());
            // A missing state defaults to offline, so a reply without one raises the offline alert
            // if that is new.
            String current = data.optString("state", "offline");
            // -1 marks an unknown age. The offline text below uses it to choose a message with no
            // seconds count.
            double age = data.optDouble("age_seconds", -1);
            String last = prefs().getString("last_gps_connectivity_state", "online");
            if ("online".equals(current)) {
                if (!"online".equals(last)) prefs().edit().putString("last_gps_connectivity_state", "online").apply();
                return;
            }
            // The stored state is separate from the watchdog's key, so the server path and the
            // local path each de-duplicate on their own.
            if (current.equals(last)) return;
            prefs().edit().putString("last_gps_connectivity_state", current).apply();
            if ("stale".equals(current)) {
                showGpsConnectivityNotification(1601, "رودی — موقعیت GPS به\u200cروز نیست",
                    "بیش از " + String.format("%.0f", age) + " ثانیه از آخرین موقعیت گذشته است. وضعیت GPS و اینترنت را بررسی کنید.");
            } else if ("offline".equals(current)) {
                showGpsConnectivityNotification(1602, "رودی — ارتباط موقعیت قطع شده",
                    age >= 0 ? "حدود " + String.format("%.0f", age) + " ثانیه است که موقعیت جدید دریافت نشده. GPS و اتصال اینترنت را بررسی کنید." : "هنوز موقعیت GPS معتبری دریافت نشده است.");
            }
        } catch (Exception ignored) {}
    }

    /**
     * The PendingIntent request code equals the notification id, so the 1601 and 1602 alerts each
     * keep their own intent instead of overwriting one shared intent.
     */
    private void showGpsConnectivityNotification(int notificationId, String title, String text) {
        try {
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            // FLAG_UPDATE_CURRENT replaces any existing intent for the same request code.
            PendingIntent pi = PendingIntent.getActivity(this, notificationId, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.ic_dialog_alert).setAutoCancel(true).setContentIntent(pi).build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, n);
            // The channel's low importance makes no sound, so this ringtone is the only audible
            // cue.
            playAlertSound();
        } catch (Exception ignored) {}
    }


    /**
     * The server judges speed against 90 km/h with a 5 km/h margin and returns normal, near_limit
     * or overspeed. The same state-change de-duplication as the GPS checks applies.
     */
    private void checkSpeedSafetyAlert(int driverId) {
        try {
            URL url = new URL(API_BASE + "/drivers/" + driverId + "/speed-safety?speed_limit_kmh=90&warning_margin_kmh=5");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000); conn.setReadTimeout(5000); conn.setRequestMethod("GET"); applyDriverAuthorization(conn);
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            StringBuilder response = new StringBuilder(); String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = br.readLine()) != null) response.append(line);
            } finally { conn.disconnect(); }
            JSONObject data = new JSONObject(response.toString());
            // An unknown state string is stored as the last state but shows nothing, since only
            // the two named states below post alerts.
            String current = data.optString("state", "normal");
            double speed = data.optDouble("speed_kmh", 0);
            double limit = data.optDouble("speed_limit_kmh", 90);
            String last = prefs().getString("last_speed_safety_state", "normal");
            // Going back to normal clears the memory, so the next overspeed alerts again. Moving
            // straight from near_limit to overspeed also alerts, because the state has changed.
            if ("normal".equals(current)) {
                if (!"normal".equals(last)) prefs().edit().putString("last_speed_safety_state", "normal").apply();
                return;
            }
            if (current.equals(last)) return;
            prefs().edit().putString("last_speed_safety_state", current).apply();
            if ("near_limit".equals(current)) {
                String message = "سرعت فعلی " + String.format("%.0f", speed) + " کیلومتر بر ساعت است. به حد تعیین\u200cشده نزدیک شده\u200cاید.";
                showSpeedNotification(1501, "رودی — نزدیک حد سرعت", message);
                // The speed is passed as the event's value. postSafetyEvent fetches the current
                // trip again to find which trip the event belongs to.
                postSafetyEvent(driverId, "near_speed_limit", "warning", message, speed);
            } else if ("overspeed".equals(current)) {
                String message = "سرعت فعلی " + String.format("%.0f", speed) + " کیلومتر بر ساعت است و از حد " + String.format("%.0f", limit) + " بیشتر شده. سرعت را کاهش دهید.";
                showSpeedNotification(1502, "رودی — هشدار سرعت", message);
                postSafetyEvent(driverId, "overspeed", "high", message, speed);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same build as showGpsConnectivityNotification, with ids 1501 and 1502 as both notification
     * id and request code.
     */
    private void showSpeedNotification(int notificationId, String title, String text) {
        try {
            PendingIntent pi = PendingIntent.getActivity(this, notificationId, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(notificationId, n);
            playAlertSound();
        } catch (Exception ignored) {}
    }

    /**
     * Makes two requests: a GET of the current trip to get its id, then a POST of the event JSON.
     * If the trip is inactive, has no id, or the token is missing, nothing is posted.
     */
    private void postSafetyEvent(int driverId, String type, String severity, String message, Double value) {
        try {
            URL url = new URL(API_BASE + "/drivers/" + driverId + "/current-trip");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000); conn.setReadTimeout(5000); conn.setRequestMethod("GET"); applyDriverAuthorization(conn);
            // Without a 200 response there is no trip id, so the event is dropped rather than
            // queued.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            StringBuilder response = new StringBuilder(); String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = br.readLine()) != null) response.append(line);
            } finally { conn.disconnect(); }
            JSONObject trip = new JSONObject(response.toString());
            if (!trip.optBoolean("active", false)) return;
            int tripId = trip.optInt("trip_id", -1); if (tripId < 0) return;
            JSONObject payload = new JSONObject();
            payload.put("driver_id", driverId); payload.put("event_type", type); payload.put("severity", severity); payload.put("message", message);
            // Value is a boxed Double so a null can leave it out. The callers shown always pass a
            // number, auto-boxed from a double.
            if (value != null) payload.put("value", value);
            // This last-known fix is not filtered through isLocationGood, so the coordinates may
            // be older or less accurate than the ones sent by sendLocation.
            Location location = getBestKnownLocation(this);
            if (location != null) { payload.put("latitude", location.getLatitude()); payload.put("longitude", location.getLongitude()); }
            URL eventUrl = new URL(API_BASE + "/trips/" + tripId + "/safety-events");
            HttpURLConnection eventConn = (HttpURLConnection) eventUrl.openConnection();
            eventConn.setConnectTimeout(5000); eventConn.setReadTimeout(5000); eventConn.setRequestMethod("POST"); applyDriverAuthorization(eventConn); eventConn.setDoOutput(true); eventConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // getResponseCode is called only to complete the exchange. Its result is ignored, so a
            // rejected event is never retried.
            byte[] body = payload.toString().getBytes("UTF-8"); eventConn.getOutputStream().write(body); eventConn.getOutputStream().close(); eventConn.getResponseCode(); eventConn.disconnect();
        } catch (Exception ignored) {}
    }

    /**
     * Alerts once when the server reports the driver is driving and past 120 minutes of continuous
     * driving. A flag in prefs blocks repeats until the driver has actually stopped.
     */
    private void checkFatigueAlert(int driverId) {
        try {
            URL url = new URL(API_BASE + "/drivers/" + driverId + "/driving-duration?fatigue_minutes=120");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000); conn.setReadTimeout(5000); conn.setRequestMethod("GET"); applyDriverAuthorization(conn);
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            StringBuilder response = new StringBuilder(); String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = br.readLine()) != null) response.append(line);
            } finally { conn.disconnect(); }
            JSONObject data = new JSONObject(response.toString());
            boolean fatigueDue = data.optBoolean("fatigue_due", false);
            boolean driving = data.optBoolean("driving", false);
            double minutes = data.optDouble("continuous_driving_minutes", 0);
            // An alert needs both fatigue_due and driving to be true. Either missing from the
            // reply counts as false.
            if (!fatigueDue || !driving) {
                // The flag is reset only when the driver is not driving and at most 0.1 minutes of
                // continuous driving remain. A short pause that leaves, say, 30 minutes on the
                // counter keeps the alert suppressed.
                if (!driving && minutes <= 0.1) {
                    prefs().edit().remove("fatigue_alert_sent").apply();
                }
                return;
            }
            // The flag is set before notifying, so a failure during notification or posting does
            // not cause a retry on the next cycle.
            boolean alreadySent = prefs().getBoolean("fatigue_alert_sent", false);
            if (!alreadySent) {
                prefs().edit().putBoolean("fatigue_alert_sent", true).apply();
                showFatigueNotification(minutes);
                postSafetyEvent(driverId, "fatigue", "warning", "هشدار خستگی و رانندگی پیوسته", minutes);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Uses fixed id 1401, so a new fatigue notice replaces an old one that has not been dismissed.
     */
    private void showFatigueNotification(double minutes) {
        try {
            PendingIntent pi = PendingIntent.getActivity(this, 1401, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String message = "رودی: حدود " + String.format("%.0f", minutes) + " دقیقه پیوسته رانندگی کرده\u200cاید. در اولین محل امن توقف کنید و استراحت داشته باشید.";
            Notification n = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("رودی — زمان استراحت")
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(1401, n);
            playAlertSound();
        } catch (Exception ignored) {}
    }

    /**
     * Prompts the driver for a reason when the server reports a stop of at least 15 minutes within
     * 80 m. It prompts at most once per place per trip, and not for a place already answered.
     */
    private void checkStopReasonPrompt(int driverId, int tripId) {
        try {
            URL url = new URL(API_BASE + "/trips/" + tripId + "/stop-status?min_minutes=15&radius_meters=80");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000); conn.setReadTimeout(5000); conn.setRequestMethod("GET"); applyDriverAuthorization(conn);
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            StringBuilder response = new StringBuilder(); String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = br.readLine()) != null) response.append(line);
            } finally { conn.disconnect(); }
            JSONObject data = new JSONObject(response.toString());
            // A missing center defaults to 0,0. That only affects the distance comparisons below.
            if (!data.optBoolean("stopped", false)) return;
            double lat = data.optDouble("center_latitude", 0);
            double lng = data.optDouble("center_longitude", 0);
            double minutes = data.optDouble("duration_minutes", 0);

            // Coordinates are stored as long bits because SharedPreferences has no double type. A
            // default of 999, impossible for a latitude or longitude, marks "nothing stored".
            int lastTripId = prefs().getInt("last_stop_prompt_trip_id", -1);
            double lastLat = Double.longBitsToDouble(prefs().getLong("last_stop_prompt_lat", Double.doubleToLongBits(999)));
            double lastLng = Double.longBitsToDouble(prefs().getLong("last_stop_prompt_lon", Double.doubleToLongBits(999)));
            // Same place means the same trip, a stored position, and a stop center within 0.25 km
            // of it. A stop 300 m from the last prompted one therefore prompts again.
            boolean samePlace = lastTripId == tripId
                    && lastLat != 999 && lastLng != 999
                    && distanceKm(lastLat, lastLng, lat, lng) <= 0.25;
            // These keys are only read here. A match within 0.25 km on the same trip suppresses
            // the prompt even if the last prompt was somewhere else.
            int answeredTripId = prefs().getInt("last_answered_stop_trip_id", -1);
            double answeredLat = Double.longBitsToDouble(prefs().getLong("last_answered_stop_lat", Double.doubleToLongBits(999)));
            double answeredLng = Double.longBitsToDouble(prefs().getLong("last_answered_stop_lon", Double.doubleToLongBits(999)));
            boolean answeredSamePlace = answeredTripId == tripId
                    && answeredLat != 999 && answeredLng != 999
                    && distanceKm(answeredLat, answeredLng, lat, lng) <= 0.25;
            // The new position is saved before notifying, so a repeated server report of the same
            // stop on the next cycle is suppressed.
            if (!samePlace && !answeredSamePlace) {
                prefs().edit()
                        .putInt("last_stop_prompt_trip_id", tripId)
                        .putLong("last_stop_prompt_lat", Double.doubleToRawLongBits(lat))
                        .putLong("last_stop_prompt_lon", Double.doubleToRawLongBits(lng))
                        .apply();
                showStopReasonNotification(tripId, minutes);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. Two points 0.001° of latitude
     * apart give about 0.111 km.
     */
    private double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371.0;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        // a is the squared half-chord. asin(sqrt(a)) is half the central angle, so r*2*asin gives
        // the arc length in kilometres.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return r * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * Opens MainActivity with extras asking for the stop-reason screen for this trip. CLEAR_TOP
     * and SINGLE_TOP let a running instance receive the extras instead of a new one being stacked.
     */
    private void showStopReasonNotification(int tripId, double minutes) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("show_stop_reason", true);
            intent.putExtra("stop_reason_trip_id", tripId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code and the notification id are both offset by the trip id (trip 7
            // gives 2007), so each trip gets its own PendingIntent and notification slot, above
            // the fixed alert ids 1101 to 1602.
            int reqCode = 2000 + tripId;
            // Because the request code differs per trip, FLAG_UPDATE_CURRENT cannot overwrite
            // another trip's extras.
            PendingIntent pi = PendingIntent.getActivity(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String message = "رودی: حدود " + String.format("%.0f", minutes) + " دقیقه متوقف بوده\u200cاید. دلیل توقف شما چیست؟";
            Notification n = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("رودی — دلیل توقف")
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(reqCode, n);
            playAlertSound();
        } catch (Exception ignored) {}
    }

    /**
     * Origin is checked first, then destination, and each keeps its own once-per-trip marker.
     */
    private void checkArrivalAlerts(int driverId) {
        checkOriginArrival(driverId);
        checkDestinationArrival(driverId);
    }

    /**
     * Shows a one-time alert per trip when the server reports the driver within 10 km of the trip
     * origin. The last alerted trip id is stored to stop repeats.
     */
    private void checkOriginArrival(int driverId) {
        try {
            URL url = new URL(API_BASE + "/drivers/" + driverId + "/current-trip-distance");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }

            StringBuilder response = new StringBuilder(); String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = br.readLine()) != null) response.append(line);
            } finally { conn.disconnect(); }

            JSONObject data = new JSONObject(response.toString());
            // An inactive or missing trip returns without touching the stored marker.
            if (!data.optBoolean("active", false)) return;
            int tripId = data.optInt("trip_id", -1);
            boolean inside10 = data.optBoolean("inside_origin_10km", false);
            int lastOriginAlertTripId = prefs().getInt("last_origin_alert_trip_id", -1);
            // Returns unless there is a valid trip id, the driver is inside 10 km, and this trip
            // has not already been alerted.
            if (tripId < 0 || !inside10 || tripId == lastOriginAlertTripId) return;
            String origin = data.optString("origin", "مبدأ");
            double km = data.optDouble("distance_to_origin_km", -1);
            // The marker is written before notifying. If showing fails, that trip is still treated
            // as alerted.
            prefs().edit().putInt("last_origin_alert_trip_id", tripId).apply();
            showArrivalNotification(1201, "نزدیک مبدأ", "رودی: وارد محدوده ۱۰ کیلومتری مبدأ " + origin + " شده\u200cاید. فاصله " + String.format("%.2f", km) + " کیلومتر");
        } catch (Exception ignored) {}
    }

    /**
     * The same one-time-per-trip logic as checkOriginArrival, applied to the destination with its
     * own prefs key and notification id 1202.
     */
    private void checkDestinationArrival(int driverId) {
        try {
            URL url = new URL(API_BASE + "/drivers/" + driverId + "/current-trip-destination-distance");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }

            StringBuilder response = new StringBuilder(); String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = br.readLine()) != null) response.append(line);
            } finally { conn.disconnect(); }

            JSONObject data = new JSONObject(response.toString());
            if (!data.optBoolean("active", false)) return;
            int tripId = data.optInt("trip_id", -1);
            boolean inside10 = data.optBoolean("inside_destination_10km", false);
            int lastDestinationAlertTripId = prefs().getInt("last_destination_alert_trip_id", -1);
            // A driver already inside 10 km of the destination when a trip starts is alerted on
            // the first cycle that reports it.
            if (tripId < 0 || !inside10 || tripId == lastDestinationAlertTripId) return;
            String destination = data.optString("destination", "مقصد");
            double km = data.optDouble("distance_to_destination_km", -1);
            prefs().edit().putInt("last_destination_alert_trip_id", tripId).apply();
            showArrivalNotification(1202, "نزدیک مقصد", "رودی: وارد محدوده ۱۰ کیلومتری مقصد " + destination + " شده\u200cاید. فاصله " + String.format("%.2f", km) + " کیلومتر");
        } catch (Exception ignored) {}
    }

    /**
     * The notification id doubles as the request code, keeping the origin (1201) and destination
     * (1202) intents separate.
     */
    private void showArrivalNotification(int id, String title, String text) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(android.R.drawable.ic_dialog_map)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(id, n);
            playAlertSound();
        } catch (Exception ignored) {}
    }

    /**
     * A null Ringtone, for example when no default sound is set, is skipped, and any playback
     * exception is swallowed.
     */
    private void playAlertSound() {
        try {
            android.net.Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            android.media.Ringtone r = RingtoneManager.getRingtone(this, uri);
            if (r != null) r.play();
        } catch (Exception ignored) {}
    }

    /**
     * Static and context-based, so it needs no running service instance. It returns null when
     * permission is missing, when no enabled provider has a fix, or when the location manager
     * throws.
     */
    static Location getBestKnownLocation(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        try {
            LocationManager lm = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            Location best = null;

            // Picks the fix with the smallest accuracy radius among enabled providers, a fix at
            // most MAX_LOCATION_AGE_MS old before a staler one.
            // updateLocationIfTripActive still runs it through isLocationGood.
            long now = System.currentTimeMillis();
            // getProviders(true) lists only enabled providers. A provider that throws is skipped
            // without abandoning the others.
            for (String provider : lm.getProviders(true)) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l == null) continue;

                    // Example: a GPS fix 3 minutes old with a 5 m radius loses to a network fix 30
                    // s old with a 40 m radius, because freshness is compared before accuracy.
                    boolean fresh = Math.abs(now - l.getTime()) <= MAX_LOCATION_AGE_MS;
                    boolean bestFresh = best != null && Math.abs(now - best.getTime()) <= MAX_LOCATION_AGE_MS;
                    // When both fixes are equally fresh or equally stale, the smaller accuracy
                    // radius wins. A tie keeps the earlier provider's fix.
                    if (best == null || (fresh != bestFresh ? fresh : l.getAccuracy() < best.getAccuracy())) {
                        best = l;
                    }
                } catch (Exception ignored) {}
            }

            return best;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Posts one fix as JSON. Only a 2xx reply updates the success timestamps and resets the
     * watchdog to online, which is the timestamp the stale and offline checks measure against.
     */
    private void sendLocation(int driverId, Location location) {
        try {
            URL url = new URL(API_BASE + "/drivers/" + driverId + "/location");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            JSONObject json = new JSONObject();
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            // Speed arrives in m/s and is multiplied by 3.6. 25 m/s gives 90 km/h, and a fix
            // without speed sends 0.
            float speedKmh = location.hasSpeed() ? location.getSpeed() * 3.6f : 0f;
            json.put("speed_kmh", speedKmh);
            // The speed is saved before the request, so it is stored even when the token is
            // missing or the post fails.
            prefs().edit().putFloat("driver_last_speed_kmh", speedKmh).apply();

            byte[] body = json.toString().getBytes("UTF-8");
            // Authorization is added before the output stream is opened, because request headers
            // cannot be set once the connection is writing.
            applyDriverAuthorization(conn);
            conn.getOutputStream().write(body);
            conn.getOutputStream().close();

            int status = conn.getResponseCode();
            conn.disconnect();

            // Any 2xx counts as success. Other statuses and exceptions leave the timestamps
            // unchanged, so the watchdog's age keeps growing.
            if (status >= 200 && status < 300) {
                prefs().edit()
                    .putLong("foreground_gps_last_send", System.currentTimeMillis())
                    .putLong("foreground_gps_last_success", System.currentTimeMillis())
                    .putString("local_gps_watchdog_state", "online")
                    .apply();
            }

        } catch (Exception ignored) {}
    }

    /**
     * Creating a channel that already exists with this id does not make a duplicate, so running
     * this in every onCreate is harmless.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "ردیابی سفر",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("ردیابی موقعیت راننده هنگام سفر");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The recreation runs
     * onCreate again, which restarts the loop and listener.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Binding is not supported. Returning null means clients can only start the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Mirrors the shutdown done when a trip ends, so whichever path runs first, the loop, listener
     * and foreground notification are all released.
     */
    @Override
    public void onDestroy() {
        running = false;
        // Removes any queued loop run, so no further cycle starts after destruction. A worker
        // thread already running will still finish.
        handler.removeCallbacksAndMessages(null);
        stopLiveLocationUpdates();
        stopForeground(true);
        super.onDestroy();
    }
}
