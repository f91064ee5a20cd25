/*
 * Runs a chain of network requests chosen by an integer intent extra, stores each downloaded data
 * set locally, and closes the screen with a result code. Each get method builds a request and runs
 * it on DataApiAsyncTask. One OnRequestListener field answers each request, replaces the matching
 * local data on success and calls the next get method, so the order of each chain is written in
 * the listeners. The toolbar title shows the current step, and a message failure toasts the error
 * and finishes with result 0. A sites download also rebuilds the device geofences when fine
 * location permission is granted.
 */
package net.brilazo.yottaguard.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.api.builder.AccountBuilder;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.api.request.ProfileRequest;
import net.brilazo.yottaguard.api.request.SiteRequest;
import net.brilazo.yottaguard.api.request.ZoneRequest;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.DepartmentsController;
import net.brilazo.yottaguard.controller.GeoFenceController;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ItemsController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.controller.SiteController;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.api.builder.InspectionBuilder;
import net.brilazo.yottaguard.inspection.api.builder.TableListBuilder;
import net.brilazo.yottaguard.inspection.api.request.AllTableListRequest;
import net.brilazo.yottaguard.inspection.api.request.NewInspectionRequest;
import net.brilazo.yottaguard.inspection.model.InspectionModel;
import net.brilazo.yottaguard.model.GeoLocation;
import net.brilazo.yottaguard.model.ItemCategory;
import net.brilazo.yottaguard.model.Site;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.Zone;
import net.brilazo.yottaguard.templatewo.api.builder.WorkOrderBuilder;
import net.brilazo.yottaguard.templatewo.api.request.GetWOTemplatesRequest;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.MeasurementTypes;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;
import net.brilazo.yottaguard.workorder.api.builder.WODataBuilder;
import net.brilazo.yottaguard.workorder.api.request.GetWOCategoriesRequest;
import net.brilazo.yottaguard.workorder.api.request.GetWODepartmentsRequest;
import net.brilazo.yottaguard.workorder.model.WorkOrderCategories;
import net.brilazo.yottaguard.workorder.model.WorkOrderDepartments;

/**
 * Screen shown while data loads. On most completed paths the loading type read from the intent is
 * also the result code, so the caller learns which load ended.
 */
@SuppressWarnings("Convert2Lambda")
public class LoadingActivity extends BaseActivity {
    /**
     * Intent extra key read in onCreate. Its value selects the chain that loadData starts and is
     * passed to finishLoading when a chain completes.
     */
    public static final String API_LOAD_TYPE = "loading_type";
    private static final String TAG = "DATA LOADIND";
    /**
     * Set once in onCreate and read by several listeners to pick the next request and the result
     * code. A missing extra reads as 0.
     */
    int loadingType;
    private CollapsingToolbarLayout toolBarLayout;
    /**
     * Profile the application held when onCreate ran. getZonesListener reads its literals for the
     * inspection title, so that load type expects a profile to be present.
     */
    private UserProfile profile;
    /**
     * Stores each GeoLocation built while createNewGeoFences registers fences.
     */
    private GeoFenceController fenceController;
    /**
     * Rebuilt from scratch on every createNewGeoFences call, so it holds only the fences from the
     * latest sites download.
     */
    protected ArrayList<Geofence> mGeofenceList;

    /**
     * Step reached from categoriesListener, or first for WORK_ORDER_TEMPLATES. On success it hands
     * off to getListItems.
     */
    private OnRequestListener getTemplatesListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            toolBarLayout.setTitle(getString(R.string.install_templates));
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            WOController controller = new WOController(LoadingActivity.this);
            // SERVICE_IN_USE decides which template set is wiped before saving. When the
            // preference is unset it defaults to the template work order index. For any other
            // index no delete runs before the save.
            int serviceUsed = PrefManager.getInt(LoadingActivity.this, "SERVICE_IN_USE",
                    YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());

