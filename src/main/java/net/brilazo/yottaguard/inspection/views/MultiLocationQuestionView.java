/*
 * Shows several numbered geographic answers for an inspection question on an embedded Google map.
 * init inflates the layout and wires the pick button, which opens MapsActivity in multi-location
 * mode after storing this view in Session. It then loads the map asynchronously; once the map is
 * ready, it draws every stored answer with its label. The public entry showSelectedLocations
 * numbers a list of points and sends them through saveAndShowLocation. That method redraws all
 * markers and, when asked, rebuilds one PossibleAnswer per point and saves the inspection. A
 * GoogleApiClient caches the device fix, but in this view a my-location tap never records an
 * answer.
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
import net.brilazo.yottaguard.inspection.model.MultiLocationModel;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.utils.YottaConstants;

public class MultiLocationQuestionView extends BaseQuestionView implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private MapView mapview;
	private GoogleMap googleMap;
	private FloatingActionButton pickLocationBtn;
	private LinearLayout locationContainer;
	private GoogleApiClient mGoogleApiClient;
	private Location selectedLocation;
	private String markerTitle, markerSnippet;
	/**
	 * Rebuilt from scratch on every save and then assigned to question.accountPossibleAnswers.
	 */
	private ArrayList<PossibleAnswer> answers = new ArrayList<>();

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

	public MultiLocationQuestionView(Context context, Question question, boolean isEditable) {
		super(context);
		// Assigned before init because init reads isEditable to decide whether the pick button is
		// shown.
		this.isEditable = isEditable;
		init(context, question, null);
	}

	public MultiLocationQuestionView(Context context, Question question, boolean isEditable, Bundle bundle) {
		super(context);
		this.isEditable = isEditable;
		init(context, question, bundle);
	}

	/**
	 * The view-only constructors pass a null question, which leaves the view empty.
	 * Unlike the single-location view, editability ignores isLocationEditable.
	 */
	public void init(final Context context, Question question, Bundle savedInstanceState) {
		this.question = question;
		mContext = context;
		// View-only constructors stop here with mapview null; the lifecycle methods below
		// null-check mapview for that case.
		if (question == null) return;
		locationContainer = (LinearLayout) inflate(context, R.layout.question_location, this);
		pickLocationBtn = (FloatingActionButton) locationContainer.findViewById(R.id.pick_location_btn);
		if (isEditable) {
			pickLocationBtn.setOnClickListener(pickLocationListener);
		} else {
			pickLocationBtn.setVisibility(GONE);
		}

		mapview = (MapView) locationContainer.findViewById(R.id.location_map);
		// MapView needs onCreate before getMapAsync; googleMap stays null until onMapReady runs.
		mapview.onCreate(savedInstanceState);
		mapview.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(@NonNull GoogleMap googleMap) {
				MultiLocationQuestionView.this.googleMap = googleMap;
				MultiLocationQuestionView.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				MultiLocationQuestionView.this.googleMap.setBuildingsEnabled(true);
				MultiLocationQuestionView.this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					@Override
					public boolean onMyLocationButtonClick() {
						saveDeviceLocation();
						// The tap only refreshes the cached fix, and returning false keeps the
						// map's default camera move to the device location.
						return false;
					}
				});
				MultiLocationQuestionView.this.googleMap.getUiSettings().setCompassEnabled(true);
				MultiLocationQuestionView.this.googleMap.getUiSettings().setMapToolbarEnabled(true);
				MultiLocationQuestionView.this.googleMap.getUiSettings().setZoomControlsEnabled(true);

				// Either fine or coarse permission is enough; only when both are missing does it
				// show the toast and leave the my-location layer off.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					shortToast(mContext.getString(R.string.fine_geo_location_denied));
				} else {
					MultiLocationQuestionView.this.googleMap.setMyLocationEnabled(true);
				}

				// Drawing must wait for onMapReady, because saveAndShowLocation uses googleMap
				// directly.
				updateMapWithExistingAnswer();
			}
		});
		setupMediaActions();
		setQuestionString(locationContainer);
		if (question.isFailedQuestion) {
			setFailedBg();
		}
		setupGoogleApiClient();
	}

	// Latitude is stored in temperatureAnswer, longitude in answer.
	private void updateMapWithExistingAnswer() {
		// Each stored answer becomes one marker model, and its notes become the marker label.
		ArrayList<MultiLocationModel> markers = new ArrayList<>();
		if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
			for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
				// Double.parseDouble throws on null or non-numeric text; "52.520000" becomes
				// 52.52.
				double latitude = Double.parseDouble(possibleAnswer.temperatureAnswer);
				double longitude = Double.parseDouble(possibleAnswer.answer);
				MultiLocationModel model = new MultiLocationModel();
				model.location = new LatLng(latitude, longitude);
				model.notes = possibleAnswer.notes;
				markers.add(model);
			}
			question.isAnswered = true;
			question.isAnswerValid = true;
		}
		// With no stored answers the map is left untouched and no save happens.
		if (markers.size() > 0) {
			saveAndShowLocation(markers, false);
		}
	}

	/**
	 * Must be called after onMapReady; it clears the map, draws one marker per position, and saves
	 * only when saveLocation is true.
	 */
	private void saveAndShowLocation(ArrayList<MultiLocationModel> positions, boolean saveLocation) {
		googleMap.clear();
		for (MultiLocationModel marker : positions) {
			MarkerOptions options = new MarkerOptions();
			options.position(marker.location);
			// This format call uses the default locale, while the snippet forces English; a point
			// with notes "2" gets the selected_location text followed by " : 2".
			markerTitle = String.format("%s : %s", mContext.getString(R.string.selected_location), marker.notes);
			markerSnippet = String.format(Locale.ENGLISH, "%f , %f", marker.location.latitude, marker.location.longitude);
			options.title(markerTitle);
			options.snippet(markerSnippet);
			googleMap.addMarker(options);
			// Each marker moves the camera again, so the camera ends on the last position in the
			// list.
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(marker.location).build()));
		}
		if (saveLocation) {
			addAnswersToQuestion(positions, true, true);
		}
	}

	private View.OnClickListener pickLocationListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Session.setCurrentQuestion(MultiLocationQuestionView.this);
			Intent mapIntent = new Intent(mContext, MapsActivity.class);
			mapIntent.putExtra("MAP_SELECTION_MODE", true);
			// This extra is what separates this request from the single-location view's request.
			mapIntent.putExtra("MAP_MULTI_LOCATIONS", true);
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

	private void addAnswersToQuestion(ArrayList<MultiLocationModel> markers, boolean isAnswered, boolean isAnswerValid) {
		// Each point gets a new PossibleAnswer, so fields of earlier answers other than the ones
		// set here are not carried over. With an empty list the answered flags are left as they
		// were, and an empty list is still saved.
		answers.clear();
		for (MultiLocationModel marker : markers) {
			question.isAnswered = isAnswered;
			question.isAnswerValid = isAnswerValid;
			PossibleAnswer possibleAnswer = new PossibleAnswer();

			// Locale.ENGLISH keeps '.' as the decimal separator so updateMapWithExistingAnswer can
			// parse the value back; for example, latitude 52.52 is stored as "52.520000".
			possibleAnswer.temperatureAnswer = String.format(Locale.ENGLISH, "%f", marker.location.latitude);
			possibleAnswer.answer = String.format(Locale.ENGLISH, "%f", marker.location.longitude);
			possibleAnswer.value = true;
			// Storing notes keeps each marker's label when the answers are reloaded.
			possibleAnswer.notes = marker.notes;
			answers.add(possibleAnswer);
		}
		question.accountPossibleAnswers = answers;
		clearSign();
		saveInspection();
	}

	@Override
	protected void setFailedBg() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Context.getDrawable(int) exists only from API 21, so older releases fall back to
			// setBackgroundResource.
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
	 * The host must forward these lifecycle calls; each one is null-guarded for views built
	 * without a question.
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
		// Caches the device fix once the client connects.
		saveDeviceLocation();
	}

	private void saveDeviceLocation() {
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		} else {
			// getLastLocation returns null when no fix is cached.
			selectedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}
	}

	/**
	 * Suspension and failure are ignored; the cached fix keeps its previous value.
	 */
	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	/**
	 * Labels points by their 1-based position and replaces any notes they had before. Three points
	 * get notes "1", "2" and "3", so the markers' titles end in " : 1", " : 2" and " : 3". It must
	 * be called after the map is ready.
	 */
	public void showSelectedLocations(ArrayList<LatLng> selectedLocations, boolean saveLocation) {
		int index = 1;
		ArrayList<MultiLocationModel> markers = new ArrayList<>();
		for (LatLng position : selectedLocations) {
			MultiLocationModel model = new MultiLocationModel();
			model.location = position;
			model.notes = String.format(Locale.ENGLISH, "%d", index);
			markers.add(model);
			index++;
		}
		saveAndShowLocation(markers, saveLocation);
	}

}
