/*
 * Finds every activity this app registers for the launcher and builds each from its launcher
 * intent. It runs the service intents each screen started, then lays the window out at 720 by 1280
 * pixels, which is 360 by 640 dp at xhdpi's 2x scale. For each screen it then prints the visible
 * text and writes a PNG of the window. visibleText walks the view tree depth first, leaving out
 * any view that is not VISIBLE together with everything below it.
 */
package com.mivorio.dev628657.app617728;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way a device would, with Robolectric as the host: every launcher screen of
 * the manifest is created with the app's services bound, the services it starts are run, then its
 * visible text is printed and a picture of it saved to target/start-Screen.png.
 * Run with: mvn -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestHost.app().getPackageName());
        TestHost.bind(new Intent("com.mivorio.dev628657.app617728.audio.action.START", null, TestHost.app(), AudioService.class), AudioService.class);
        TestHost.bind(new Intent(TestHost.app(), AudioCacheService.class), AudioCacheService.class);
        TestHost.decoder(3000);
        // The playlist's "Local radio" entry and its track info are served by the station stand-in.
        StationStandIn station = new StationStandIn(8000, 32, 64, "Tone").start();
        for (ResolveInfo info : TestHost.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            // asSubclass throws if a launcher entry is not an Activity.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // Each screen gets a copy of the launcher intent aimed at itself, so it starts just as
            // a tap on its icon would start it.
            Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(TestHost.app(), screen.getName()))
                    .setup().get();
            // The count of service intents run is printed in the screen's heading line.
            int ran = TestHost.runStartedServices();
            View root = activity.getWindow().getDecorView();
            // Lays the screen out, then gives its background work (image decoding) a second.
            for (int i = 0; i < 10; i++) {
                // EXACTLY forces the window to the full bitmap size, whatever its views ask for.
                root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 720, 1280);
                Thread.sleep(100);
                TestHost.idle();
            }

            StringBuilder text = new StringBuilder();
            visibleText(root, text);
            System.out.println("== " + screen.getSimpleName() + " (" + ran + " service intents run)" + text);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; each screen's simple name keeps the
            // files apart.
            try (OutputStream out = new FileOutputStream("target/start-" + screen.getSimpleName() + ".png")) {
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        station.stop();
    }

    /** Every shown text, and the description of each shown image button, one a line. */
    private static void visibleText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text adds nothing; a Button is a TextView, so the image-button
        // branch only sees views that are not text views.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            out.append("\n  [").append(view.getContentDescription()).append(']');
        }
        // Children are visited in drawing order, so the printed lines follow the layout's
        // structure.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
