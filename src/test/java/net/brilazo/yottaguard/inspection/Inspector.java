package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.activities.LoadingActivity;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.db.DbStoreHelper;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionMetaDataActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaguard.inspection.views.BaseQuestionView;
import net.brilazo.yottaguard.inspection.views.InspectionView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The seeded inspector's steps through the inspection screens, shared by the inspection tests.
 */
final class Inspector {

    private Inspector() {
    }

    /** Logs in as the seeded inspector (location allowed, as a user accepts it) past the first-run setup. */
    static InspectionHomeActivity home() {
        return home("inspector@yottaguard.test", "inspect123");
    }

    static InspectionHomeActivity home(String email, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InspectionHomeActivity home = TestApp.login(email, password, InspectionHomeActivity.class);
        runLoading(home);
        return home;
    }

    /** Runs the loading screen the caller just started for a result and hands its result back. */
    static LoadingActivity runLoading(Activity caller) {
        Intent intent = TestApp.nextStarted();
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        TestApp.waitUntil(loading::isFinishing);
        shadowOf(caller).receiveResult(intent, shadowOf(loading).getResultCode(), shadowOf(loading).getResultIntent());
        return loading;
    }

    /** Opens a drawer entry and waits until its list has loaded. */
    static RecyclerView showList(InspectionHomeActivity home, int drawerItem) {
        RecyclerView list = home.findViewById(R.id.inspections_list);
        // Opening an entry first empties the list, so a placeholder tells when the entry is open.
        RecyclerView.Adapter<?> placeholder = new InspectionsListAdapter(home, null);
        list.setAdapter(placeholder);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        TestApp.waitUntil(() -> list.getAdapter() != placeholder && home.findViewById(R.id.progress).getVisibility() == View.GONE);
        return list;
    }

    /** The names shown by the list's rows, in order. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.inspection_name)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, int position) {
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.scrollToPosition(position);
            layout(list);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Taps the row showing the name, as a finger does. */
    static void tap(RecyclerView list, String name) {
        int position = names(list).indexOf(name);
        View row = row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts a new inspection from the add button with the form's defaults and the name. */
    static NewInspectionActivity newDraft(InspectionHomeActivity home, String name) {
        home.findViewById(R.id.inspection_add).performClick();
        InspectionMetaDataActivity form = TestApp.next(InspectionMetaDataActivity.class);
        TestApp.waitUntil(() -> form.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.inspection_name)).setText(name);
        form.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        return opened(NewInspectionActivity.class);
    }

    /**
     * Serves the in-progress "Riverside boiler room" with the questions of model 1, one of which
     * holds this JSON under the field, and opens it from the in-progress list.
     */
    static NewInspectionActivity openInProgress(InspectionHomeActivity home, int accountQuestionId, String field, String json) {
        synchronized (TestApp.server.store()) {
            JsonArray categories = TestApp.server.store().find("inspectionModels", "accountInspectionModelId", "1")
                    .getAsJsonArray("accountQuestionCategories").deepCopy();
            for (JsonElement category : categories) {
                for (JsonElement question : category.getAsJsonObject().getAsJsonArray("accountQuestions")) {
                    JsonObject asked = question.getAsJsonObject();
                    if (asked.get("accountQuestionId").getAsInt() == accountQuestionId) {
                        asked.add(field, JsonParser.parseString(json));
                    }
                }
            }
            TestApp.server.store().find("inspections", "inspectionId", "506").add("accountQuestionCategories", categories);
        }
        tap(showList(home, R.id.nav_insp_inprogress), "Riverside boiler room");
        return opened(NewInspectionActivity.class);
    }

    /** Brings up the inspection screen the app started and waits for its questions. */
    static <A extends Activity> A opened(Class<A> screen) {
        A activity = TestApp.next(screen);
        TestApp.waitUntil(() -> activity.findViewById(R.id.inspection) != null
                && ((ViewGroup) activity.findViewById(R.id.inspection_questions_holder)).getChildCount() > 0);
        return activity;
    }

    /**
     * Closes the inspection, reads the local store back from its file, as after a restart, and
     * opens the draft again from the drafts list.
     */
    static NewInspectionActivity reopen(InspectionHomeActivity home, Activity screen, String name) {
        screen.findViewById(R.id.inspection).clearFocus();
        screen.finish();
        String file = new InspectionController(home).getDefaultDbPath();
        DbStoreHelper.getInstance(file).closeDb();
        DbStoreHelper.getInstance(file);
        tap(showList(home, R.id.nav_insp_drafts), name);
        return opened(NewInspectionActivity.class);
    }

    /** Types into a field and leaves it, as a user moving on to the next question. */
    static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /** The titles of the pop-up menu on screen. */
    static List<String> popupItems() {
        List<String> titles = new ArrayList<>();
        ListView items = popupList();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    /** Chooses the item with this title from the pop-up menu on screen. */
    static void choosePopupItem(String title) {
        int position = popupItems().indexOf(title);
        ListView items = popupList();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        TestApp.settle();
    }

    private static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return find(popup.getContentView(), ListView.class);
    }

    /** The first view of the type in the view's tree (the view itself included). */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the question with this id on the inspection screen. */
    @SuppressWarnings("unchecked")
    static <V extends BaseQuestionView> V question(Activity screen, int accountQuestionId) {
        ViewGroup holder = ((InspectionView) screen.findViewById(R.id.inspection)).findViewById(R.id.inspection_questions_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            View child = holder.getChildAt(i);
            if (child instanceof BaseQuestionView && ((BaseQuestionView) child).getQuestion().accountQuestionId == accountQuestionId) {
                return (V) child;
            }
        }
        return null;
    }
}
