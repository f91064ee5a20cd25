/*
 * Shows a single-location question on an embedded map and stores the chosen point as the
 * question's one answer. On building, it inflates the layout, waits for the map asynchronously,
 * restores any saved answer as a marker, and connects a location client that reads the device's
 * last known position. A point reaches the answer either through the public setSelectedLocation or
 * through the map's my-location button. Both paths encode latitude and longitude as text in the
 * first answer and call saveWorkOrder. The pick button opens a map picker screen, and the host
 * must forward onResume, onDestroy and onLowMemory because the map view depends on them.
 */
package net.brilazo.yottaguard.templatewo.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.MapsActivity;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.utils.YottaConstants;

public class LocationQuestionView extends WoBaseQuestionView implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private LinearLayout locationContainer;
    private FloatingActionButton pickLocationBtn;
    private GoogleMap googleMap;
    private Location selectedLocation;
    private String markerTitle;
    private String markerSnippet;
    private Location currentAnswer;
    private ArrayList<PossibleAnswer> answers = new ArrayList<PossibleAnswer>();


    private GoogleApiClient mGoogleApiClient;
    private MapView mapview;

    public LocationQuestionView(Context context) {
        super(context);
        init(context, null, null);
    }

    public LocationQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public LocationQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, null);
    }

    public LocationQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init(context, question, null);
    }


    /**
     * Rebinds question and context itself. The no-question constructors pass a null question,
     * which leaves the view empty.
     */
    public void init(Context context, TemplateQuestion question,Bundle savedInstanceState) {
        // Both fields are set before the null check, so a later call can rebind the view to
        // another question.
        this.question = question;
        mContext = context;
        if (question == null) return;
        locationContainer = (LinearLayout) inflate(context, R.layout.wo_question_location, this);
        // The shared location layout includes a media area that this question does not use, so it
        // is hidden.
        locationContainer.findViewById(R.id.media_layout).setVisibility(View.GONE);
        pickLocationBtn = locationContainer.findViewById(R.id.pick_location_btn);
        // The pick button is shown only when both the question and its location are editable;
        // otherwise it is removed from the layout entirely.
        if (question.isEditable && question.isLocationEditable) {
            pickLocationBtn.setOnClickListener(pickLocationListener);
        } else {
            pickLocationBtn.setVisibility(GONE);
        }
        isEditable = question.isEditable;
        mapview = locationContainer.findViewById(R.id.location_map);
        // MapView needs onCreate before getMapAsync; the saved state passed in is null from every
        // constructor here.
        mapview.onCreate(savedInstanceState);
        // The map arrives later, so googleMap stays null until this callback runs, and all map
        // setup is deferred into it.
        mapview.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.setBuildingsEnabled(true);
                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                                                 @Override
                                                                 public boolean onMyLocationButtonClick() {
                                                                     // Reads the latest last-known position before using
                                                                     // it; the result stays null without a location
                                                                     // permission or when no position is known.
                                                                     saveDeviceLocation();
                                                                     if (selectedLocation != null) {
                                                                         // On a read-only question the button still works on
                                                                         // the map but never changes the answer.
                                                                         if (isEditable && question.isLocationEditable) {
                                                                         markerTitle = mContext.getString(R.string.current_location);
                                                                             // Example: latitude 48.8566 and longitude 2.3522
                                                                             // give the snippet "48.856600,2.352200".
                                                                             markerSnippet = String.format(Locale.ENGLISH, "%f,%f", selectedLocation.getLatitude(), selectedLocation.getLongitude());
                                                                         updateMarker();
                                                                         addAnswerToQuestion(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), true, true);
                                                                     }
                                                               }
                                                             // Returning false leaves the map's own handling in
                                                             // place, so the camera still moves to the device
                                                             // position.
                                                             return false;
                                                         }
                                                     }
                );
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                // Show the my-location layer only when a location permission is granted
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
                // Runs only now because restoring the answer draws on the map, which must already
                // be assigned.
                updateMapWithExistingAnswer();
            }
        });
        setQuestionString(locationContainer);
        setupGoogleApiClient();
    }

    /**
     * Only the first stored answer is read, with latitude in temperatureAnswer and longitude in
     * answer; a value that is not a number makes parseDouble throw. The marker is drawn without
     * saving again, and the question is flagged answered and valid.
     */
    private void updateMapWithExistingAnswer() {
        if (question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
            PossibleAnswer answer = question.possibleAnswers.get(0);
            double lat = Double.parseDouble(answer.temperatureAnswer);
            double lon = Double.parseDouble(answer.answer);
            setSelectedLocation(new LatLng(lat, lon), false);
            question.isAnswered = true;
            question.isAnswerValid = true;
        }
    }

    /**
     * Connecting is asynchronous; onConnected later triggers the first read of the device
     * location.
     */
    private void setupGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stops scrolling parents from intercepting touches, so drags pan the map instead of
        // scrolling the form.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    private OnClickListener pickLocationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Puts this view into the shared session, then opens the maps screen in selection mode
            // for work orders.
            Session.setCurrentTemplateQuestion(LocationQuestionView.this);
            Intent mapsintent = new Intent(mContext, MapsActivity.class);
            mapsintent.putExtra("MAP_SELECTION_MODE", true);
            mapsintent.putExtra("SERVICE_MODE", YottaConstants.WORKORDER_MODE);
            mContext.startActivity(mapsintent);
        }
    };

    // The latitude is stored in temperatureAnswer and the longitude in answer
    private void addAnswerToQuestion(LatLng location, boolean isAnswered, boolean isAnswerValid) {
        // Reuses the first existing answer object, keeping its other fields, or creates a new one
        // when there is none.
        PossibleAnswer answer;
        if (question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
            answer = question.possibleAnswers.get(0);
        } else {
            answer = new PossibleAnswer();
        }
        // The list is cleared only after the first answer has been taken. This matters when
        // question.possibleAnswers already refers to this same list from an earlier save.
        answers.clear();

        question.isAnswered = isAnswered;
        question.isAnswerValid = isAnswerValid;
        // Encoding uses six decimals and a dot separator whatever the device locale, so
        // parseDouble can read the values back; 12.3456789 becomes "12.345679".
        answer.temperatureAnswer = String.format(Locale.ENGLISH, "%f", location.latitude);
        answer.answer = String.format(Locale.ENGLISH, "%f", location.longitude);
        answer.value = true;

        answers.add(answer);
        // After this the question shares the view's list, so the next save rewrites it in place.
        question.possibleAnswers = answers;

        saveWorkOrder();
    }

    /**
     * Not a framework callback; the host has to call these three methods so the map view follows
     * its lifecycle.
     */
    public void onResume() {
        if (mapview != null) {
            mapview.onResume();
        }
    }

    public void onDestroy() {
        if (mapview != null) {
            mapview.onDestroy();
        }
        // Also ends the location client connection opened during init.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }


    public void onLowMemory() {
        if (mapview != null) {
            mapview.onLowMemory();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        saveDeviceLocation();
    }

    private void saveDeviceLocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Takes the last fix the fused provider holds, which may be null; nothing here asks for a
        // fresh position.
        selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * Needs the map to be ready, since it clears and draws on googleMap. It replaces any marker
     * with one at loc and zooms to level 16. With addAnswer true the point is also stored and
     * saved, while false only shows it.
     */
    public void setSelectedLocation(LatLng loc, boolean addAnswer) {
        googleMap.clear();
        MarkerOptions mo = new MarkerOptions();
        mo.position(loc);
        markerTitle = mContext.getString(R.string.selected_location);
        markerSnippet = String.format(Locale.ENGLISH, "%f , %f", loc.latitude, loc.longitude);
        mo.title(markerTitle);
        mo.snippet(markerSnippet);
        googleMap.addMarker(mo);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 16));
        if (addAnswer) {
            addAnswerToQuestion(loc, true, true);
        }
    }

    /**
     * Keeps the current zoom level, unlike setSelectedLocation, and expects selectedLocation to be
     * non-null; its caller checks that first.
     */
    private void updateMarker() {
        if (googleMap != null) {
            googleMap.clear();
            MarkerOptions mo = new MarkerOptions();
            LatLng currentLatLng = new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude());
            mo.position(currentLatLng);
            mo.title(markerTitle);
            mo.snippet(markerSnippet);
            googleMap.addMarker(mo);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLng)
                    .zoom(googleMap.getCameraPosition().zoom)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
}
