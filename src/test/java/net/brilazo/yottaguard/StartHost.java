package net.brilazo.yottaguard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: Robolectric is the Android host here. Starts the API server stand-in, launches
 * the launcher as Android would and prints the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    public static void main(String[] args) {
        // Request.method runs only start, so the Robolectric runner still hosts it as a test; each
        // failure's trace goes to standard error.
        Result result = new JUnitCore().run(Request.method(StartHost.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 on success and 1 otherwise, so a shell can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        TestApp.startServer();
        System.out.println("API server stand-in at " + TestApp.server.getBaseUrl());
        // launch returns the screen the splash activity starts, not the splash itself.
        Activity screen = TestApp.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
        TestApp.server.stop();
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are both skipped, together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are TextView subclasses, so they are tested first. A plain TextView
        // prints only when its text is non-empty, and only ViewGroups are descended into.
        if (view instanceof EditText) {
            System.out.println("  [field] " + ((EditText) view).getHint() + " " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            System.out.println("  [button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
