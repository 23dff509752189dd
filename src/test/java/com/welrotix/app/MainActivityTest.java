/*
 * Drives MainActivity as a driver would, finding fields and buttons by hint or label, typing,
 * clicking and then checking the latest toast, the stored preferences and what the backend
 * received. click and settle wait for the worker thread each button starts, so the toast is
 * already shown when the test reads it. The stop-reason tests open the activity with the
 * notification's extras, and the wake-word tests call the recognizer listener directly and move
 * the main looper's clock to see the delayed restarts.
 */
package com.welrotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.vosk.android.SpeechService;

public class MainActivityTest extends BackendTestCase {

    private MainActivity launch() {
        // setup runs the activity through create, start and resume, so the permission, tracking
        // and listening checks in onCreate have already run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(MainActivity activity, String label) throws Exception {
        // settle after the click waits for the thread the button started and for the toast it
        // posts.
        view(activity, label).performClick();
        settle();
    }

    @Test
    public void startWithSignedInDriverStartsTracking() throws Exception {
        // Stored before launch, so onCreate finds the token and driver id and starts tracking.
        signIn();
        launch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsTrackingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void signInByOneTimeCodeStoresTokenAndStartsTracking() throws Exception {
        MainActivity activity = launch();
        // No token is stored yet, so launch starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        view(activity, "شماره موبایل").setText("09120000001");
        click(activity, "ارسال کد");
        assertEquals("کد ورود پیامک شد.", ShadowToast.getTextOfLatestToast());
        view(activity, "کد یکبار مصرف").setText("4821");
        click(activity, "ورود");
        assertFalse(prefs().getString("driver_auth_token", "").isEmpty());
        assertEquals(1, prefs().getInt("online_driver_id", -1));
        assertEquals(GpsTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signInRefusesEmptyPhoneUnknownPhoneAndWrongCode() throws Exception {
        MainActivity activity = launch();
        // The empty phone is refused before any request.
        click(activity, "ارسال کد");
        assertEquals("شماره موبایل را وارد کنید.", ShadowToast.getTextOfLatestToast());
        // An unknown number gets a non-2xx answer, shown as not registered.
        view(activity, "شماره موبایل").setText("09129999999");
        click(activity, "ارسال کد");
        assertEquals("این شماره ثبت نشده است.", ShadowToast.getTextOfLatestToast());
        view(activity, "شماره موبایل").setText("09120000001");
        // A wrong code must leave no token key at all and start no service.
        view(activity, "کد یکبار مصرف").setText("1111");
        click(activity, "ورود");
        assertEquals("شماره یا کد ورود نادرست است.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("driver_auth_token"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private AlertDialog openStopReason() throws Exception {
        signIn();
        // The stop centre is stored as long bits, the form sendStopReason decodes with
        // longBitsToDouble; for an ordinary double the raw and non-raw bits are the same.
        prefs().edit().putLong("last_stop_prompt_lat", Double.doubleToRawLongBits(35.9))
                .putLong("last_stop_prompt_lon", Double.doubleToRawLongBits(50.9)).commit();
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("show_stop_reason", true).putExtra("stop_reason_trip_id", 7);
        // The extras make onCreate show the dialog, which is then taken as the latest dialog.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void stopReasonAnswerIsRecordedAndTheStopNotAskedAgain() throws Exception {
        AlertDialog dialog = openStopReason();
        // The dialog's only EditText is the reason field added in showStopReasonIfAsked.
        textViews(dialog.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> v instanceof EditText).findFirst().get().setText("استراحت");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("دلیل توقف ثبت شد.", ShadowToast.getTextOfLatestToast());
        JSONObject event = backend.safetyEvents.get(0);
        assertEquals("stop_reason", event.getString("event_type"));
        assertEquals("استراحت", event.getString("message"));
        assertEquals(7, event.getInt("trip_id"));
        // 35.9 comes back from the stored bits, so the answer carries the prompt's stop centre.
        assertEquals(35.9, event.getDouble("latitude"), 1e-9);

        // The service finds the same stop and asks no more.
        writeData(true, "[{\"minutes_ago\":20,\"latitude\":35.9,\"longitude\":50.9,\"speed_kmh\":0}]");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLastKnown(fix(35.9, 50.9, 10, 0));
        Robolectric.buildService(GpsTrackingService.class).create();
        settle();
        // The one report shows the service ran its tick; the missing prompt follows from the
        // answered trip and centre saved after the answer.
        assertEquals(1, backend.reports.size());
        assertNull(takeNotification(2007));
    }

    @Test
    public void emptyStopReasonIsRefused() throws Exception {
        AlertDialog dialog = openStopReason();
        // Clicking with no text: the dialog stays open and nothing is posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("دلیل توقف را بنویسید.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(backend.safetyEvents.isEmpty());
    }

    private MainActivity fillCargoForm(String destination) throws Exception {
        signIn();
        MainActivity activity = launch();
        String[] labels = {"مبدأ", "مقصد", "نوع بار", "وزن (تن)", "کرایه (تومان)", "تاریخ بارگیری", "توضیحات"};
        String[] values = {"تهران", destination, "سیمان", "24", "18000000", "1405/10/01", "فوری"};
        for (int i = 0; i < labels.length; i++) view(activity, labels[i]).setText(values[i]);
        return activity;
    }

    @Test
    public void cargoFormPostsTheCargoAtTheDriversLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLastKnown(fix(35.7, 51.4, 15, 0));
        MainActivity activity = fillCargoForm("اصفهان");
        // The spinner sits in the same column as the origin field; selection 1 must arrive as
        // vehicle_type 1.
        ViewGroup form = (ViewGroup) view(activity, "مبدأ").getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Spinner) ((Spinner) form.getChildAt(i)).setSelection(1);
        }
        click(activity, "ثبت بار");
        // The backend gives the first cargo id 1, which the toast shows.
        assertEquals("بار ثبت شد. شماره: 1", ShadowToast.getTextOfLatestToast());
        JSONObject cargo = backend.cargos.get(0);
        assertEquals(1, cargo.getInt("driver_id"));
        assertEquals(1, cargo.getInt("vehicle_type"));
        assertEquals("اصفهان", cargo.getString("destination"));
        assertEquals("فوری", cargo.getString("description"));
        // The longitude comes from the last known fix, not from typing, so 51.4 proves where the
        // location was taken from.
        assertEquals(51.4, cargo.getDouble("longitude"), 1e-9);
    }

    @Test
    public void cargoWithoutDestinationOrLocationIsNotSent() throws Exception {
        // No location permission or last fix is set here, so once the destination is filled, the
        // location check is what stops the send.
        MainActivity activity = fillCargoForm("");
        click(activity, "ثبت بار");
        assertEquals("مبدأ و مقصد را وارد کنید.", ShadowToast.getTextOfLatestToast());
        view(activity, "مقصد").setText("اصفهان");
        click(activity, "ثبت بار");
        assertEquals("موقعیت شما در دسترس نیست. GPS را بررسی کنید.", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.cargos.isEmpty());
    }

    @Test
    public void roodiAnswersTheWakeWordAndListensAgain() throws Exception {
        // An empty model directory lets listening start in this test; launch starts none yet
        // because the microphone is not granted.
        assertTrue(new File(app.getFilesDir(), "vosk-model-fa").mkdirs());
        MainActivity activity = launch();
        assertFalse(activity.roodiVoskListening);
        // Listening starts once the microphone is granted, and only once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String[] microphone = {Manifest.permission.RECORD_AUDIO};
        activity.onRequestPermissionsResult(1, microphone, new int[]{PackageManager.PERMISSION_GRANTED});
        SpeechService speechService = activity.roodiSpeechService;
        // A second grant result must not build a second service.
        activity.onRequestPermissionsResult(1, microphone, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(speechService, activity.roodiSpeechService);
        assertTrue(activity.roodiVoskListening);
        // A partial result without the wake word shows no toast.
        activity.roodiSpeechService.listener.onPartialResult("{\"partial\":\"سلام\"}");
        assertNull(ShadowToast.getTextOfLatestToast());
        // The wake word in a final result gives the toast, clears the flag and shuts the service
        // down; the restart comes 1000 ms later.
        activity.roodiSpeechService.listener.onResult("{\"text\":\"رودی کجایی\"}");
        assertEquals("رودی: بله؟", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.roodiVoskListening);
        assertNull(activity.roodiSpeechService);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.roodiVoskListening);

        // A timeout restarts after exactly 1000 ms: still off at 999 ms, on at 1000 ms.
        activity.roodiSpeechService.listener.onTimeout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(activity.roodiVoskListening);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.roodiVoskListening);

        // An error waits 3000 ms before restarting.
        activity.roodiSpeechService.listener.onError(new Exception("microphone busy"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertFalse(activity.roodiVoskListening);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.roodiVoskListening);
    }

    @Test
    public void roodiStaysOffWithoutTheModel() {
        // The microphone is granted but no model directory exists, so even 10 s of looper time
        // brings no listening.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(activity.roodiVoskListening);
    }
}
