package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.model.Image;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The steps of the work-order workflow a user takes on one order, shared by this package's tests.
 */
final class Flow {

    private Flow() {
    }

    /** Types the answer into the order's first text question. */
    static void answerFirstText(Activity screen, String answer) {
        EditText text = screen.findViewById(R.id.wo_text_answer);
        text.requestFocus();
        text.setText(answer);
    }

    /** A picture taken earlier with the camera, added to a media list. */
    static void photo(List<Image> images, String name) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Image image = new Image(MediaState.BEFORE);
        image.localPath = file.getAbsolutePath();
        image.attachmentName = name;
        images.add(image);
    }

    /** The text of the snackbar the screen shows. */
    static String snackbar(Activity screen) {
        TestApp.settle();
        TextView text = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Picks a drawer view and opens the order of that number from its list. */
    static TemplateWorkOrderActivity open(WoHomeActivity home, int navId, String number) {
        Steps.shown(home); // a list still loading would drop the pick
        List<String> shown = Steps.numbers(Steps.view(home, navId));
        assertTrue(number + " is not in " + shown, shown.contains(number));
        // a while after the last tap, which would make this one a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((RecyclerView) home.findViewById(R.id.workorder_list)).scrollToPosition(shown.indexOf(number));
        Steps.tapRow(home, shown.indexOf(number));
        TemplateWorkOrderActivity screen = TestApp.next(TemplateWorkOrderActivity.class);
        TestApp.settle();
        return screen;
    }

    /** Picks an item of the order's menu, which must be shown. */
    static void menu(Activity screen, int id) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " is not offered", item.isVisible());
        shadowOf(screen).clickMenuItem(id);
        TestApp.settle();
    }

    /** Confirms the question the app asks. */
    static void yes() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        TestApp.settle();
    }

    /** Types notes into the notes dialog the screen shows and confirms them. */
    static void notes(Activity screen, String tag, String notes) {
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.inspection_notes)).setText(notes);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    /** Runs the service the app started last, which must be of this class. */
    static <S extends Service> ServiceController<S> run(Class<S> service) {
        Intent[] started = new Intent[1];
        TestApp.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Intent intent = started[0];
        assertEquals(service.getName(), intent.getComponent().getClassName());
        ServiceController<S> controller = Robolectric.buildService(service, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** Turns the device's network on or off. */
    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The server's copy of the order (null while there is none). */
    static JsonObject order(String id) {
        synchronized (TestApp.server.store()) {
            JsonObject order = TestApp.server.store().find("templateWorkOrders", "templateWorkOrderId", id);
            return order == null ? null : order.deepCopy();
        }
    }

    /** Waits for the server's order to reach the status. */
    static JsonObject reaches(String id, int statusId) {
        TestApp.waitUntil(() -> order(id) != null && order(id).get("statusId").getAsInt() == statusId);
        return order(id);
    }

    /** The steps of the order's history on the server, as "from > to: notes". */
    static List<String> history(String id) {
        List<String> steps = new ArrayList<>();
        synchronized (TestApp.server.store()) {
            for (JsonElement element : TestApp.server.store().list("templateWorkOrderActivities")) {
                JsonObject step = element.getAsJsonObject();
                if (step.get("templateWorkOrderId").getAsString().equals(id)) {
                    steps.add(step.get("fromStatus").getAsString() + " > " + step.get("toStatus").getAsString()
                            + (step.has("notes") && !step.get("notes").isJsonNull() ? ": " + step.get("notes").getAsString() : ""));
                }
            }
        }
        return steps;
    }
}
