/*
 * Shows one geographic answer for an inspection question on an embedded Google map and lets the
 * user set it, either through MapsActivity or through the map's my-location button. init inflates
 * the layout and wires the pick button, which opens MapsActivity after storing this view in
 * Session. It then loads the map asynchronously; once the map is ready, any stored answer is drawn
 * on it. A GoogleApiClient for LocationServices connects at the same time and caches the last
 * known device fix in selectedLocation. The answer is kept as one PossibleAnswer and saved through
 * saveInspection. The host must forward onResume, onDestroy and onLowMemory so the MapView follows
 * the screen's lifecycle.
 */
package net.brilazo.yottaguard.inspection.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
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
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.utils.YottaConstants;

public class LocationQuestionView extends BaseQuestionView implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private MapView mapview;
	private GoogleMap googleMap;
	private FloatingActionButton pickLocationBtn;
	private LinearLayout locationContainer;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Last device fix from the fused provider; stays null until a fix has been read with location
	 * permission granted.
	 */
	private Location selectedLocation;
	private Location currentAnswer;
	/**
	 * Title and snippet of the marker last drawn; updateMarker reads them, so callers set both
	 * before calling it.
	 */
	private String markerTitle, markerSnippet;
	/**
	 * One list reused for every save and assigned to question.accountPossibleAnswers, so the
	 * question and this view share the same list object.
	 */
	private ArrayList<PossibleAnswer> answers = new ArrayList<>();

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

	public LocationQuestionView(Context context, Question question, boolean isEditable) {
		super(context);
		// Assigned before init because init reads isEditable to decide whether the pick button is
		// shown.
		this.isEditable = isEditable;
		init(context, question, null);
	}

	public LocationQuestionView(Context context, Question question, boolean isEditable, Bundle bundle) {
		super(context);
		this.isEditable = isEditable;
		init(context, question, bundle);
	}

	/**
	 * All constructors route here. The three view-only constructors pass a null question, which
	 * leaves the view empty, so only the constructors that take a Question build it.
	 */
	public void init(final Context context, Question question, Bundle savedInstanceState) {
		this.question = question;
		mContext = context;
		// View-only constructors stop here with mapview still null; the lifecycle methods below
		// null-check mapview for that case.
		if (question == null) return;
		locationContainer = (LinearLayout) inflate(context, R.layout.question_location, this);
		pickLocationBtn = (FloatingActionButton) locationContainer.findViewById(R.id.pick_location_btn);
		if (isEditable && question.isLocationEditable) {
			pickLocationBtn.setOnClickListener(pickLocationListener);
		} else {
			pickLocationBtn.setVisibility(GONE);
		}

		mapview = (MapView) locationContainer.findViewById(R.id.location_map);
		// MapView needs onCreate with the saved state before use, and getMapAsync delivers the map
		// later, so googleMap stays null until onMapReady runs.
		mapview.onCreate(savedInstanceState);
		mapview.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(@NonNull GoogleMap googleMap) {
				LocationQuestionView.this.googleMap = googleMap;
				LocationQuestionView.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				LocationQuestionView.this.googleMap.setBuildingsEnabled(true);
				// The my-location button first refreshes selectedLocation from the fused provider.
				// It then records that point as the answer, but only when a fix exists and both the
				// view and the question allow editing.
				LocationQuestionView.this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					@Override
					public boolean onMyLocationButtonClick() {
						saveDeviceLocation();
						if (selectedLocation != null && isEditable && question.isLocationEditable) {
							markerTitle = mContext.getString(R.string.current_location);
							markerSnippet = String.format(Locale.ENGLISH, "%f,%f", selectedLocation.getLatitude(), selectedLocation.getLongitude());
							updateMarker();
							addAnswerToQuestion(new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude()), true, true);
						}
						// Returning false keeps the map's default behaviour of moving the camera
						// to the device location.
						return false;
					}
				});
				LocationQuestionView.this.googleMap.getUiSettings().setCompassEnabled(true);
				LocationQuestionView.this.googleMap.getUiSettings().setMapToolbarEnabled(true);
				LocationQuestionView.this.googleMap.getUiSettings().setZoomControlsEnabled(true);

				// Either fine or coarse permission is enough; only when both are missing does it
				// show the toast and leave the my-location layer off.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					shortToast(mContext.getString(R.string.fine_geo_location_denied));
				} else {
					LocationQuestionView.this.googleMap.setMyLocationEnabled(true);
				}

				// The stored answer can only be drawn here, because setSelectedLocation uses
				// googleMap directly.
				updateMapWithExistingAnswer();

			}
		});
		setupMediaActions();
		setQuestionString(locationContainer);
		if (question.isFailedQuestion) {
			setFailedBg();
		}
		// The client is connected last; onConnected fills selectedLocation after init has
		// returned.
		setupGoogleApiClient();
	}

	// Latitude is stored in temperatureAnswer, longitude in answer.
	private void updateMapWithExistingAnswer() {
		if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
			PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
			// Double.parseDouble throws NumberFormatException on non-numeric text and
			// NullPointerException on null. For example, "52.520000" and "13.405000" become
			// LatLng(52.52, 13.405).
			double latitude = Double.parseDouble(possibleAnswer.temperatureAnswer);
			double longitude = Double.parseDouble(possibleAnswer.answer);
			// shouldSave is false so that redrawing a stored answer does not write the inspection
			// again.
			setSelectedLocation(new LatLng(latitude, longitude), false);
			question.isAnswered = true;
			question.isAnswerValid = true;
		}
	}

	/**
	 * Must be called after onMapReady, because googleMap is used without a null check; it replaces
	 * every marker with one marker and saves the point only when shouldSave is true.
	 */
	public void setSelectedLocation(LatLng selectedLocation, boolean shouldSave) {
		googleMap.clear();
		MarkerOptions options = new MarkerOptions();
		options.position(selectedLocation);
		markerTitle = mContext.getString(R.string.selected_location);
		// %f gives six decimals, so (52.52, 13.405) shows as "52.520000 , 13.405000".
		markerSnippet = String.format(Locale.ENGLISH, "%f , %f", selectedLocation.latitude, selectedLocation.longitude);
		options.title(markerTitle);
		options.snippet(markerSnippet);
		googleMap.addMarker(options);
		// The camera position sets only a target, with no zoom, unlike updateMarker, which keeps
		// the current zoom.
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(selectedLocation).build()));
		if (shouldSave) {
			addAnswerToQuestion(selectedLocation, true, true);
		}
	}

	/**
	 * Does nothing before the map is ready; callers must make sure selectedLocation is non-null.
	 */
	private void updateMarker() {

		if (googleMap != null) {
			googleMap.clear();
			MarkerOptions options = new MarkerOptions();
			LatLng latLng = new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude());
			options.position(latLng);
			options.title(markerTitle);
			options.snippet(markerSnippet);
			googleMap.addMarker(options);
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(googleMap.getCameraPosition().zoom).build()));
		}
	}

	private View.OnClickListener pickLocationListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stores this view in Session so that it can be reached while MapsActivity is open.
			Session.setCurrentQuestion(LocationQuestionView.this);
			Intent mapIntent = new Intent(mContext, MapsActivity.class);
			mapIntent.putExtra("MAP_SELECTION_MODE", true);
			mapIntent.putExtra("SERVICE_MODE", YottaConstants.INSPECTION_MODE);
			mContext.startActivity(mapIntent);
		}
	};

	private void setupGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		// connect returns at once; the result arrives later in onConnected or onConnectionFailed.
		mGoogleApiClient.connect();
	}

	private void setupMediaActions() {
		// The media buttons are fields of BaseQuestionView; this view handles their clicks, and
		// refreshMediaActions runs after all five have been wired.
		image = (ImageButton) locationContainer.findViewById(R.id.inspection_picture_action);
		voice = (ImageButton) locationContainer.findViewById(R.id.inspection_voice_action);
		video = (ImageButton) locationContainer.findViewById(R.id.inspection_video_action);
		comments = (ImageButton) locationContainer.findViewById(R.id.inspection_comments_action);
		addContent = (ImageButton) locationContainer.findViewById(R.id.inspection_add_content);

		image.setOnClickListener(this);
		voice.setOnClickListener(this);
		video.setOnClickListener(this);
		comments.setOnClickListener(this);
		addContent.setOnClickListener(this);
		refreshMediaActions();
	}

	// Keeps scrolling parents from intercepting map gestures.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	private void addAnswerToQuestion(LatLng position, boolean isAnswered, boolean isAnswerValid) {
		PossibleAnswer possibleAnswer = null;
		// Reuses the first stored answer, so its other fields are kept; a new PossibleAnswer is
		// created only when none exists.
		if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
			possibleAnswer = question.accountPossibleAnswers.get(0);
		} else {
			possibleAnswer = new PossibleAnswer();
		}
		question.isAnswered = isAnswered;
		question.isAnswerValid = isAnswerValid;
		// Locale.ENGLISH forces a '.' decimal separator, so the value can be read back by
		// Double.parseDouble; for example, 52.52 is stored as "52.520000".
		possibleAnswer.temperatureAnswer = String.format(Locale.ENGLISH, "%f", position.latitude);
		possibleAnswer.answer = String.format(Locale.ENGLISH, "%f", position.longitude);
		possibleAnswer.value = true;
		// After this step the list holds exactly one answer, whatever it held before.
		answers.clear();
		answers.add(possibleAnswer);
		question.accountPossibleAnswers = answers;
		clearSign();
		// The question fields are updated before saveInspection so that the saved state contains
		// the new point.
		saveInspection();
	}

	@Override
	protected void setFailedBg() {
		// Context.getDrawable(int) exists only from API 21, so older releases fall back to
		// setBackgroundResource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mapview.setBackground(mContext.getDrawable(R.drawable.failed_answer_bg));
		} else {
			mapview.setBackgroundResource(R.drawable.failed_answer_bg);
		}
	}

	@Override
	protected void resetQuestionBg() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mapview.setBackground(mContext.getDrawable(R.drawable.edit_txt_bg));
		} else {
			mapview.setBackgroundResource(R.drawable.edit_txt_bg);
		}
	}

	/**
	 * The host must call these lifecycle methods; each one is null-guarded because the view-only
	 * constructors never create mapview.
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
			// The location client is released together with the map.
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
		// Caches a fix as soon as the client connects, so a my-location tap has a value even if
		// its own refresh finds nothing new.
		saveDeviceLocation();
	}

	private void saveDeviceLocation() {
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		} else {
			// getLastLocation returns null when no fix is cached, so selectedLocation can still be
			// null afterwards.
			selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}
	}

	/**
	 * Suspension and failure are ignored; selectedLocation simply keeps its previous value.
	 */
	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

}
