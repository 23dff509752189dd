/*
 * Builds the driver's one screen in code and runs its jobs from it: one-time-code sign-in, a cargo
 * form, answering a stop-reason prompt and a wake-word listener. Each network call goes through
 * post on a new thread, and each outcome reaches the driver as a toast through tell. Sign-in
 * stores the token and driver id in shared preferences, and any later start with both present
 * launches GpsTrackingService at once. The stop-reason answer reads the stop centre kept in the
 * same preferences and writes the answered stop back. Wake listening keeps at most one
 * SpeechService, guarded by roodiVoskListening and restarted through a single delayed Runnable on
 * the main handler.
 */
package com.welrotix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.SpeechService;

public class MainActivity extends Activity {

    /**
     * Preferences file that holds the sign-in and stop keys; the tests open it by this same name,
     * so renaming it breaks them.
     */
    private static final String PREFS = "heavy_driver_prefs";
    /**
     * Checked one by one in onCreate, and only those still denied are asked for, in one request
     * with code 1; a granted RECORD_AUDIO in the result is what starts wake listening later.
     */
    private static final String[] RUNTIME_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Cleared by RoodiVoskRecognitionListener on an error or a timeout.
     */
    boolean roodiVoskListening = false;
    /**
     * The live recognizer session, or null after stopRoodiVoskService; each wake-word restart
     * builds a new one in its place.
     */
    SpeechService roodiSpeechService;
    /**
     * Bound to the main looper, so delayed restarts run on the UI thread, the same thread as the
     * cleanup in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once and kept, so removeCallbacks in scheduleRoodiVoskWakeRestart and onDestroy
     * matches the exact instance that was posted; a fresh method reference each time would never
     * be removed.
     */
    private final Runnable roodiWakeRestart = this::startRoodiVoskListening;

