/*
 * Shows a Google map either to let the user pick one or several points by tapping, or to plot
 * markers for image attachments that carry coordinates. The launching intent decides which:
 * MAP_SELECTION_MODE, SERVICE_MODE and MAP_MULTI_LOCATIONS are read once in onCreate and then
 * steer onMapReady, onMapClick and the menu handlers. In selection mode, taps update
 * selectedLocation (and the locations list when several points are collected). The select action
 * then hands the choice to the current question view held in Session, or returns it as result
 * extras. The map object exists only after onMapReady has stored it, so the click and menu
 * handlers rely on that callback having run.
 */
package net.brilazo.yottaguard.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.inspection.views.LocationQuestionView;
import net.brilazo.yottaguard.inspection.views.MultiLocationQuestionView;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.templatewo.model.TableViewRows;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.utils.YottaConstants;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener{

    /**
     * Assigned in onMapReady; null until the map fragment has finished loading.
     */
    private GoogleMap googleMap;
    /**
     * True when launched to pick a location, false when launched to display image markers.
     */
    private boolean isMapSelectionMode;
    /**
     * Chooses where markers come from and where a chosen point goes; the code checks 1801, 1802,
     * 1804, 1805 and 1806, and the default 0 matches none of them, so nothing is plotted or
     * returned.
     */
    private int serviceMode;
    /**
     * Last position plotted while showing images; the camera centres on it afterwards, so the last
     * qualifying image in iteration order wins.
     */
    private LatLng mapLocation;
    /**
     * Most recent tap in selection mode; while null, the select action only shows a no-location
     * toast.
     */
    private LatLng selectedLocation;
    /**
     * When true, taps accumulate into locations and the select action insists on at least two
     * points.
     */
    private boolean saveMultipleLocations;
    /**
     * Allocated only when saveMultipleLocations is true and stays null otherwise, so every use of
     * it sits behind that flag or behind the multi-only clear menu item.
     */
    private ArrayList<LatLng> locations;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_maps;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
 }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags must be set before onMapReady runs, which getMapAsync triggers later on the
        // main thread.
        isMapSelectionMode = getIntent().getBooleanExtra("MAP_SELECTION_MODE", false);
        serviceMode = getIntent().getIntExtra("SERVICE_MODE", 0);
        saveMultipleLocations = getIntent().getBooleanExtra("MAP_MULTI_LOCATIONS", false);
        if(saveMultipleLocations){
            // Created up front so the first tap in multi mode has a list to append to.
            locations = new ArrayList<>();
        }
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Until this callback fires, googleMap is null and no markers or listeners exist.
        mapFragment.getMapAsync(this);
        if (isMapSelectionMode){
            getSupportActionBar().setTitle(R.string.choose_location);
        }
        else{
            getSupportActionBar().setTitle(R.string.media_locations);
        }
        setupActionBar();
    }

    /**
     * Enables the up arrow; pressing it arrives as android.R.id.home in onOptionsItemSelected,
     * which finishes the activity.
     */
    @Override
    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Applies the map UI settings, then either registers tap selection or plots the image markers
     * that belong to the service mode.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.setBuildingsEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(true);
        this.googleMap.getUiSettings().setMapToolbarEnabled(true);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        // setMyLocationEnabled throws a SecurityException without a location permission; either
        // fine or coarse is enough here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            this.googleMap.setMyLocationEnabled(true);
        }
        // Selection mode only listens for taps and plots no existing images.
        if(isMapSelectionMode){
            this.googleMap.setOnMapClickListener(this);
        }else{
            // Mode 1801 plots the images attached to the current inspection question held in
            // Session.
            if(serviceMode == YottaConstants.INSPECTION_MODE){
                List<Image> images = Session.getCurrentQuestion().getQuestion().attachments.images;
                // i counts every image, including skipped ones, so a fallback title matches the
                // image's 1-based position: a third image with no name is titled "img 3" even if
                // the second had no coordinates.
                int i = 1;
                for(Image image : images){
                    // Images with a latitude or longitude of exactly zero are not plotted.
                    if(googleMap != null &&image.latitude != 0 &&image.longitude != 0){
                        mapLocation = new LatLng(image.latitude, image.longitude);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(mapLocation);

                        if(image.attachmentName != null){
                            markerOptions.title(image.attachmentName);
                        }else{
                            markerOptions.title(String.format(Locale.ENGLISH ,"%s %d",
                                    "img",i));
                        }
                        googleMap.addMarker(markerOptions);
                    }
                    i = i + 1;
                }
                // Zoom level 14 on the last plotted point; if no image qualified, the camera keeps
                // its default position.
                if(mapLocation != null){
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 14));
                }
            }else if(serviceMode == YottaConstants.WORKORDER_MODE){
                // Mode 1802 plots the before and then the after images of the app's current work
                // order; unnamed images get markers without titles.
                WorkOrder workOrder = getApp().getCurrentWO();
                for(net.brilazo.yottaguard.templatewo.model.Image image:workOrder.media.images.before){
                    if(googleMap != null &&image.latitude != 0 &&image.longitude != 0){
                        mapLocation = new LatLng(image.latitude, image.longitude);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(mapLocation);
                        if(image.attachmentName != null){
                            markerOptions.title(image.attachmentName);
                        }
                        googleMap.addMarker(markerOptions);
                    }
                }
                // Processed after the before list, so a qualifying after image becomes the camera
                // target whenever one exists.
                for(net.brilazo.yottaguard.templatewo.model.Image image:workOrder.media.images.after){
                    if(googleMap != null &&image.latitude != 0 &&image.longitude != 0){
                        mapLocation = new LatLng(image.latitude, image.longitude);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(mapLocation);
                        if(image.attachmentName != null){
                            markerOptions.title(image.attachmentName);
                        }
                        googleMap.addMarker(markerOptions);
                    }
                }
                if(mapLocation != null){
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 14));
                }
            }else if(serviceMode == YottaConstants.INSPECTION_TABLE_MODE){
                // Mode 1804 uses the inspection table row stored in Session, with the same
                // position-based fallback titles as mode 1801.
                List<Image> images = Session.getInspectionTableRow().attachments.images;
                int i = 1;
                for(Image image : images){
                    if(googleMap != null &&image.latitude != 0 &&image.longitude != 0){
                        mapLocation = new LatLng(image.latitude, image.longitude);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(mapLocation);
                        if(image.attachmentName != null){
                            markerOptions.title(image.attachmentName);
                        }else{
                            markerOptions.title(String.format(Locale.ENGLISH ,"%s %d",
                                    "img",i));
                        }
                        googleMap.addMarker(markerOptions);
                    }
                    i = i + 1;
                }
                if(mapLocation != null){
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 14));
                }
            }else if(serviceMode == YottaConstants.WORKORDER_TABLE_MODE){
                // Mode 1805 mirrors 1802 but reads the work-order table row stored in Session.
                TableViewRows tableViewRows = Session.getWoTableRow();
                for(net.brilazo.yottaguard.templatewo.model.Image image:tableViewRows.attachments.images.before){
                    if(googleMap != null &&image.latitude != 0 &&image.longitude != 0){
                        mapLocation = new LatLng(image.latitude, image.longitude);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(mapLocation);
                        if(image.attachmentName != null){
                            markerOptions.title(image.attachmentName);
                        }
                        googleMap.addMarker(markerOptions);
                    }
                }
                for(net.brilazo.yottaguard.templatewo.model.Image image:tableViewRows.attachments.images.after){
                    if(googleMap != null &&image.latitude != 0 &&image.longitude != 0){
                        mapLocation = new LatLng(image.latitude, image.longitude);
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(mapLocation);
                        if(image.attachmentName != null){
                            markerOptions.title(image.attachmentName);
                        }
                        googleMap.addMarker(markerOptions);
                    }
                }
                if(mapLocation != null){
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 14));
                }
            }
        }
    }

    /**
     * In multi mode, stores the tap and redraws every stored point; in single mode, replaces the
     * only marker with the new one.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        selectedLocation = latLng;
        if(saveMultipleLocations){
            // Trace: first tap gives [a], second gives [a, b], third removes index 1 and appends,
            // giving [a, c]. The list never holds more than two points, and the first stays fixed
            // until markers are cleared.
            if(locations.size() > 1){
                locations.remove(1);
                locations.add(latLng);
            }else{
                locations.add(latLng);
            }
            addLocationMarkers();
        }else{
            // Clearing first keeps exactly one marker on screen in single mode.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(getString(R.string.selected_location)));
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }


    /**
     * Clears and redraws every stored point; moving the camera inside the loop leaves it on the
     * last point while keeping the current zoom.
     */
    private void addLocationMarkers(){
        googleMap.clear();
        for(LatLng latLng :locations){
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(getString(R.string.selected_location)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * The menu exists only in selection mode, and the clear_markers item is shown only when
     * several points are being collected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMapSelectionMode){
            getMenuInflater().inflate(R.menu.map_menu, menu);
            if(saveMultipleLocations){
                menu.findItem(R.id.clear_markers).setVisible(true);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        else if(item.getItemId() == R.id.select_location){
            // selectedLocation is set by any tap, so in multi mode the list size is checked
            // separately below.
            if(selectedLocation != null){
                // Mode 1801 writes the choice into the current inspection question view; the casts
                // assume a MultiLocationQuestionView in multi mode and a LocationQuestionView
                // otherwise.
                if(serviceMode == YottaConstants.INSPECTION_MODE){
                    if(saveMultipleLocations){
                        // With fewer than two points, an error toast is shown and the activity
                        // stays open so the user can keep tapping.
                        if(locations.size() < 2){
                            longToast(getString(R.string.multi_location_error));
                        }else{
                            ((MultiLocationQuestionView)Session.getCurrentQuestion())
                                    .showSelectedLocations(locations, true);
                            finish();
                        }
                    }else{
                        // The answer is stored as LatLng.toString() text before the view is told
                        // to show the point.
                        Session.getCurrentQuestion().getQuestion().answer = selectedLocation.toString();
                        ((LocationQuestionView)Session.getCurrentQuestion())
                                .setSelectedLocation(selectedLocation, true);
                        finish();
                    }

                }
                else if(serviceMode == YottaConstants.WORKORDER_MODE){
                    // Mode 1802 follows the same flow against the work-order question view in
                    // Session.
                    if(saveMultipleLocations){
                        if(locations.size() < 2){
                            longToast(getString(R.string.multi_location_error));
                        }else{
                            ((net.brilazo.yottaguard.templatewo.views.MultiLocationQuestionView)Session.getCurrentWoQuestion())
                                    .showSelectedLocations(locations, true);
                            finish();
                        }
                    }else{
                        Session.getCurrentWoQuestion().getQuestion().answer = selectedLocation.toString();
                        ((net.brilazo.yottaguard.templatewo.views.LocationQuestionView)Session.getCurrentWoQuestion())
                                .setSelectedLocation(selectedLocation, true);
                        finish();
                    }
                }else if(serviceMode == YottaConstants.INSPECTION_TABLE_MAP){
                    // Mode 1806 returns the point to the caller as two double extras with
                    // RESULT_OK instead of touching Session.
                    Intent result = new Intent();
                    result.putExtra("LOCATION_LATITUDE", selectedLocation.latitude);
                    result.putExtra("LOCATION_LONGITUDE", selectedLocation.longitude);
                    setResult(RESULT_OK,result);
                    finish();
                }
            }else{
                // Reached when no tap has happened yet.
                longToast(getString(R.string.no_location));
            }

        }else if (item.getItemId() == R.id.clear_markers){
            // Empties both the map and the list, so the next tap starts a new list as its first
            // point.
            if(googleMap != null){
                googleMap.clear();
            }
            locations.clear();
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
