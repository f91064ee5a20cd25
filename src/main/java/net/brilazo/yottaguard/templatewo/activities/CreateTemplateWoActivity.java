/*
 * Builds the form for creating or editing a work order that is based on a template, optionally as
 * a task inside a project. onCreate reads the intent extras, takes either the app's current work
 * order or a newly created one, and registers it as current. initUi then fills the spinners from
 * the zone, site, department, category and template adapters. Zone and department selections
 * rebuild the site and category lists that depend on them, and the date pickers keep the start and
 * end days in order. The menu's create action runs saveTemplateWO, which validates the form,
 * copies it into the work order, saves it and opens TemplateWorkOrderActivity; changing the
 * template of an existing order first asks for confirmation and deletes its local media.
 */
package net.brilazo.yottaguard.templatewo.activities;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.adapter.DepartmentsListAdapter;
import net.brilazo.yottaguard.adapter.SitesListAdapter;
import net.brilazo.yottaguard.adapter.ZonesListAdapter;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.model.Site;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.Zone;
import net.brilazo.yottaguard.templatewo.adapters.WoTemplatesAdapter;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.Audio;
import net.brilazo.yottaguard.templatewo.model.Image;
import net.brilazo.yottaguard.templatewo.model.Video;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.adapter.CategoriesListAdapter;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrderCategories;
import net.brilazo.yottaguard.workorder.model.WorkOrderDepartments;