            if (serviceUsed == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                controller.deleteTemplatesForMaintenance();
            } else if (serviceUsed == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                controller.deleteTemplatesForProjects();
            }
            controller.saveWOTemplates((List<WorkOrderTemplate>) result.entities);
            // The first-run flag is cleared only after the templates are saved.
            PrefManager.saveBool(LoadingActivity.this, "IS_FIRST_TIME", false);
            getListItems();
        }

        @Override
        public <T> void onRequestFail(String error) {
            // A message failure ends the screen with result 0 instead of the load type.
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            // Shows the re-login dialog only when the token has expired. No next request or finish
            // call is made from this callback.
            verifyUserAuthorization();
        }
    };

    /**
     * Step after departments. It replaces all stored categories, then requests templates.
     */
    private OnRequestListener categoriesListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            CategoryController categoryController = new CategoryController(LoadingActivity.this);
            categoryController.deleteAllCategories();
            categoryController.saveCategories((List<WorkOrderCategories>) result.entities);
            // APP_UPDATED is written only while it is set, and it is false afterwards in either
            // case.
            if (PrefManager.getBool(LoadingActivity.this, "APP_UPDATED", false)) {
                PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
            }
            getWorkOrderTemplates();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            verifyUserAuthorization();
        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }
    };

    /**
     * First step for WORK_ORDER_ESSENTIALS and the step after sites for WORK_ORDER_SITES. Its
     * start title names categories, the step that follows.
     */
    private OnRequestListener departmentsListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            toolBarLayout.setTitle(getString(R.string.downloading_categories));
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            DepartmentsController departmentsController = new DepartmentsController(LoadingActivity.this);
            // Deleting before saving replaces the whole stored department set with the server
            // list.
            departmentsController.deleteAllDepartments();
            departmentsController.saveDepartments((List<WorkOrderDepartments>) result.entities);
            getWOCategories();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            verifyUserAuthorization();
        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }
    };

    /**
     * Sites step shared by the two zone-first load types.
     */
    private OnRequestListener getSitesListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // A null result ends this step without starting another request or finishing.
            if (result != null) {
                // An empty list leaves stored sites and geofences untouched, but the chain still
                // moves on below.
                if (result.entities.size() > 0) {

                    SiteController siteController = new SiteController(LoadingActivity.this);
                    siteController.deleteAllSites();
                    siteController.saveSites((List<Site>) result.entities);

                    // Fine location permission is required to rebuild geofences; without it,
                    // sites are still saved and the chain still continues.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Fences are rebuilt from the list just received, not read back from
                        // storage.
                        updateExistingGeoFences((List<Site>) result.entities);
                    }
                }

                // Only the two load types that start with zones get here. Work order sites
                // continue to departments, and inspection essentials continue to inspection
                // models.
                if (loadingType == YottaConstants.WORK_ORDER_SITES) {
                    getWODepartments();
                } else if (loadingType == YottaConstants.INSPECTION_ESSENTIALS) {
                    getInspectionModels();
                }

            }
        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            verifyUserAuthorization();
        }
    };

    /**
     * Only listener used for LOAD_PROFILE. It ends the screen itself after a single request.
     */
    private OnRequestListener userProfileListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            toolBarLayout.setTitle(getString(R.string.downloading_profile));
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // The profile arrives as a single entity rather than a list, because getUserProfile
            // passes UserProfile.class as the target type.
            UserProfile profile = (UserProfile) result.entity;
            if (profile != null) {
                YottaApplication app = (YottaApplication) getApplication();
                // Both the in-memory application profile and the stored profile are replaced, the
                // stored one by a delete followed by a save.
                app.setProfile(profile);
                ProfileController profileController = new ProfileController(LoadingActivity.this);
                profileController.deleteAllProfiles();
                profileController.saveProfile(profile);
                // applicationEssentials may be absent, and it is only logged when present.
                if(profile.applicationEssentials != null) {
                    YLog.d("Essentials profile updated",
                            profile.applicationEssentials.applicationName + " " +
                                    profile.applicationEssentials.bucketName);
                }
                if (PrefManager.getBool(LoadingActivity.this, "APP_UPDATED", false)) {
                    PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
                }

                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, so
                // accountId 42 is stored as "42".
                PrefManager.saveString(getApplicationContext(), "ACCOUNT_KEY",
                        String.format(Locale.ENGLISH, "%d", profile.accountId));

                // The success result is the load type. A null profile skips this whole block and
                // reaches no finish call.
                finishLoading(loadingType);
            }
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            verifyUserAuthorization();
        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }
    };

    /**
     * Inspection essentials step after sites. It continues to getListItems even when entities is
     * null.
     */
    private OnRequestListener getModelListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            if(result.entities != null) {
                InspectionController inspectionController = new InspectionController(LoadingActivity.this);
                inspectionController.deleteAllModels();
                YottaApplication app = (YottaApplication)getApplication();
                // Clears the in-memory current inspection and cached models, so nothing built from
                // the old models outlives the table wipe.
                app.setCurrentInspection(null);
                app.setModels(null);
                inspectionController.saveInspectionModels((List<InspectionModel>) result.entities);
                PrefManager.saveBool(LoadingActivity.this, "IS_FIRST_TIME", false);
            }
            getListItems();
        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            verifyUserAuthorization();
        }
    };

    /**
     * Shared by every chain except LOAD_PROFILE. It passes control to getMeasurements.
     */
    private OnRequestListener getItemsListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // An empty list keeps the previously stored items.
            if(result.entities.size() > 0) {
                ItemsController controller = new ItemsController(LoadingActivity.this);
                controller.deleteAllItems();
                controller.saveItems((List<ItemCategory>) result.entities);
            }
            getMeasurements();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            verifyUserAuthorization();
        }

        @Override
        public <T> void onRequestFail(String error) {
            // A failure here finishes with loadingType and shows no toast, which gives the caller
            // the same result code as a success.
            finishLoading(loadingType);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }
    };

    /**
     * Last step of every multi-request chain. Both a result and a message failure end the screen
     * with loadingType.
     */
    private OnRequestListener getMeasurementsListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // An empty list keeps the stored measurement types and leaves the first-run flag
            // unchanged.
            if(result.entities.size() > 0) {
                ItemsController controller = new ItemsController(LoadingActivity.this);
                controller.deleteAllMeasurements();
                controller.saveMeasurementTypes((List<MeasurementTypes>) result.entities);
                PrefManager.saveBool(LoadingActivity.this, "IS_FIRST_TIME", false);
            }

            finishLoading(loadingType);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            verifyUserAuthorization();
        }

        @Override
        public <T> void onRequestFail(String error) {
            finishLoading(loadingType);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }
    };

    /**
     * First step for the two site-based load types. It moves on to getSites whether or not any
     * zones arrived.
     */
    private OnRequestListener getZonesListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            // For inspections the title comes from a profile literal, and for work orders from a
            // string resource.
            if (loadingType == YottaConstants.INSPECTION_ESSENTIALS) {
                toolBarLayout.setTitle(profile.literals.lbl_yotta_inspection_setup);
            } else if (loadingType == YottaConstants.WORK_ORDER_SITES) {
                toolBarLayout.setTitle(getString(R.string.yotta_workorder_setup));
            }
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // A null result skips saving but still requests sites, whereas getSitesListener stops
            // on a null result.
            if (result != null && result.entities.size() > 0) {
                ZoneController zoneController = new ZoneController(LoadingActivity.this);
                zoneController.deleteAllZones();
                zoneController.saveZones((List<Zone>) result.entities);
            }
            getSites();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            verifyUserAuthorization();
        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);

        profile = getApp().getProfile();

        Intent intent = getIntent();
        // Yields 0 when the extra is missing.
        loadingType = intent.getIntExtra(API_LOAD_TYPE, 0);

        toolBarLayout = findViewById(R.id.toolbar_layout);
        // The first title is the activity title, and each listener's onRequestStart may replace it
        // as its step begins.
        toolBarLayout.setTitle(getTitle());

        fenceController = new GeoFenceController(this);

        // Creates the client that updateExistingGeoFences checks, before any request can reach the
        // sites step.
        buildGoogleApiClient();

        // Starts the chain last, after every field the listeners read has been set.
        loadData();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_loading;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /**
     * Picks only the entry request, and the listeners drive the rest of each chain. For example,
     * WORK_ORDER_ESSENTIALS runs departments, categories, templates, list items and measurements,
     * then finishes. A value that matches no case starts nothing.
     */
    private void loadData() {
        switch (loadingType) {
            case YottaConstants.LOAD_PROFILE:
                getUserProfile();
                break;

            // Inspection essentials runs zones, sites, inspection models, list items and
            // measurements.
            case YottaConstants.INSPECTION_ESSENTIALS:
                getZones();
                break;

            // Work order sites runs zones and sites, then joins the WORK_ORDER_ESSENTIALS chain at
            // departments.
            case YottaConstants.WORK_ORDER_SITES:
               getZones();
                break;

            // A template load runs templates, list items and measurements.
            case YottaConstants.WORK_ORDER_TEMPLATES:
                getWorkOrderTemplates();
                break;

            case YottaConstants.WORK_ORDER_ESSENTIALS:
                getWODepartments();
                break;
        }
    }

    private void getInspectionModels() {
        NewInspectionRequest newInspectionRequest = new NewInspectionRequest();

        // The TypeToken keeps the generic argument of List<InspectionModel>, which a class literal
        // loses to erasure, so the builder can deserialize the JSON array into model objects. The
        // other get methods do the same for their own list types.
        Type type = (new TypeToken<List<InspectionModel>>() {
        }).getType();
        newInspectionRequest.requestDelegate = new InspectionBuilder<>(getModelListener, type);
        newInspectionRequest.requestType = InspectionBuilder.InspectionRequestType.GET_INSPECTION_MODEL;
        newInspectionRequest.context = this;

        new DataApiAsyncTask(true, this, null).execute(newInspectionRequest);
    }

    private void getWorkOrderTemplates() {
        GetWOTemplatesRequest getWorkOrders = new GetWOTemplatesRequest();

        Type type = (new TypeToken<List<WorkOrderTemplate>>() {}).getType();
        getWorkOrders.requestDelegate = new WorkOrderBuilder<>(getTemplatesListener, type);
        getWorkOrders.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_WO_TEMPLATES;
        getWorkOrders.context = this;
        new DataApiAsyncTask(true, this, null).execute(getWorkOrders);
    }

    /**
     * Called from both the templates and the models listeners, so every chain except LOAD_PROFILE
     * converges here.
     */
    private void getListItems() {
        AllTableListRequest getItems = new AllTableListRequest();
        getItems.context = this;

        Type type = (new TypeToken<List<ItemCategory>>() {}).getType();
        getItems.requestDelegate = new TableListBuilder<>(getItemsListener, type);
        getItems.requestType = TableListBuilder.TableListRequestType.GET_ALL_LIST_ITEMS;

        new DataApiAsyncTask(true, this, null).execute(getItems);
    }

    /**
     * Uses the same request class as getListItems. Only the request type, the target type and the
     * listener differ.
     */
    private void getMeasurements() {
        AllTableListRequest getItems = new AllTableListRequest();
        getItems.context = this;

        Type type = (new TypeToken<List<MeasurementTypes>>() {}).getType();
        getItems.requestDelegate = new TableListBuilder<>(getMeasurementsListener, type);
        getItems.requestType = TableListBuilder.TableListRequestType.GET_ALL_MEASUREMENTS;

        new DataApiAsyncTask(true, this, null).execute(getItems);
    }

    private void getWOCategories() {
        GetWOCategoriesRequest woCategories = new GetWOCategoriesRequest();

        Type type = (new TypeToken<List<WorkOrderCategories>>() {
        }).getType();
        woCategories.requestDelegate = new WODataBuilder<>(categoriesListener, type);
        woCategories.requestType = WODataBuilder.WODataType.GET_CATEGORIES;
        woCategories.context = this;

        new DataApiAsyncTask(true, this, null).execute(woCategories);
    }

    private void getWODepartments() {
        GetWODepartmentsRequest woDepartments = new GetWODepartmentsRequest();

        Type type = (new TypeToken<List<WorkOrderDepartments>>() {
        }).getType();
        woDepartments.requestDelegate = new WODataBuilder<>(departmentsListener, type);
        woDepartments.requestType = WODataBuilder.WODataType.GET_DEPARTMENTS;
        woDepartments.context = this;

        new DataApiAsyncTask(true, this, null).execute(woDepartments);
    }

    /**
     * Called only from getZonesListener.
     */
    private void getSites() {
        SiteRequest getSites = new SiteRequest();
        getSites.context = this;

        Type type = (new TypeToken<List<Site>>() {
        }).getType();
        getSites.requestDelegate = new AccountBuilder<>(getSitesListener, type);
        getSites.requestType = AccountBuilder.AccountRequestType.GET_SITES;
        new DataApiAsyncTask(true, this, null).execute(getSites);
    }

    /**
     * Entry for both zone-first load types. Its listener sets the title and always continues to
     * getSites.
     */
    public void getZones() {
        ZoneRequest getZones = new ZoneRequest();
        getZones.context = this;

        Type type = (new TypeToken<List<Zone>>() {
        }).getType();
        getZones.requestDelegate = new AccountBuilder<>(getZonesListener, type);
        getZones.requestType = AccountBuilder.AccountRequestType.GET_ZONE;
        new DataApiAsyncTask(true, this, null).execute(getZones);
    }

    /**
     * Single-request chain whose listener finishes the screen directly.
     */
    private void getUserProfile() {
        ProfileRequest getProfile = new ProfileRequest();

        getProfile.requestDelegate = new ProfileBuilder<>(userProfileListener, UserProfile.class);
        getProfile.requestType = ProfileBuilder.ProfileRequestType.GET_PROFILE;
        getProfile.context = this;
        new DataApiAsyncTask(true, this, null).execute(getProfile);
    }

    /**
     * Left empty so the back key cannot close the screen before a listener calls finishLoading.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled while loading
    }

    /**
     * The parameter shadows the field, so each caller picks the load type for completion or 0 for
     * failure. setResult runs before finish so that the code reaches the caller.
     */
    private void finishLoading(int loadingType) {
        setResult(loadingType);
        finish();
    }

    private void verifyUserAuthorization() {
        if(hasTokenExpired()) {
            showReLoginDialog(getString(R.string.authorization_expired));
        }
    }

    /**
     * Clears existing geofences and, if the profile needs them,
     * creates new ones from the given sites
     * @param siteList list containing site data
     */
    private void updateExistingGeoFences(List<Site> siteList) {
        // When the client is not connected, the method returns before clearing, so the old fences
        // stay registered.
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(this, "Google API Client not connected!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Old fences are cleared before the needGeofence check, so a profile that does not need
        // geofences ends with none registered.
        clearExistingGeoFence();

        // Reads the stored profile, which userProfileListener replaces on each profile load,
        // rather than the field captured in onCreate.
        UserProfile profile = new ProfileController(this).getProfile();
        if(profile.needGeofence) {
            createNewGeoFences(siteList);
        } else {
            YLog.d("Creating New Geo Fences Not possible",
                    profile.firstName);
        }
    }

    private void createNewGeoFences(List<Site> siteList) {
        mGeofenceList = new ArrayList<>();

        for (Site item : siteList) {
            // Sites missing either coordinate are skipped. Both coordinates are strings parsed
            // with Double.parseDouble.
            if (item.latitude != null && item.longitude != null) {

                GeoLocation location =
                        new GeoLocation(item.siteId,
                                item.addressLine1,
                                Double.parseDouble(item.latitude), Double.parseDouble(item.longitude), item.radius, 0
                        );

                // Each location is stored before its Geofence is built.
                fenceController.saveGeoFence(location);

                // The site id becomes the fence request id, and the fence fires on both entering
                // and leaving the circle of geoRadius around the site.
                mGeofenceList.add(new Geofence.Builder()
                        .setRequestId(location.siteId)
                        .setCircularRegion(
                                location.latitude, location.longitude,
                                location.geoRadius
                        )
                        .setExpirationDuration(location.expires)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                                | Geofence.GEOFENCE_TRANSITION_EXIT).build());
            }
        }

        try {

            // addGeofences is skipped when no site had coordinates, so no empty request is sent.
            if (mGeofenceList.size() > 0) {
                LocationServices.getGeofencingClient(this)
                        .addGeofences(getGeofencingRequest(mGeofenceList),
                                getGeofencePendingIntent());
            }
        } catch (SecurityException securityException) {

            // The SecurityException arises when location permission is absent at call time. It is
            // printed and the alarm is still set.
            securityException.printStackTrace();
        }

        // Runs whether or not any fence was added.
        setServiceAlarm();
    }

}
