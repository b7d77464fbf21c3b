/*
 * Launches every launcher activity the package manager resolves for this app, one after another,
 * and saves a picture of each as a PNG under target/. Each screen is built through its full
 * start-up lifecycle. The test waits until the screen's recycler list has an adapter holding at
 * least one item, then runs the main looper for 100 ms and draws the window's decor view into a
 * bitmap. Each screen is torn down before the next one is built. After the loop, the shared Host
 * is closed and MediaServer is stopped.
 */
package com.ixdelin.laguddydoresfullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README: mvn -B test -Dtest=AppStart; the plain test run leaves it out):
 * launches each launcher screen of the manifest as Android would, lets it bind its services and
 * show its playlist, and writes a PNG of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setPackage limits the query to this app's own activities, so only its launcher screens
        // are returned.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            // asSubclass throws ClassCastException if the manifest names a class that is not an
            // Activity.
            Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
            // A copy of the launcher intent gets the explicit class name, so the shared query
            // intent stays unchanged; setup() runs create, start, resume and makes the window
            // visible.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen, new Intent(launcher).setClassName(host.app, name)).setup();
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // a frame or two, as the screen would draw them; the header's size cap needs the second pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View window = controller.get().getWindow().getDecorView();
            // The size comes from the laid-out decor view, and createBitmap rejects a zero width
            // or height.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The relative "target" directory resolves against the working directory, so the files
            // land in the build output folder.
            File png = new File("target", screen.getSimpleName() + ".png").getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(name + ": " + png);
            // Finishing the screen in lifecycle order means the next screen is built with no
            // earlier activity still resumed.
            controller.pause().stop().destroy();
        }
        // Runs only once, after every screen has been captured.
        host.close();
        MediaServer.stop();
    }
}