public class CreateTemplateWoActivity extends BaseActivity {
    private static final String TAG = CreateTemplateWoActivity.class.getSimpleName();
    /**
     * Intent extra keys. A non-null project id puts the screen in task mode: the project container
     * is shown, and new orders get this project id and title when saved.
     */
    public static final String PROJECT_SELECTED_ID = "project_selected_Id";
    public static final String PROJECT_SELECTED_TITLE = "project_selected_title";
    /**
     * True when the screen is started with IS_EDIT_MODE; the work order then comes from the app's
     * current work order instead of being created.
     */
    private boolean           isEditMode;
    /**
     * Set when an edit-mode template selection differs from the order's stored template, so that
     * saveTemplateWO asks before switching.
     */
    private boolean           isTemplateChanged = false;
    private boolean           isFirstCall       = true;
    private String            selectedProjectId;
    private String            selectedProjectTitle;
    /**
     * Template id the order had when editing began, set in updateWOData. It stays null for new
     * orders, which makes every template selection apply immediately.
     */
    private String            selectedTemplateId;
    /**
     * Spinner position chosen while editing; DeleteDataTask applies the template at this position
     * once the user confirms.
     */
    private int               selectedTemplatePos;
    private List<WorkOrderCategories>        categoriesList;
    private CategoriesListAdapter            categoriesListAdapter;
    private DepartmentsListAdapter           departmentsListAdapter;
    private OnItemSelectedListener           onDepartmentChangedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reloads the categories for the newly selected department.
            saveCategorySelection(position);
        }

        @Override public void onNothingSelected(AdapterView<?> parent) {}
    };
    private OnItemSelectedListener           onZoneChangedListener   = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Rebuilds the site list for the newly selected zone.
            saveSitesSelection(position);
        }

        @Override public void onNothingSelected(AdapterView<?> parent) {}
    };
    private OnDateSetListener                startDateListener;
    private OnDateSetListener                endDateListener;
    private SitesListAdapter                 sitesListAdapter;
    /**
     * Chosen start and end days, kept as Dates only to compare their order; the work order itself
     * stores them as strings.
     */
    private Date             workStart;
    private Date             workEnd;
    /**
     * The work order being created or edited, shared with the app as its current work order.
     */
    private WorkOrder        templateWO;
    private WoTemplatesAdapter woTemplatesAdapter;
    private ZonesListAdapter   zonesListAdapter;
    /**
     * Ids are compared ignoring case, so a stored "A1" and a selected "a1" count as the same
     * template and clear any pending change.
     */
    private OnItemSelectedListener           onTemplateChangedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // If workOrder is of a different template
            if (selectedTemplateId != null && !selectedTemplateId.equalsIgnoreCase(woTemplatesAdapter.getItem(position).accountTemplateId)) {

                // Remember the new template; it is applied on save
                isTemplateChanged = true;
                // Only the position is remembered here; the work order keeps its old template
                // until the user confirms in deleteObsoleteTemplateData.
                selectedTemplatePos = position;
            } else {
                isTemplateChanged = false;
                // New orders have no stored template, so the selected one is written to the work
                // order at once. In edit mode, reselecting the original template only clears the
                // pending change.
                if (selectedTemplateId == null) {
                    changeTemplate(position);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    private EditText         woSummary;
    private EditText         woEstimatedQuantity;
    private EditText         woEstimatedCost;
    private Spinner          woTemplates;
    private Spinner          woDepartments;
    private Spinner          woPriority;
    private Spinner          woSites;
    private Spinner          woZones;
    private Spinner          woCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The edit flag and the project extras decide the title, which work order is used and
        // whether the project section is shown.
        isEditMode = getIntent().getBooleanExtra("IS_EDIT_MODE", false);
        selectedProjectId = getIntent().getStringExtra(PROJECT_SELECTED_ID);
        selectedProjectTitle = getIntent().getStringExtra(PROJECT_SELECTED_TITLE);
        if (isEditMode) {
            templateWO = getApp().getCurrentWO();
            // In edit mode the project comes from the order itself and overrides any extra; a null
            // projectWorkOrderId hides the project section.
            selectedProjectId = templateWO.projectWorkOrderId;
            setActionbarTitle(templateWO.workOrderSummary);
        } else {
            // New orders start in the NEW state. The title says task when a project id was passed,
            // and work order otherwise.
            templateWO = getApp().createWO();
            templateWO.state = WorkOrderState.NEW;
            if (selectedProjectId != null) {
                setActionbarTitle(getString(R.string.create_task));
            } else {
                setActionbarTitle(getString(R.string.create_work_order));
            }
        }
        // Registering the order as current lets the other screens read this same object; in edit
        // mode it re-registers the order that was already current.
        getApp().setCurrentWO(templateWO);
        initUi();
    }

    private void setActionbarTitle(String title) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(title);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_create_template_wo;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    private void initUi() {
        woSummary = findViewById(R.id.work_order_summary);
        woEstimatedQuantity = findViewById(R.id.work_estimated_quantity);
        woEstimatedCost = findViewById(R.id.work_estimated_cost);

        woTemplates = findViewById(R.id.work_order_templates);
        woZones = findViewById(R.id.work_order_zones);
        woSites = findViewById(R.id.work_order_sites);
        woDepartments = findViewById(R.id.work_order_department);
        woCategories = findViewById(R.id.work_order_category);
        woPriority = findViewById(R.id.work_order_priority);
        // Priority entries come from a string array, and their positions become priority ids at
        // save time.
        woPriority.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.work_order_priority)));

        woTemplatesAdapter = new WoTemplatesAdapter(this);
        zonesListAdapter = new ZonesListAdapter(this);

        // The date pickers are wired, and stored dates, cost and quantity are prefilled, only when
        // a project id is known; otherwise the project container is hidden.
        if (selectedProjectId != null) {
            findViewById(R.id.project_container).setVisibility(View.VISIBLE);
            setUpListeners();

            if (isEditMode) {
                // "%f" writes six decimals, so a cost of 12.5 appears as 12.500000. Locale.ENGLISH
                // keeps the dot as separator, which Double.parseDouble accepts on save.
                woEstimatedCost.setText(String.format(Locale.ENGLISH, "%f", templateWO.estimatedCost));
                woEstimatedQuantity.setText(String.format(Locale.ENGLISH, "%d", templateWO.estimatedQuantity));

                updateDate();
            }
        } else {
            findViewById(R.id.project_container).setVisibility(View.GONE);
        }

        // When there are no departments, departmentsListAdapter stays null and new orders get no
        // category list either, so saving then stops at the category check.
        List<WorkOrderDepartments> departmentsList = new DepartmentsController(this).getAllDepartments();

        if (departmentsList.size() > 0) {
            departmentsListAdapter = new DepartmentsListAdapter(this, departmentsList);
        }

        if (isEditMode) {
            // Edit mode loads the categories of the order's stored department; new orders use the
            // first department's categories, matching the spinner's initial position 0.
            categoriesList = new CategoryController(this).getCateogiesByDepartment(templateWO.departmentId);
        } else {
            if (departmentsListAdapter != null) {
                categoriesList = new CategoryController(this).getCateogiesByDepartment(
                        departmentsListAdapter.getItem(0).departmentId);
            }
        }

        // Sites start as those of the first zone, matching the zone spinner's initial position.
        if (zonesListAdapter.getCount() > 0) {
            sitesListAdapter = new SitesListAdapter(this, zonesListAdapter.getItem(0).zoneId);
        }

        populateData();
        UserProfile currentUser = getApp().getProfile();
        // New orders start in the user's default zone when the profile has a positive
        // defaultZoneId; the id is passed to the adapter's getPosition as a string.
        if (currentUser != null && currentUser.defaultZoneId > 0 && !isEditMode) {
            woZones.setSelection(zonesListAdapter.getPosition(Integer.toString(currentUser.defaultZoneId)));
        }

        if (categoriesList != null && categoriesList.size() > 0) {
            categoriesListAdapter = new CategoriesListAdapter(this, categoriesList);
        }

        // Edit mode copies the stored values into the fields before the selection listeners are
        // attached below.
        if (isEditMode) {
            updateWOData();
        }
        // Listeners are attached last, after the adapters and the edit-mode selections are in
        // place.
        woTemplates.setOnItemSelectedListener(onTemplateChangedListener);
        woDepartments.setOnItemSelectedListener(onDepartmentChangedListener);
        woZones.setOnItemSelectedListener(onZoneChangedListener);
    }

    /**
     * Fills the date labels from the stored "MM/dd/yyyy HH:mm" strings, showing only the day part.
     * It also restores workStart and workEnd so that later picks are compared against them; an
     * empty string leaves the matching field untouched.
     */
    private void updateDate() {

        if (!TextUtils.isEmpty(templateWO.initialStartDate)) {
            workStart = Utils.getDateFromString(templateWO.initialStartDate, "MM/dd/yyyy HH:mm");
            ((TextView) findViewById(R.id.start_date_holder)).setText(
                    Utils.getFormatedDate(templateWO.initialStartDate, "MM/dd/yyyy", "MM/dd/yyyy HH:mm"));
        }

        if (!TextUtils.isEmpty(templateWO.endDate)) {
            workEnd = Utils.getDateFromString(templateWO.endDate, "MM/dd/yyyy HH:mm");
            ((TextView) findViewById(R.id.end_date_holder)).setText(
                    Utils.getFormatedDate(templateWO.endDate, "MM/dd/yyyy", "MM/dd/yyyy HH:mm"));

        }
    }

    private void setUpListeners() {
        startDateListener = new OnDateSetListener() {
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // Starting from epoch zero and then setting only year, month and day fixes every
                // other field. Two picks of the same day therefore give equal Dates and compare by
                // day alone.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(0);
                c.set(y, m, d);
                Date date = c.getTime();
                workStart = date;
                SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
                // Stored with a time part so that updateDate can parse it back with the same
                // pattern.
                templateWO.initialStartDate = f.format(date);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

                ((TextView) findViewById(R.id.start_date_holder)).setText(sdf.format(date));
                // A start after the chosen end clears the stored end date and its label. For
                // example, an end on day 3 followed by a start on day 5 empties endDate and shows
                // the snackbar; an equal day is kept because before is strict.
                if (workEnd != null) {
                    if (workEnd.before(workStart)) {
                        templateWO.endDate = null;
                        workEnd = null;
                        ((TextView) findViewById(R.id.end_date_holder)).setText("");
                        Snackbar.make(woSummary, net.brilazo.yottaguard.R.string.enddate_lessthan_startdate,
                                Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        };

        endDateListener = new OnDateSetListener() {
            public void onDateSet(DatePicker view, int y, int m, int d) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(0);
                c.set(y, m, d);
                Date date = c.getTime();
                // An end is accepted only when it falls strictly after the start. Picking the
                // start's own day gives equal Dates, so it is rejected and both workEnd and
                // endDate are cleared.
                if (workStart != null) {
                    if (workStart.before(date)) {
                        workEnd = date;
                        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
                        templateWO.endDate = f.format(date);
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                        ((TextView) findViewById(R.id.end_date_holder)).setText(sdf.format(date));
                    } else {
                        templateWO.endDate = null;
                        workEnd = null;
                        ((TextView) findViewById(R.id.end_date_holder)).setText("");
                        Snackbar.make(woSummary, net.brilazo.yottaguard.R.string.enddate_lessthan_startdate,
                                Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // With no start chosen yet, any day is accepted as the end.
                    workEnd = date;
                    SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH);
                    templateWO.endDate = f.format(date);
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                    ((TextView) findViewById(R.id.end_date_holder)).setText(sdf.format(date));
                }
            }
        };

        findViewById(R.id.start_date).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both dialogs open on today's date, not on the stored one.
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(CreateTemplateWoActivity.this, startDateListener, cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.end_date).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(CreateTemplateWoActivity.this, endDateListener, cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    }

    /**
     * Rebuilds the site list for the zone at the given position. In edit mode it reselects the
     * order's stored site through getPositionById on the new adapter.
     */
    private void saveSitesSelection(int position) {
        sitesListAdapter = new SitesListAdapter(this, zonesListAdapter.getItem(position).zoneId);
        woSites.setAdapter(sitesListAdapter);
        if (isEditMode) {
            woSites.setSelection(sitesListAdapter.getPositionById(templateWO.siteId));
        }
    }

    /**
     * Applies the template at the given spinner position to the work order right away.
     */
    private void changeTemplate(int pos) {
        templateWO.setWorkOrderTemplate(woTemplatesAdapter.getItem(pos));
    }

    /**
     * Expects sitesListAdapter, departmentsListAdapter and categoriesListAdapter to be non-null,
     * which initUi provides only when zones, departments and categories exist. It also records the
     * stored template id that onTemplateChangedListener compares against.
     */
    private void updateWOData() {
        selectedTemplateId = templateWO.accountTemplateId;
        woSummary.setText(templateWO.workOrderSummary);
        woZones.setSelection(zonesListAdapter.getPosition(templateWO.zoneId));
        woSites.setSelection(sitesListAdapter.getPositionById(templateWO.siteId));
        woDepartments.setSelection(departmentsListAdapter.getPosition(templateWO.departmentId));
        woCategories.setSelection(categoriesListAdapter.getPosition(templateWO.workOrderCategoryId));
        woTemplates.setSelection(woTemplatesAdapter.getPosition(templateWO.accountTemplateId));
        woPriority.setSelection(getPrioritySelection(templateWO.priorityName));
    }

    /**
     * Finds the priority entry that matches the stored name ignoring case, so a name matching the
     * third entry returns 2. An unknown or null name falls back to position 0.
     */
    private int getPrioritySelection(String priorityName) {
        String[] priorities = getResources().getStringArray(R.array.work_order_priority);
        for (int i = 0; i < priorities.length; i++) {
            if (priorities[i].equalsIgnoreCase(priorityName)) {
                return i;
            }
        }
        return 0;
    }

    private void populateData() {
        woTemplates.setAdapter(woTemplatesAdapter);
        woSites.setAdapter(sitesListAdapter);
        woZones.setAdapter(zonesListAdapter);
        woDepartments.setAdapter(departmentsListAdapter);
        woCategories.setAdapter(categoriesListAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.create_wo_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        // create_wo validates and saves, while home closes the form without saving.
        switch (i.getItemId()) {
        case R.id.create_wo:
            createWo();
            break;
        case android.R.id.home:
            finish();
            break;
        }
        return super.onOptionsItemSelected(i);
    }

    /**
     * Opens the template screen only when saveTemplateWO reports success. An edit-mode template
     * change returns false here and goes on through the confirmation dialog instead.
     */
    private void createWo() {
        if (saveTemplateWO()) {
            startWoTemplate();
        }
    }

    private void startWoTemplate() {
        // Starts the template screen and notifies UPDATE_RECEIVER listeners, adds
        // PROJECT_UPDATE_RECEIVER when the order belongs to a project, then closes this form.
        Intent intent = new Intent(this, TemplateWorkOrderActivity.class);
        startActivity(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UPDATE_RECEIVER"));
        if (templateWO.projectWorkOrderId != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PROJECT_UPDATE_RECEIVER"));
        }
        finish();
    }

    /**
     * Hides the soft keyboard before validation so that the snackbars stay visible.
     */
    private void hideKeyBoard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Checks the fields in a fixed order: summary, zone, site, category, department, then
     * template. The first failure shows its message and returns false, and values copied before
     * that point stay on templateWO.
     */
    private boolean saveTemplateWO() {
        hideKeyBoard();
        // A summary made only of spaces is rejected by the trimmed check, but a valid summary is
        // stored untrimmed.
        if (!TextUtils.isEmpty(woSummary.getText()) && !TextUtils.isEmpty(woSummary.getText().toString().trim())) {
            templateWO.workOrderSummary = woSummary.getText().toString();
        } else {
            Snackbar.make(woSummary, getString(R.string.summary_error), Snackbar.LENGTH_LONG).show();
            woSummary.setError(getString(R.string.summary_error));
            return false;
        }

        if (zonesListAdapter != null && zonesListAdapter.getCount() > 0) {
            // Each spinner position indexes its adapter directly, so the selected row maps to the
            // matching model item.
            Zone zone = zonesListAdapter.getItem(woZones.getSelectedItemPosition());
            templateWO.zoneId = zone.zoneId;
            templateWO.zone = zone.description;

        } else {
            Snackbar.make(woSummary, getString(R.string.error_no_zone), Snackbar.LENGTH_LONG).show();
            return false;
        }

        if (sitesListAdapter != null && sitesListAdapter.getCount() > 0) {
            Site site = sitesListAdapter.getItem(woSites.getSelectedItemPosition());
            templateWO.siteId = site.siteId;
            templateWO.site = site.description;
        } else {

            Snackbar.make(woSummary, getString(R.string.error_no_site), Snackbar.LENGTH_LONG).show();
            return false;
        }

        if (categoriesListAdapter != null && categoriesListAdapter.getCount() > 0) {
            WorkOrderCategories category = categoriesListAdapter.getItem(woCategories.getSelectedItemPosition());
            templateWO.workOrderCategory = category.description;
            templateWO.workOrderCategoryId = category.workOrderCategoryId;

        } else {

            Snackbar.make(woSummary, getString(R.string.error_no_category), Snackbar.LENGTH_LONG).show();
            return false;
        }

        if (departmentsListAdapter != null && departmentsListAdapter.getCount() > 0) {
            WorkOrderDepartments department = departmentsListAdapter.getItem(woDepartments.getSelectedItemPosition());
            templateWO.departmentId = department.departmentId;
            templateWO.department = department.description;
        } else {

            Snackbar.make(woSummary, getString(R.string.error_no_department), Snackbar.LENGTH_LONG).show();
            return false;
        }

        // Priority ids are one-based positions: the first entry gives id 1 and the third gives id
        // 3.
        templateWO.priorityId = woPriority.getSelectedItemPosition() + 1;
        templateWO.priorityName = woPriority.getAdapter().getItem(woPriority.getSelectedItemPosition()).toString();
        // New orders join the project passed in, while edited orders keep their existing project.
        if (selectedProjectId != null && !isEditMode) {
            templateWO.projectWorkOrderId = selectedProjectId;
            templateWO.projectTitle = selectedProjectTitle;
        }

        // Text that cannot be parsed is skipped and the order keeps its previous value; for
        // example "1.5" fails the integer parse for quantity.
        if (!TextUtils.isEmpty(woEstimatedQuantity.getText())) {
            try {
                int count = Integer.parseInt(woEstimatedQuantity.getText().toString());
                templateWO.estimatedQuantity = count;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(woEstimatedCost.getText())) {
            try {
                double cost = Double.parseDouble(woEstimatedCost.getText().toString());
                templateWO.estimatedCost = cost;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (woTemplatesAdapter != null && woTemplatesAdapter.getCount() > 0) {
            WorkOrderTemplate workOrderTemplate = woTemplatesAdapter.getItem(woTemplates.getSelectedItemPosition());

            // An edit that changes the template only shows the confirmation dialog here and
            // returns false, and saving happens later in DeleteDataTask. An edit that keeps the
            // template is saved at once.
            if (isEditMode && isTemplateChanged) {
                deleteObsoleteTemplateData();
                return false;
            } else if (isEditMode && !isTemplateChanged) {
                return setAndSaveTemplateWo();
            }
            // New orders have the selected template applied again before being saved.
            if (workOrderTemplate != null) {
                templateWO.setWorkOrderTemplate(workOrderTemplate);
                return setAndSaveTemplateWo();
            } else {
                return false;
            }
        } else {

            Snackbar.make(woSummary, getString(R.string.error_no_workorder_model), Snackbar.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Registers the order as current, persists it through WOController and always reports success.
     */
    private boolean setAndSaveTemplateWo() {
        getApp().setCurrentWO(templateWO);
        new WOController(this).saveWorkOrder(templateWO);
        return true;
    }

    /**
     * Replaces the category list with the categories of the department at the given position, so
     * the category spinner starts again at its first item; in edit mode it reselects the order's
     * stored category when the department has it.
     */
    private void saveCategorySelection(int position) {

        categoriesList = new CategoryController(this).getCateogiesByDepartment(
                departmentsListAdapter.getItem(position).departmentId);
        categoriesListAdapter = new CategoriesListAdapter(this, categoriesList);
        woCategories.setAdapter(categoriesListAdapter);
        if (isEditMode && categoriesListAdapter.getPosition(templateWO.workOrderCategoryId) >= 0) {
            woCategories.setSelection(categoriesListAdapter.getPosition(templateWO.workOrderCategoryId));
        }
    }

    /**
     * Carries out a confirmed template switch. It shows a progress dialog, and after a background
     * step that returns at once, it deletes the order's local media, applies the template at the
     * remembered position, saves, opens the template screen and dismisses the dialog.
     */
    private class DeleteDataTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;
        private int            position;

        public DeleteDataTask(int position) {
            super();
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog has an empty title and only the loading text.
            pd = ProgressDialog.show(CreateTemplateWoActivity.this, "", getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            deleteMedia();
            templateWO.setWorkOrderTemplate(woTemplatesAdapter.getItem(position));
            if (setAndSaveTemplateWo()) {
                startWoTemplate();
            }
            pd.cancel();
        }
    }

    /**
     * Asks before switching templates because the switch deletes the order's local media files. OK
     * starts DeleteDataTask with the position remembered by onTemplateChangedListener, while
     * Cancel closes the dialog and leaves the order unchanged.
     */
    private void deleteObsoleteTemplateData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(net.brilazo.yottaguard.R.string.message_change_workorder_template);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteDataTask(selectedTemplatePos).execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the local files of every before and after image, video and audio of the order
     * through Context.deleteFile, which resolves names inside the app's private files directory.
     * Entries with an empty localPath are skipped, and the media lists themselves are left as they
     * are.
     */
    private void deleteMedia() {
        for (Image image : templateWO.media.images.before) {
            if (!TextUtils.isEmpty(image.localPath)) {
                deleteFile(image.localPath);
            }
        }

        for (Image image : templateWO.media.images.after) {
            if (!TextUtils.isEmpty(image.localPath)) {
                deleteFile(image.localPath);
            }
        }

        for (Video video : templateWO.media.videos.before) {
            if (!TextUtils.isEmpty(video.localPath)) {
                deleteFile(video.localPath);
            }
        }

        for (Video video : templateWO.media.videos.after) {
            if (!TextUtils.isEmpty(video.localPath)) {
                deleteFile(video.localPath);
            }
        }

        for (Audio audio : templateWO.media.audios.before) {
            if (!TextUtils.isEmpty(audio.localPath)) {
                deleteFile(audio.localPath);
            }
        }

        for (Audio audio : templateWO.media.audios.after) {
            if (!TextUtils.isEmpty(audio.localPath)) {
                deleteFile(audio.localPath);
            }
        }
    }
}
