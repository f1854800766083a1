/*
 * Walks the app from its launcher activity through each screen it opens by itself, printing and
 * saving what it shows rather than asserting on it. start first points http at a fresh local
 * server, then resolves the launch intent. It then loops: build the activity with Steps.open,
 * drain the main looper, print the visible texts with print and save a PNG with shoot. It then
 * waits up to 3 s for the next started activity, and the loop ends when none comes. On the splash,
 * the permission request it raises is taken off the queue and answered as granted so the flow can
 * move on.
 */
package com.briritra.skydream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as Android does, with the stand-in API server of stubs/ on this machine: the
 * manifest's application, then its launcher activity; answers the permission question, follows each screen that
 * the app opens by itself, prints its visible texts and saves a screenshot of it under target/screens.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Steps.server();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // screen numbers the output and file names from 1; a null intent from Steps.next ends the
        // walk.
        for (int screen = 1; intent != null; screen++) {
            Activity activity = Steps.open(intent);
            Steps.idle();
            System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            shoot(activity.getWindow().getDecorView(), screen + "-" + activity.getClass().getSimpleName());
            if (activity instanceof Welcome) {
                // next(0) removes the permission request from the started-activity queue, so the
                // later next(3000) does not mistake it for the next screen.
                System.out.println("   asks: " + Steps.next(0).getAction() + " (answered: granted)");
                // Request code 123 is the same code Steps.startWelcome answers with; only the
                // permission result differs.
                activity.onRequestPermissionsResult(123, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            intent = Steps.next(3000);
        }
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; each printed text is indented three spaces under its screen
        // heading.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void shoot(View root, String name) throws Exception {
        // The decor view's laid-out size gives the bitmap size; a view of zero width or height
        // would be rejected by createBitmap. Native graphics mode makes draw paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use; a file of the same name from an earlier run is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }
}
