/*
 * Shows a question that accepts several locations, drawing one map marker per location and storing
 * each location as its own answer with a note. On building, it inflates the shared location
 * layout, waits for the map, then redraws any saved answers as markers without saving them. New
 * points come through showSelectedLocations, which numbers them 1, 2, 3 and so on as their notes.
 * It then clears the map, draws them, and optionally replaces every answer and calls
 * saveWorkOrder. The pick button opens the maps screen in multi-location selection mode, and the
 * host must forward the map lifecycle calls.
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
import net.brilazo.yottaguard.inspection.model.MultiLocationModel;
import net.brilazo.yottaguard.templatewo.model.PossibleAnswer;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.utils.YottaConstants;

public class MultiLocationQuestionView extends WoBaseQuestionView implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private LinearLayout locationContainer;
    private FloatingActionButton pickLocationBtn;
    private GoogleMap googleMap;
    private Location selectedLocation;
    private String markerTitle;
    private String markerSnippet;
    private ArrayList<PossibleAnswer> answers = new ArrayList<PossibleAnswer>();


    private GoogleApiClient mGoogleApiClient;
    private MapView mapview;

    public MultiLocationQuestionView(Context context) {
        super(context);
        init(context, null, null);
    }

    public MultiLocationQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null);
    }

    public MultiLocationQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null, null);
    }

    public MultiLocationQuestionView(Context context, TemplateQuestion question) {
        super(context, question);
        init(context, question, null);
    }


    public void init(Context context, TemplateQuestion question, Bundle savedInstanceState) {
        this.question = question;
        mContext = context;
        if (question == null) return;
        locationContainer = (LinearLayout) inflate(context, R.layout.wo_question_location, this);
        locationContainer.findViewById(R.id.media_layout).setVisibility(View.GONE);
        pickLocationBtn = locationContainer.findViewById(R.id.pick_location_btn);
        // Unlike the single-location view, only the question's editable flag decides whether the
        // pick button is offered.
        if (question.isEditable) {
            pickLocationBtn.setOnClickListener(pickLocationListener);
        } else {
            pickLocationBtn.setVisibility(GONE);
        }
        mapview = locationContainer.findViewById(R.id.location_map);
        mapview.onCreate(savedInstanceState);
        mapview.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.setBuildingsEnabled(true);
                // The my-location button never changes answers here; returning false keeps the
                // map's default move to the device position.
                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                                                 @Override
                                                                 public boolean onMyLocationButtonClick() {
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
                // Deferred until the map is ready, because drawing the saved answers uses
                // googleMap.
                updateMapWithExistingAnswer();
            }
        });
        setQuestionString(locationContainer);
        setupGoogleApiClient();
    }

    /**
     * Each stored answer becomes one model with its note, with latitude read from
     * temperatureAnswer and longitude from answer; a non-numeric value makes parseDouble throw.
     * With no answers the map is left untouched and the flags stay unchanged.
     */
    private void updateMapWithExistingAnswer() {
        ArrayList<MultiLocationModel> markers = new ArrayList<>();
        if (question.possibleAnswers != null && question.possibleAnswers.size() > 0) {
            for (PossibleAnswer possibleAnswer : question.possibleAnswers) {
                double lat = Double.parseDouble(possibleAnswer.temperatureAnswer);
                double lon = Double.parseDouble(possibleAnswer.answer);
                MultiLocationModel multiLocationModel = new MultiLocationModel();
                multiLocationModel.location = new LatLng(lat, lon);
                multiLocationModel.notes = possibleAnswer.notes;
                markers.add(multiLocationModel);
            }
            question.isAnswered = true;
            question.isAnswerValid = true;
        }
        if (markers.size() > 0) {
            // False shows the markers without writing the answers back.
            saveAndShowLocation(markers, false);
        }

    }

    /**
     * Clears the map first so only the given markers remain. Each marker's title joins the
     * selected-location label and the note, so note "2" gives the label followed by " : 2". Its
     * snippet is the coordinates with six decimals.
     */
    private void saveAndShowLocation(ArrayList<MultiLocationModel> markers, boolean isSaveAnswers) {
        googleMap.clear();
        for (MultiLocationModel multiLocationModel : markers) {
            MarkerOptions mo = new MarkerOptions();
            mo.position(multiLocationModel.location);
            markerTitle = String.format("%s : %s", mContext.getString(R.string.selected_location), multiLocationModel.notes);
            markerSnippet = String.format(Locale.ENGLISH, "%f , %f", multiLocationModel.location.latitude, multiLocationModel.location.longitude);

            mo.title(markerTitle);
            mo.snippet(markerSnippet);
            googleMap.addMarker(mo);
            // The camera is moved for every marker in turn, so it ends centred on the last one in
            // the list.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(multiLocationModel.location)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        // With saving on, an empty list still reaches addAnswersToQuestion and leaves the question
        // with no answers.
        if (isSaveAnswers) {
            addAnswersToQuestion(markers, true, true);
        }
    }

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
        // Keeps scrolling parents from taking touches, so drags pan the map.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    private OnClickListener pickLocationListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Registers this view in the shared session, then opens the maps screen in selection
            // mode with multiple locations enabled for work orders.
            Session.setCurrentTemplateQuestion(MultiLocationQuestionView.this);
            Intent mapsintent = new Intent(mContext, MapsActivity.class);
            mapsintent.putExtra("MAP_SELECTION_MODE", true);
            mapsintent.putExtra("MAP_MULTI_LOCATIONS", true);
            mapsintent.putExtra("SERVICE_MODE", YottaConstants.WORKORDER_MODE);
            mContext.startActivity(mapsintent);
        }
    };

    // Each location becomes one answer: latitude in temperatureAnswer, longitude in answer
    private void addAnswersToQuestion(ArrayList<MultiLocationModel> locations, boolean isAnswered, boolean isAnswerValid) {
        // Unlike the single-location view, every answer is a new object, so fields of earlier
        // answers other than coordinates and notes are not carried over. The flags are set inside
        // the loop, so an empty list leaves them unchanged. Example: two points give two answers
        // in the same order, with latitude 1.5 stored as "1.500000".
        answers.clear();
        for (MultiLocationModel location : locations) {
            PossibleAnswer answer;
            question.isAnswered = isAnswered;
            question.isAnswerValid = isAnswerValid;
            answer = new PossibleAnswer();
            answer.temperatureAnswer = String.format(Locale.ENGLISH, "%f", location.location.latitude);
            answer.answer = String.format(Locale.ENGLISH, "%f", location.location.longitude);
            answer.value = true;
            answer.notes = location.notes;
            answers.add(answer);
        }
        // The question now shares the view's list, which the next call clears and refills.
        question.possibleAnswers = answers;
        saveWorkOrder();
    }


    /**
     * Not framework callbacks; the host calls these so the map view follows its lifecycle.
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
        // Keeps the last fix from the fused provider, which may be null; without a permission it
        // is not read at all.
        selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * Notes are 1-based positions in the given order, so three locations get "1", "2" and "3".
     * Requires the map to be ready, since drawing goes through googleMap.
     */
    public void showSelectedLocations(ArrayList<LatLng> locations, boolean includeInQuestion) {
        ArrayList<MultiLocationModel> mLocations = new ArrayList<>();
        int index = 1;
        for (LatLng loc : locations) {
            MultiLocationModel multiLocationModel = new MultiLocationModel();
            multiLocationModel.location = loc;
            multiLocationModel.notes = String.format(Locale.ENGLISH, "%d", index++);
            mLocations.add(multiLocationModel);
        }
        saveAndShowLocation(mLocations, includeInQuestion);
    }
}
