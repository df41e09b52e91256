package com.welrivio.stayconnected;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import org.robolectric.Robolectric;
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

    /**
     * Stores the named district from the web service's list, as the picker would, then launches
     * MainActivity and waits until its drawer holds the district's menu and a screen is shown.
     */
    public static MainActivity launch(String districtName) {
        District[][] districts = new District[1][];
        WebService.getDistricts(new IWebServiceCallback<District[]>() {
            @Override
            public void onResponse(District[] response) { districts[0] = response; }
            @Override
            public void onErrorResponse() { }
            @Override
            public ProgressBar getProgressbar() { return null; }
            @Override
            public Button getRetryButton() { return null; }
        });
        waitFor(() -> districts[0] != null);
        for (District d : districts[0]) {
            if (d.getName().equals(districtName)) {
                Common.setSelectedDistrict(d);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = activity.findViewById(R.id.navigation_list_view);
        waitFor(() -> drawer.getExpandableListAdapter().getGroupCount() > 0 && content(activity) != null);
        return activity;
    }

    public static Fragment content(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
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
