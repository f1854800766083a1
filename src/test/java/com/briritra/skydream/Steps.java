package com.briritra.skydream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The tests' shared steps: the main looper, the screens the app opens. */
final class Steps {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the app's threads at work, until the condition holds; fails after 5 s. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the app starts, waiting up to the given time; null if none. */
    static Intent next(long millis) {
        long end = System.currentTimeMillis() + millis;
        Intent intent;
        do {
            idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent == null && System.currentTimeMillis() < end && sleep());
        return intent;
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Opens the screen as Android would for that intent, by its component. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<T> type = (Class<T>) Class.forName(name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
