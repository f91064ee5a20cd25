package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.templatewo.activities.CreateTemplateWoActivity;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.adapters.TemplateWOListAdapter;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps a user of the template work-order service takes, shared by this package's tests.
 */
final class Steps {

    private Steps() {
    }

    /**
     * Logs a seeded user of the service in (location allowed, as on an earlier run) and opens the
     * service from the service picker.
     */
    static WoHomeActivity open(String user) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InspectionHomeActivity home = TestApp.login(user + "@yottaguard.test", "pass1234", InspectionHomeActivity.class);
        return TestApp.switchService(home, YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER, WoHomeActivity.class);
    }

    /**
     * Runs the set-up download the screen started and hands its result back; returns the loading
     * type it was started with.
     */
    static int load(Activity caller) {
        Intent intent = TestApp.nextStarted();
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        TestApp.waitUntil(loading::isFinishing);
        assertEquals(intent.getIntExtra(LoadingActivity.API_LOAD_TYPE, 0), shadowOf(loading).getResultCode());
        shadowOf(caller).receiveResult(intent, shadowOf(loading).getResultCode(), null);
        return intent.getIntExtra(LoadingActivity.API_LOAD_TYPE, 0);
    }

    /**
     * Creates a draft of the template at the position (in the first site, department and category)
     * and returns the work-order screen it opens.
     */
    static TemplateWorkOrderActivity newDraft(WoHomeActivity home, String summary, int template) {
        home.findViewById(R.id.workorder_add).performClick();
        CreateTemplateWoActivity create = TestApp.next(CreateTemplateWoActivity.class);
        ((EditText) create.findViewById(R.id.work_order_summary)).setText(summary);
        ((Spinner) create.findViewById(R.id.work_order_templates)).setSelection(template);
        TestApp.settle();
        shadowOf(create).clickMenuItem(R.id.create_wo);
        return TestApp.next(TemplateWorkOrderActivity.class);
    }

    /** Picks a drawer entry and waits for its list. */
    static List<WorkOrder> view(WoHomeActivity home, int navId) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        return shown(home);
    }

    /** The work orders the list shows once it has loaded. */
    static List<WorkOrder> shown(WoHomeActivity home) {
        TestApp.settle();
        TestApp.waitUntil(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
        RecyclerView list = home.findViewById(R.id.workorder_list);
        List<WorkOrder> shown = new ArrayList<>();
        TemplateWOListAdapter adapter = (TemplateWOListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            shown.add(adapter.getItem(i));
        }
        return shown;
    }

    static List<String> numbers(List<WorkOrder> orders) {
        List<String> numbers = new ArrayList<>();
        for (WorkOrder order : orders) {
            numbers.add(order.workOrderNumber == null ? order.workOrderSummary : order.workOrderNumber);
        }
        return numbers;
    }

    /** Taps the row at the position, as a finger does. */
    static void tapRow(WoHomeActivity home, int position) {
        TestApp.tapRow(home.findViewById(R.id.workorder_list), position);
    }
}
