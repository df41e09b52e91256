/*
 * Starts the district server through Host.startServer and builds MainActivity with setup(). It
 * then polls until the district dialog's list has rows and every laid-out row shows a logo bitmap
 * that differs from the news placeholder. After 250 ms more of main-looper time it prints the
 * action bar and window texts, then the dialog's texts. It draws both into one PNG, with the
 * dialog centred over a dimmed screen. The server is stopped in finally, even when waiting or
 * drawing fails.
 */
package com.welrivio.stayconnected;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrivio.stayconnected.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import districtservice.DistrictWebService;

/**
 * The app's start in its host: the web-service stand-in, then the launcher activity as Android
 * would launch it. Once the district list and its logos have arrived (or, after about 15 s, not) it
 * prints the screen's title and texts and writes the window's picture to target/screen.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        DistrictWebService server = Host.startServer();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The dialog and its list can both be missing early on, so either null counts as not
            // ready yet.
            Host.waitFor(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                ListView list = dialog == null ? null : (ListView) dialog.findViewById(R.id.district_list);
                return list != null && list.getCount() > 0;
            });
            // Picasso delivers the logos on the main looper, like Volley; then they fade in for 200 ms.
            ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.district_list);
            // Rows show this placeholder until the logo arrives, so pixel equality through sameAs
            // is how a row is judged still loading.
            Bitmap placeholder = ((BitmapDrawable) activity.getDrawable(R.drawable.news_placeholder)).getBitmap();
            Host.waitFor(() -> {
                // Only rows the ListView has laid out as children are checked, not every item in
                // its adapter.
                for (int i = 0; i < rows.getChildCount(); i++) {
                    Drawable logo = ((ImageView) rows.getChildAt(i).findViewById(R.id.logo)).getDrawable();
                    // Anything other than a BitmapDrawable also counts as not loaded yet.
                    if (!(logo instanceof BitmapDrawable) || ((BitmapDrawable) logo).getBitmap().sameAs(placeholder)) {
                        return false;
                    }
                }
                return true;
            });
            // 250 ms covers the 200 ms fade with some margin, so the picture shows the logos at
            // full opacity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            ActionBar bar = activity.getSupportActionBar();
            System.out.println("Title: " + bar.getTitle() + (bar.getSubtitle() == null ? "" : " / " + bar.getSubtitle()));
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View dialogView = dialog == null ? null : dialog.getWindow().getDecorView();
            if (dialogView != null) {
                System.out.println("Dialog:");
                printTexts(dialogView);
            }

            // The bitmap takes the decor view's laid-out size, so the window must have been
            // measured by now or the size would be zero.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            screen.draw(canvas);
            if (dialogView != null) {
                // 0x99000000 is black at about 60% alpha, imitating the dim behind a dialog. The
                // translate then centres the dialog on the screen.
                canvas.drawColor(0x99000000);
                canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // The quality argument has no effect for PNG, which is lossless.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so the walk stops there. TextViews
        // with empty text print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
