package net.brilazo.yottaguard.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.workorder.activities.NewWorkOrderActivity;
import net.brilazo.yottaguard.workorder.activities.WorkOrderHomeActivity;
import net.brilazo.yottaguard.workorder.enums.WorkOrderDrawerOptions;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The steps the work-order tests share: into the service as a seeded user, the drawer lists, the
 * menu, the confirmation dialogs, the services Android would run, and a camera app.
 */
final class WorkOrderFlow {

    private WorkOrderFlow() {
    }

    /** Logs in as wo.{role}@yottaguard.test (location granted earlier) and picks the work-order service. */
    static WorkOrderHomeActivity open(String role) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        InspectionHomeActivity inspections = TestApp.login("wo." + role + "@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        TestApp.settle();
        WorkOrderHomeActivity home = TestApp.switchService(inspections, YottaServicesAvailable.YOTTA_WORKORDER, WorkOrderHomeActivity.class);
        // the reference data arrives last
        TestApp.waitUntil(() -> listShown(home) && new CategoryController(home).getAllCategories().size() > 0);
        return home;
    }

    /** Picks the drawer entry and waits until its list is shown; returns the list. */
    static ListView show(WorkOrderHomeActivity home, WorkOrderDrawerOptions option) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i) == option) {
                // what the last list left on screen
                ((ListView) home.findViewById(R.id.workorder_list)).setAdapter(null);
                home.findViewById(R.id.nodata_view).setVisibility(View.GONE);
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                TestApp.waitUntil(() -> listShown(home));
                return home.findViewById(R.id.workorder_list);
            }
        }
        throw new AssertionError(option + " is not in the drawer");
    }

    private static boolean listShown(WorkOrderHomeActivity home) {
        return ((ListView) home.findViewById(R.id.workorder_list)).getAdapter() != null
                || home.findViewById(R.id.nodata_view).getVisibility() == View.VISIBLE;
    }

    /** The numbers of the listed orders, "draft" for a draft. */
    static String numbers(ListView list) {
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            WorkOrder order = (WorkOrder) list.getAdapter().getItem(i);
            numbers.append(numbers.length() > 0 ? " " : "").append(order.workOrderNumber == null ? "draft" : order.workOrderNumber);
        }
        return numbers.toString();
    }

    /** Taps the listed order with this number and returns its screen. */
    static NewWorkOrderActivity tap(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (number.equals(((WorkOrder) list.getAdapter().getItem(i)).workOrderNumber)) {
                list.performItemClick(null, i, i);
                return TestApp.next(NewWorkOrderActivity.class);
            }
        }
        throw new AssertionError(number + " is not listed");
    }

    /** Picks an options-menu item, which must be shown. */
    static void menu(Activity screen, int item) {
        assertTrue("menu item shown", shadowOf(screen).getOptionsMenu().findItem(item).isVisible());
        shadowOf(screen).clickMenuItem(item);
        TestApp.settle();
    }

    static boolean menuShows(Activity screen, int item) {
        return shadowOf(screen).getOptionsMenu().findItem(item).isVisible();
    }

    /** Presses the positive button of the newest dialog. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    static <F> F fragment(FragmentActivity screen, Class<F> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** Runs the next service of this class the app starts, as Android would (others are passed over). */
    static <S extends Service> S run(Class<S> type) {
        Intent[] started = new Intent[1];
        TestApp.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildService(type, started[0]).create().startCommand(0, 1).get();
    }

    /** A camera app that takes pictures and videos. */
    static void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
    }

    /** As the camera app: writes a small picture where the capture intent says and answers OK. */
    static File capture(Activity screen) throws IOException {
        Intent intent = TestApp.nextStarted();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // the FileProvider's path "yotta_records" is <external storage>/YottaGuardRecords/
        File file = new File(Environment.getExternalStorageDirectory(), "YottaGuardRecords" + output.getPath().substring(output.getPath().indexOf('/', 1)));
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        return file;
    }

    /** The store's record of the order with this id. */
    static JsonObject order(String workOrderId) {
        synchronized (TestApp.server.store()) {
            return TestApp.server.store().find("workOrders", "workOrderId", workOrderId);
        }
    }
}
