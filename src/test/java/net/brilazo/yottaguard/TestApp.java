package net.brilazo.yottaguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.brilazo.yottaguard.activities.SplashActivity;
import net.brilazo.yottaguard.adapter.ServicesListAdapter;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.fragments.ServicesChangeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Drives the app as a user does, from the launcher, against a fresh API server stand-in.
 */
public final class TestApp {

    public static ApiServer server;

    private TestApp() {
    }

    /**
     * Starts a new server stand-in from the seed file and points the app at it (call in @Before).
     */
    public static ApiServer startServer() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = ApiServer.start(0);
        System.setProperty("yotta.api.url", server.getBaseUrl());
        System.setProperty("yotta.s3.url", server.getS3Url());
        // Each test is a new app process: the local broadcasts must not reach receivers that the
        // screens of earlier tests registered (the manager is a JVM-wide singleton), and the
        // FileProvider's roots are this test's folders, not those it cached for an earlier test.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /**
     * Runs the main looper, where HTTP results and AsyncTask results arrive, until the condition
     * holds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper for a while, for work that leaves nothing to wait for.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Waits for the next screen the app starts, checks it and brings it up.
     */
    public static <A extends Activity> A next(Class<A> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Waits for the next activity the app starts, from any screen or service.
     */
    public static Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Starts the app from its launcher and returns the screen the launcher opens.
     */
    public static Activity launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = nextStarted();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches the app, logs in on the login screen and returns the home screen that opens.
     */
    public static <A extends Activity> A login(String email, String password, Class<A> home) {
        signIn(launch(), email, password);
        return next(home);
    }

    /**
     * Types the e-mail and password into a login screen and taps its login button.
     */
    public static void signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText(email);
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText(password);
        assertNotNull(login.findViewById(R.id.login_layout_login_btn));
        login.findViewById(R.id.login_layout_login_btn).performClick();
    }

    /**
     * Picks another service from the service picker of a home screen's menu and returns that
     * service's home.
     */
    public static <A extends Activity> A switchService(FragmentActivity home, YottaServicesAvailable service, Class<A> target) {
        shadowOf(home).clickMenuItem(R.id.service_selection);
        ServicesChangeFragment[] shown = new ServicesChangeFragment[1];
        waitUntil(() -> (shown[0] = (ServicesChangeFragment) home.getSupportFragmentManager()
                .findFragmentByTag(ServicesChangeFragment.class.getSimpleName())) != null && shown[0].getView() != null);
        ListView list = shown[0].getView().findViewById(R.id.service_list);
        ServicesListAdapter adapter = (ServicesListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == service) {
                list.performItemClick(null, i, i);
                return next(target);
            }
        }
        throw new AssertionError(service + " is not offered");
    }
}
