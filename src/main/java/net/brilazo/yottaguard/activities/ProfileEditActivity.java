/*
 * Lets the user edit their name, phone and avatar, and saves them to the server. onCreate binds
 * the views; on Android 6.0 and later it fills them only after storage read permission is granted
 * and finishes the screen if permission is refused. Tapping the avatar launches the camera into a
 * temporary file whose path survives recreation. Saving first uploads a newly taken picture on a
 * background thread, then sends an update request, then refetches the profile. The refetched
 * profile replaces the one held by the application and the stored copy, and the screen finishes
 * with PROFILE_RESULT_CODE so ProfileActivity refreshes.
 */
package net.brilazo.yottaguard.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.io.File;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.api.request.ProfileRequest;
import net.brilazo.yottaguard.api.request.UpdateProfileRequest;
import net.brilazo.yottaguard.api.result.UpdateProfileResult;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.ui.views.CircularImageView;
import net.brilazo.yottaguard.utils.MediaUtils;
import net.brilazo.yottaguard.utils.PermissionUtils;
import net.brilazo.yottaguard.utils.Utils;

public class ProfileEditActivity extends BaseActivity implements OnRequestListener, View.OnClickListener{

    EditText firstName;
    EditText middleName;
    EditText lastName;
    EditText phone;
    private CircularImageView avatarImage;
    Bitmap bitmap;
    UserProfile profile;
    /**
     * Created only when a save starts; cancelProgress tolerates it being null.
     */
    private ProgressDialog progress;
    /**
     * Request code for the camera intent; onActivityResult does not check it and reacts to any
     * RESULT_OK.
     */
    private static final int CAPTURE_USER_AVATAR_IMAGE_REQUEST = 1001;
    /**
     * Path of the file the camera writes into. It is kept in the instance state bundle so it
     * survives the activity being recreated while the camera app is in front.
     */
    private String profileImageTempPath;
    private YottaStorageService uploadService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (toolbar != null)
                toolbar.setTitle(getResources().getString(R.string.title_activity_profile_edit));
        }

        // The pending capture path is restored first, so a camera result that arrives after
        // recreation can still find its file.
        if (savedInstanceState != null)
            profileImageTempPath = savedInstanceState.getString("profileImageTempPath");

        uploadService = new YottaStorageService(this);
        setupUI();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (PermissionUtils.checkPermission(ProfileEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // When no rationale is due, a non-cancelable dialog explains the need first and
                // requests permission only after Yes; otherwise the request goes out directly.
                // Both paths use request code 101, which onRequestPermissionsResult matches.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
                    builder.setMessage(R.string.permission_media_storage);
                    builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();

                } else {
                    requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                }
            } else {
                // With permission already granted, or below Android 6.0, the fields are filled at
                // once.
                initUi();
            }
        } else {
            initUi();
        }
    }

    private void setupUI()
    {
        // Only binds views and the avatar click listener; the fields stay empty until initUi runs,
        // which may wait for the permission answer.
        profile = ((YottaApplication)getApplication()).getProfile();

        firstName = findViewById(R.id.first_name);
        middleName = findViewById(R.id.middle_name);
        lastName = findViewById(R.id.last_name);
        phone = findViewById(R.id.phone);
        avatarImage = findViewById(R.id.userAvatar);
        avatarImage.setOnClickListener(this);
    }

    private void initUi(){
        setDataToView(firstName,profile.firstName);
        setDataToView(middleName,profile.middleName);
        setDataToView(lastName,profile.lastName);
        // Phone and email are looked up again by id. Email is shown but never read back in
        // submitUpdateProfile, so a save leaves it unchanged.
        setDataToView((EditText) findViewById(R.id.phone),profile.phoneNumber);
        setDataToView((EditText) findViewById(R.id.email),profile.email);
        loadPicture(avatarImage);
    }

    private void setDataToView(EditText editText, String text)
    {
        // Unlike the read-only screen, fields stay editable, and a null value leaves whatever text
        // is already there.
        if(text!=null)
            editText.setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.profile_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Save returns without finishing; the screen closes only after the profile refetch
        // succeeds.
        if (id == R.id.action_saveProfile)
        {
            updateProfileToServer();
            return true;
        }

        if (id == android.R.id.home)
        {
            // Leaving through home without saving discards any photo taken here.
            cleanTempChanges();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource()
    {
        // Shares its layout and toolbar id with ProfileActivity.
        return R.layout.activity_profile;
    }

    @Override
    protected int getToolbarResource()
    {
        return R.id.activity_userprofile_toolbar;
    }

    @Override
    public void onBackPressed() {

        cleanTempChanges();
        super.onBackPressed();
    }

    /**
     * Deletes the captured file and clears localProfilePic, so the profile no longer points at a
     * discarded photo.
     */
    private void cleanTempChanges(){
        if(profile.localProfilePic!=null) {
            cleanUpFile(profile.localProfilePic);
            profile.localProfilePic = null;
        }
    }

    private void cleanUpFile(String filePath){
        File file = new File(filePath);
        if(file.exists()){
            file.delete();
        }
    }

    // User Profile Update network call

    private void updateProfileToServer(){

        // Validation runs first. Invalid text while online shows the invalid-data toast, and any
        // case while offline shows the no-connection toast, whatever the text.
        if (isTextValid() && NetworkConnection.isConnectedToNetwork(this)) {

            // With a newly taken photo the upload must finish before the update request, so that
            // the request carries the uploaded picture reference.
            if(profile.localProfilePic!=null) {
                progress = ProgressDialog.show(this, null,
                        getString(R.string.updating_profile), true);
                ImageUploadAsync asyncTask = new ImageUploadAsync();
                asyncTask.execute();
            }else {
                progress = ProgressDialog.show(this, null,
                        getString(R.string.updating_profile), true);
                submitUpdateProfile();
            }

        } else if(!NetworkConnection.isConnectedToNetwork(this)){
            Toast.makeText(this,R.string.no_connection,Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.enter_valid_data, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * doInBackground uploads off the main thread and onPostExecute sends the update on the main
     * thread, which orders the upload before the request.
     */
    private class ImageUploadAsync extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            uploadPicToAWS();
            // localProfilePic is cleared whenever profilePicture is non-null after the upload
            // step, so the submitted profile refers to the remote picture rather than the device
            // file.
            if(profile.profilePicture!=null) {
                profile.localProfilePic = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            submitUpdateProfile();
            super.onPostExecute(aVoid);
        }
    }

    private void uploadPicToAWS() {

        // %d with Locale.ENGLISH keeps the user id in ASCII digits whatever the device locale; for
        // example, 42 becomes "42".
        String userid = String.format(Locale.ENGLISH,"%d",profile.userId);
        File imageFile = new File(profile.localProfilePic);

        // If the captured file has gone, no upload happens and profilePicture keeps its earlier
        // value.
        if (imageFile.exists()) {
            Bitmap profileImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            profile.profilePicture = uploadService.uploadProfileFile(profileImage,userid);
        }
    }

    /**
     * Copies the trimmed text of four fields into the profile object and sends it as an
     * UPDATE_PROFILE request. The result comes back to this activity's OnRequestListener methods.
     */
    private void submitUpdateProfile() {

        profile.firstName = firstName.getText().toString().trim();
        profile.middleName = middleName.getText().toString().trim();
        profile.lastName = lastName.getText().toString().trim();
        profile.phoneNumber = phone.getText().toString().trim();

        UpdateProfileRequest request = new UpdateProfileRequest();
        request.context = getApplicationContext();
        request.userProfile = profile;
        request.requestType = ProfileBuilder.ProfileRequestType.UPDATE_PROFILE;
        request.requestDelegate = new ProfileBuilder<UpdateProfileResult>(this, UpdateProfileResult.class);
        AbstractDataRequest[] dataRequests = {request};

        DataApiAsyncTask task = new DataApiAsyncTask(true, this, null);
        task.execute(dataRequests);
    }

    /**
     * First and last name must each be 1 to 50 characters after trimming; middle name and phone
     * are not checked. For example, "  Ann " trims to "Ann" (length 3) and passes, while a name of
     * only spaces trims to length 0 and fails.
     */
    private boolean isTextValid() {

        if (viewWithValidText(firstName) && viewWithValidText(lastName))
            return true;
        else
            return false;
    }

    private boolean viewWithValidText(EditText fName) {

        String text = fName.getText().toString().trim();

        int length = text.length();

        if (length > 0 && length <= 50)
            return true;
        else
            return false;
    }

    // Network request callback.
    @Override
    public <T> void onRequestStart() {

    }

    /**
     * A successful update is followed by a fresh profile fetch, so the application's copy holds
     * what the server returned.
     */
    @Override
    public <T> void onRequestResult(DataResult<T> result) {
        getUserProfile();
    }

    /**
     * Failures only dismiss the progress dialog; the screen stays open with the entered data so
     * the user can try again.
     */
    @Override
    public <T> void onRequestFail(String message) {
        cancelProgress();
    }

    @Override
    public <T> void onRequestFail(DataResult<T> result) {
        cancelProgress();
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {
        // The relogin dialog appears only when the token has expired.
        if(hasTokenExpired()){
            showReLoginDialog(getString(R.string.authorization_expired));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("profileImageTempPath", profileImageTempPath);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.userAvatar) {
            takeUserPicture();
        }
    }

    /**
     * Does nothing when no camera app can handle the intent. The output URI makes the camera write
     * into the new file, and the path is remembered for onActivityResult.
     */
    private void takeUserPicture() {

        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {

            File imageFile = MediaUtils.createFile(ProfileEditActivity.this, 1);
            profileImageTempPath = imageFile.getAbsolutePath();
            Uri photoURI = Utils.getContentUriFromFilePath(this,imageFile);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(imageCaptureIntent, CAPTURE_USER_AVATAR_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo is accepted only if the file exists. A null profileImageTempPath makes the
        // File constructor throw NullPointerException, which the catch swallows.
        if (resultCode == RESULT_OK) {
            try {

                File imageFile = new File(profileImageTempPath);
                if(imageFile.exists()) {

                    profile.localProfilePic = profileImageTempPath;
                    loadPicture(avatarImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same precedence as the view screen: a fresh local capture is shown ahead of the remote
     * picture.
     */
    private void loadPicture(ImageView imageView) {

        if(!TextUtils.isEmpty(profile.localProfilePic)){
            loadPictureIntoImageView(this,imageView ,profile.localProfilePic);
        } else if (!TextUtils.isEmpty(profile.profilePicture)) {
            loadPictureIntoImageView(this,imageView ,profile.profilePicture);
        }
    }

    private void getUserProfile() {
        ProfileRequest request = new ProfileRequest();
        // The fetch reports to userProfileListener rather than to this activity's own callbacks,
        // which handle only the update result.
        request.requestDelegate = new ProfileBuilder<UserProfile>(userProfileListener, UserProfile.class);
        request.requestType = ProfileBuilder.ProfileRequestType.GET_PROFILE;
        request.context = this;
        AbstractDataRequest[] dataRequests = {request};

        DataApiAsyncTask task = new DataApiAsyncTask(true, this, null);
        task.execute(dataRequests);
    }

    private OnRequestListener userProfileListener = new OnRequestListener() {

        @SuppressWarnings("unchecked")
        @Override
        public <T> void onRequestResult(DataResult<T> result) {

            // A null entity skips storing the profile, but the screen still finishes with
            // PROFILE_RESULT_CODE.
            UserProfile userProfile = (UserProfile) result.entity;

            if(userProfile!=null){

                ((YottaApplication)getApplication()).setProfile(userProfile);

                // All stored profiles are deleted before the new one is saved, so storage keeps a
                // single profile.
                ProfileController profileController = new ProfileController(ProfileEditActivity.this);
                //Delete old profile.
                profileController.deleteAllProfiles();
                //save new profile
                profileController.saveProfile(userProfile);
            }

            cancelProgress();
            setResult(ProfileActivity.PROFILE_RESULT_CODE);
            finish();
        }

        @Override
        public <T> void onRequestStart() {
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            cancelProgress();
        }

        @Override
        public <T> void onRequestFail(String message) {
            cancelProgress();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            if(hasTokenExpired()){
                showReLoginDialog(getString(R.string.authorization_expired));
            }
        }
    };

    private void cancelProgress(){

        if(progress != null)
            progress.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Matches the 101 used in onCreate. A denied or empty result toasts and finishes the
        // screen, since the fields would otherwise never be filled.
        if(requestCode == 101) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                initUi();
            }else{
                Toast.makeText(this ,R.string.permission_storage_denied ,Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
