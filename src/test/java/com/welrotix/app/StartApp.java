package com.welrotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roadfleet.FleetBackend;

/**
 * The start (README): the backend stand-in at API_BASE on the sample data, then MainActivity
 * launched as Android launches it, GpsTrackingService too once the activity starts it, and the
 * screen printed. Only `-Dtest=StartApp` runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        URI api = URI.create(GpsTrackingService.API_BASE);
        FleetBackend backend = new FleetBackend(new InetSocketAddress(api.getHost(), api.getPort()),
                Path.of("stubs/backend/sample-data.json"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            if (shadowOf(activity.getApplication()).getNextStartedService() != null) {
                Robolectric.buildService(GpsTrackingService.class).create();
            }
            BackendTestCase.settle();
            System.out.println("== " + activity.getTitle());
            for (TextView view : BackendTestCase.textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
                System.out.println(view.getText().length() > 0 ? "[" + view.getText() + "]" : "(" + view.getHint() + ")");
            }
        } finally {
            backend.stop();
        }
    }
}