    private EditText phoneInput;
    private EditText codeInput;
    private Spinner vehicleTypeSpinner;
    /**
     * One slot per form field, filled in onCreate from the seven hints in order; createOnlineCargo
     * reads index 0 as origin and 1 as destination, so the hint order and this length must stay in
     * step.
     */
    private final EditText[] cargoInputs = new EditText[7];

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole form is one vertical column built in code; its order is the order the driver
        // sees, and the tests find fields by these hint and button texts.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        phoneInput = addInput(root, "شماره موبایل");
        addButton(root, "ارسال کد", v -> requestOtp());
        codeInput = addInput(root, "کد یکبار مصرف");
        addButton(root, "ورود", v -> verifyOtp());
        vehicleTypeSpinner = new Spinner(this);
        vehicleTypeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"تریلی", "ده\u200cچرخ", "تک"}));
        root.addView(vehicleTypeSpinner);
        String[] hints = {"مبدأ", "مقصد", "نوع بار", "وزن (تن)", "کرایه (تومان)", "تاریخ بارگیری", "توضیحات"};
        for (int i = 0; i < hints.length; i++) cargoInputs[i] = addInput(root, hints[i]);
        addButton(root, "ثبت بار", v -> createOnlineCargo());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // Collects only the permissions still denied; with none missing, no request is made.
        List<String> missing = new ArrayList<>();
        for (String permission : RUNTIME_PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);

        // Tracking starts on launch only when a non-blank token and a driver id of 0 or more are
        // both stored, which verifyOtp writes together.
        if (!prefs().getString("driver_auth_token", "").trim().isEmpty()
                && prefs().getInt("online_driver_id", -1) >= 0) {
            startForegroundService(new Intent(this, GpsTrackingService.class));
        }
        // Without the microphone yet, listening starts later from onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRoodiVoskListening();
        }
        // Covers a cold start from the stop-reason notification; onNewIntent covers the activity
        // already running.
        showStopReasonIfAsked(getIntent());
    }

    private EditText addInput(LinearLayout root, String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        root.addView(input);
        return input;
    }

    private void addButton(LinearLayout root, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        root.addView(button);
    }

    /**
     * Shows a message to the driver; safe to call from any thread.
     */
    private void tell(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Posts JSON to the backend and returns the answer, or null for a status other than 2xx.
     * Network I/O throws on the main thread, so callers run it on a thread of their own.
     */
    private JSONObject post(String path, JSONObject body, boolean withToken) throws Exception {
        // API_BASE is taken from GpsTrackingService, so sign-in, cargo and tracking all reach one
        // backend.
        HttpURLConnection conn = (HttpURLConnection) new URL(GpsTrackingService.API_BASE + path).openConnection();
        conn.setConnectTimeout(5000); conn.setReadTimeout(5000); conn.setRequestMethod("POST");
        conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The token is read from preferences on each call, so a new sign-in takes effect on the
        // next request.
        if (withToken) conn.setRequestProperty("Authorization", "Bearer " + prefs().getString("driver_auth_token", "").trim());
        // Writing the body sends the request as a POST; the stream is closed before
        // getResponseCode so the body is complete.
        conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
        conn.getOutputStream().close();
        int status = conn.getResponseCode();
        // Any status outside 200..299 gives null without reading the body, e.g. 404 and 500 alike,
        // while a refused connection or a timeout throws instead.
        if (status < 200 || status >= 300) { conn.disconnect(); return null; }
        StringBuilder response = new StringBuilder(); String line;
        // Lines are joined with no separator, which keeps the JSON valid since raw line breaks can
        // only sit between its tokens; disconnect runs in finally, so a failed read still releases
        // the connection.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            while ((line = br.readLine()) != null) response.append(line);
        } finally { conn.disconnect(); }
        return new JSONObject(response.toString());
    }

    private void requestOtp() {
        String phone = phoneInput.getText().toString().trim();
        // An empty number is refused on the UI thread before any network work.
        if (phone.isEmpty()) { tell("شماره موبایل را وارد کنید."); return; }
        new Thread(() -> {
            try {
                JSONObject answer = post("/auth/otp/request", new JSONObject().put("phone", phone), false);
                // A null answer, that is a non-2xx status, is shown as an unregistered number; an
                // exception means no answer arrived at all.
                tell(answer != null ? "کد ورود پیامک شد." : "این شماره ثبت نشده است.");
            } catch (Exception e) {
                tell("ارتباط با سرور برقرار نشد.");
            }
        }).start();
    }

    private void verifyOtp() {
        String phone = phoneInput.getText().toString().trim();
        // The code is not checked for emptiness; an empty code is sent as is and judged by the
        // backend.
        String code = codeInput.getText().toString().trim();
        if (phone.isEmpty()) { tell("شماره موبایل را وارد کنید."); return; }
        new Thread(() -> {
            try {
                JSONObject answer = post("/auth/otp/verify", new JSONObject().put("phone", phone).put("code", code), false);
                // A refused code leaves the stored token untouched and starts no tracking.
                if (answer == null) { tell("شماره یا کد ورود نادرست است."); return; }
                // Token and driver id go in one edit, so onCreate's check sees both or neither; a
                // 2xx answer missing either key throws JSONException and ends in the
                // connection-failure toast.
                prefs().edit()
                        .putString("driver_auth_token", answer.getString("token"))
                        .putInt("online_driver_id", answer.getInt("driver_id"))
                        .apply();
                startForegroundService(new Intent(this, GpsTrackingService.class));
                tell("ورود انجام شد. ردیابی سفر فعال است.");
            } catch (Exception e) {
                tell("ارتباط با سرور برقرار نشد.");
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showStopReasonIfAsked(intent);
    }

    private void showStopReasonIfAsked(Intent intent) {
        // Only intents carrying show_stop_reason open the dialog; a missing trip id becomes -1 and
        // is posted as trip -1.
        if (!intent.getBooleanExtra("show_stop_reason", false)) return;
        int tripId = intent.getIntExtra("stop_reason_trip_id", -1);
        EditText reasonInput = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("رودی — دلیل توقف")
                .setMessage("رودی: دلیل توقف شما چیست؟")
                .setView(reasonInput)
                .setPositiveButton("ارسال", null)
                .show();
        // Set after show, so that an empty answer keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String reason = reasonInput.getText().toString().trim();
            if (reason.isEmpty()) { tell("دلیل توقف را بنویسید."); return; }
            // Dismissed before the post starts, and the result comes back only as a toast, so a
            // failed send is not retried from this dialog.
            dialog.dismiss();
            new Thread(() -> sendStopReason(tripId, reason)).start();
        });
    }

    private void sendStopReason(int tripId, String reason) {
        try {
            // The stop centre that checkStopReasonPrompt stored, in the same long-bits form.
            long latBits = prefs().getLong("last_stop_prompt_lat", Double.doubleToLongBits(999));
            long lonBits = prefs().getLong("last_stop_prompt_lon", Double.doubleToLongBits(999));
            // driver_id falls back to -1 when nobody is signed in; the coordinates are the decoded
            // bits, so 999 is sent when no stop centre was stored.
            JSONObject event = new JSONObject()
                    .put("driver_id", prefs().getInt("online_driver_id", -1))
                    .put("event_type", "stop_reason").put("severity", "info").put("message", reason)
                    .put("latitude", Double.longBitsToDouble(latBits))
                    .put("longitude", Double.longBitsToDouble(lonBits));
            // Posted with the bearer token; a null answer means the event was not accepted, so
            // nothing is saved and the same stop can be asked about again.
            if (post("/trips/" + tripId + "/safety-events", event, true) == null) {
                tell("ثبت دلیل توقف انجام نشد.");
                return;
            }
            // The bits are saved exactly as read rather than re-encoded, so the answered stop
            // equals the prompt's stop centre bit for bit, and that stop is not prompted again.
            prefs().edit()
                    .putInt("last_answered_stop_trip_id", tripId)
                    .putLong("last_answered_stop_lat", latBits)
                    .putLong("last_answered_stop_lon", lonBits)
                    .apply();
            tell("دلیل توقف ثبت شد.");
        } catch (Exception e) {
            tell("ثبت دلیل توقف انجام نشد.");
        }
    }

    private void createOnlineCargo() {
        // Field texts are read here on the UI thread, since the worker thread must not touch
        // views.
        String[] texts = new String[cargoInputs.length];
        for (int i = 0; i < texts.length; i++) texts[i] = cargoInputs[i].getText().toString().trim();
        // Only origin and destination are required; the other five fields may be empty and go out
        // as empty strings.
        if (texts[0].isEmpty() || texts[1].isEmpty()) { tell("مبدأ و مقصد را وارد کنید."); return; }
        // The location is taken once, before the thread starts; with none known, nothing is sent.
        Location location = GpsTrackingService.getBestKnownLocation(this);
        if (location == null) { tell("موقعیت شما در دسترس نیست. GPS را بررسی کنید."); return; }
        // The spinner position, 0 to 2 in the order of the list in onCreate, becomes the vehicle
        // type number.
        new Thread(new OnlineCargoRunnable(this, vehicleTypeSpinner.getSelectedItemPosition(),
                texts[0], texts[1], texts[2], texts[3], texts[4], texts[5], texts[6],
                location.getLatitude(), location.getLongitude())).start();
    }

    void performCreateOnlineCargo(int vehicleTypeIndex, String origin, String destination,
                                  String cargoType, String weight, String fare, String loadingDate,
                                  String description, double latitude, double longitude) {
        try {
            // Weight and fare stay the texts as typed, not numbers, so the backend gets "24"
            // rather than 24.
            JSONObject cargo = new JSONObject()
                    .put("driver_id", prefs().getInt("online_driver_id", -1))
                    .put("vehicle_type", vehicleTypeIndex)
                    .put("origin", origin).put("destination", destination).put("cargo_type", cargoType)
                    .put("weight", weight).put("fare", fare).put("loading_date", loadingDate)
                    .put("description", description)
                    .put("latitude", latitude).put("longitude", longitude);
            JSONObject created = post("/online-cargos", cargo, true);
            // optInt gives 0 when the answer has no id, so a 2xx answer without one still reports
            // success with number 0.
            tell(created != null ? "بار ثبت شد. شماره: " + created.optInt("id") : "ثبت بار انجام نشد.");
        } catch (Exception e) {
            tell("ثبت بار انجام نشد.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted RECORD_AUDIO acts here; a repeated grant is harmless because
        // startRoodiVoskListening returns while already listening.
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                startRoodiVoskListening();
            }
        }
    }

    private void startRoodiVoskListening() {
        // The flag turns repeated starts into no-ops, so at most one SpeechService is live; a
        // wake-word restart works only because the caller clears it first.
        if (roodiVoskListening) return;
        try {
            // The model must already be in the app's files directory under this name; nothing here
            // puts it there.
            Model model = new Model(new File(getFilesDir(), "vosk-model-fa").getAbsolutePath());
            // The recognizer and the audio service are given the same 16000 Hz rate.
            roodiSpeechService = new SpeechService(new Recognizer(model, 16000f), 16000f);
            roodiSpeechService.startListening(new RoodiVoskRecognitionListener(this));
            // Set only after startListening returns, so a failure above leaves the flag false and
            // a later call can try again.
            roodiVoskListening = true;
        } catch (IOException e) {
            // Without the model, wake listening stays off until the next start.
        }
    }

    private void stopRoodiVoskService() {
        // Set to null after shutdown, so a second call, such as onDestroy after a restart was
        // scheduled, does nothing.
        if (roodiSpeechService != null) {
            roodiSpeechService.shutdown();
            roodiSpeechService = null;
        }
    }

    /**
     * Replaces any pending restart with one after delayMs, the old SpeechService shut down first.
     */
    void scheduleRoodiVoskWakeRestart(long delayMs) {
        // Removing first keeps at most one restart pending, however often this is called.
        handler.removeCallbacks(roodiWakeRestart);
        // The old session is shut down now rather than at restart time, so no recognizer runs
        // during the delay.
        stopRoodiVoskService();
        handler.postDelayed(roodiWakeRestart, delayMs);
    }

    /**
     * Takes Vosk's JSON, {"partial": ...} or {"text": ...}; the wake word stops listening, Roodi
     * answers and listening starts again after 1000 ms.
     */
    void handleRoodiVoskHypothesis(String hypothesis) {
        try {
            JSONObject result = new JSONObject(hypothesis);
            // partial is used when present, text only when partial is absent; a result whose
            // chosen string lacks the wake word returns here, as does unparseable input through
            // the catch.
            if (!result.optString("partial", result.optString("text", "")).contains("رودی")) return;
        } catch (Exception e) {
            return;
        }
        // Cleared before scheduling, since the restart's startRoodiVoskListening returns at once
        // while the flag is set.
        roodiVoskListening = false;
        tell("رودی: بله؟");
        scheduleRoodiVoskWakeRestart(1000L);
    }

    @Override
    protected void onDestroy() {
        // The pending restart is removed before shutdown, so a delayed restart cannot build a new
        // SpeechService after the activity is gone.
        handler.removeCallbacks(roodiWakeRestart);
        stopRoodiVoskService();
        super.onDestroy();
    }
}
