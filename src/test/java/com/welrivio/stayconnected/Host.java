package com.welrivio.stayconnected;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import districtservice.DistrictWebService;

/**
 * Plays the host's part for the start and the tests: runs the web-service stand-in on the port
 * that R.string.district_list_url names, and turns the paused main looper until a condition holds.
 */
public final class Host {

    public static DistrictWebService startServer() throws IOException {
        String url = RuntimeEnvironment.getApplication().getString(R.string.district_list_url);
        DistrictWebService server = new DistrictWebService(URI.create(url).getPort());
        server.start();
        return server;
    }

    /** Idles the main looper (50 ms of its clock a turn) until done holds, for about 15 s at most. */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
