package net.brilazo.yottaguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.generaldevelopers.android.api.base.builders.BaseBuilder;
import com.loopj.android.http.AsyncHttpClient;

import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.activities.MultiSelectionItems;
import net.brilazo.yottaguard.activities.SplashActivity;
import net.brilazo.yottaguard.adapter.ServicesListAdapter;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.fragments.ServicesChangeFragment;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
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
        // Each test is a new app process: the events and local broadcasts must not reach the
        // screens of earlier tests, which are never destroyed and stay registered with the default
        // EventBus and the LocalBroadcastManager (JVM-wide singletons), where they would answer
        // (and open their own test's database): each test gets new ones. So does Material's
        // SnackbarManager, where a snackbar of an earlier test would stay the current one and hold
        // this test's snackbars back until its dismissal ends. The FileProvider's roots
        // are this test's folders, not those it cached for an earlier test. Requests an earlier
        // test left (retrying against its stopped server) go with that process too, before this
        // test sends any: loopj hands a cancel made on the main looper to a new thread, whose late
        // abort releases a connection that its shared HttpContext may name for this test's
        // request ("Connection has been shut down"); so the cancel runs on a thread of its own
        // and the test starts once the client's threads are idle.
        try {
            Field client = BaseBuilder.class.getDeclaredField("client");
            client.setAccessible(true);
            AsyncHttpClient http = (AsyncHttpClient) client.get(null);
            Thread cancel = new Thread(() -> http.cancelAllRequests(true));
            cancel.start();
            cancel.join();
            ThreadPoolExecutor requests = (ThreadPoolExecutor) http.getThreadPool();
            long end = System.currentTimeMillis() + 20000;
            while (requests.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException | InterruptedException e) {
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

    /**
     * Runs the LoadingActivity a screen has just started for its result, then hands that result
     * back to the screen; returns the result code.
     */
    public static int load(Activity caller) {
        Intent intent = nextStarted();
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        waitUntil(loading::isFinishing);
        int code = shadowOf(loading).getResultCode();
        shadowOf(caller).receiveResult(intent, code, null);
        return code;
    }

    /**
     * On the item picker the app has just opened, once its catalogue shows, ticks the items (by
     * position) of a category and saves them; returns the picker.
     */
    public static MultiSelectionItems pickItems(int category, int... items) {
        MultiSelectionItems picker = next(MultiSelectionItems.class);
        ExpandableListView list = picker.findViewById(R.id.items_list);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        list.expandGroup(category);
        for (int item : items) {
            int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(category, item));
            list.performItemClick(list.getExpandableListAdapter().getChildView(category, item, false, null, list), position, item);
        }
        picker.findViewById(R.id.save_items).performClick();
        return picker;
    }

    /**
     * Lays a list out on a tall screen, so that all its rows are views.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
    }

    /**
     * The texts of one view (by id) of each row a list shows; none while it has no adapter.
     */
    public static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        if (list.getAdapter() != null) {
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Taps a list's row as a finger does: down, then up, on the row.
     */
    public static void tapRow(RecyclerView list, int position) {
        layOut(list);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
