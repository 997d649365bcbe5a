/*
 * Runs the app by hand against a local server. The loop replaces the current activity with each
 * one it starts, until three seconds pass with no new start. It then dumps the last screen's
 * visible texts and a PNG of its window.
 */
package jp.melvoza.nowsoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start (see README), not part of the test run: with the stand-in server running it
 * launches the launcher activity as the launcher does, lets the clock run, plays the system's
 * part for each activity started, then prints the texts on the screen it reaches and writes a
 * screenshot to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // The seed comes from the "seed" system property when it is set, else the server's
        // default; the finally stops the server even when the run fails.
        StubServer server = StubServer.start(System.getProperty("seed", StubServer.DEFAULT_SEED));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The first activity in this package that answers MAIN with the LAUNCHER category is
            // the one started.
            ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            // The intent handed to the activity names that class, as a launcher's intent does.
            launcher.setClassName(app, info.activityInfo.name);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            // Each new activity resets the deadline, so the run ends only after three quiet
            // seconds on one screen; a chain of starts keeps it going.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                // Moves the main looper's clock on by 50 ms and sleeps as long, so both posted
                // delays and real background threads make progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                // Only the current screen's starts are looked at; a start made by an earlier
                // activity is not followed.
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    System.out.println("started " + next.getComponent().getClassName());
                    screen = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                    end = System.currentTimeMillis() + 3000;
                }
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("screen " + screen.getClass().getName() + ":");
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // A relative path, so the file lands under the directory the run was started from.
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // as a whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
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
