/*
 * Shows the signed-in user's profile read-only and hosts the account actions reached from the
 * options menu. onCreate sets up the toolbar and calls setupUI, which reads the profile from the
 * application object, fills each field through setDataToView and loads the avatar. Editing opens
 * ProfileEditActivity for a result. When it answers with PROFILE_RESULT_CODE, the screen is
 * refilled and profileUpdated is set, so leaving through back or home reports
 * UPDATE_PROFILE_RESULT_CODE to the caller. Logout and change-password go through a confirmation
 * alert that invokes a public method of this class by name.
 */
package net.brilazo.yottaguard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.controller.UserTimeSlotsController;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.UserTimeSlot;
import net.brilazo.yottaguard.services.UserDataSyncService;
import net.brilazo.yottaguard.ui.views.CircularImageView;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class ProfileActivity extends BaseActivity {

    /**
     * Request code for the edit screen; onActivityResult refreshes only when this code comes back
     * paired with PROFILE_RESULT_CODE.
     */
    private static final int PROFILE_REQUEST_CODE = 100;
    /**
     * Public because ProfileEditActivity passes it to setResult after a successful save.
     */
    public static final int PROFILE_RESULT_CODE = 101;
    private CircularImageView avatarImage;
    ProgressDialog pd;
    UserProfile profile;
    /**
     * Set once an edit has been saved during this visit; the back and home paths read it to decide
     * whether to report a result.
     */
    private boolean profileUpdated =  false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(toolbar != null)
                toolbar.setTitle(getString(R.string.title_activity_profile));
        }

        avatarImage = findViewById(R.id.userAvatar);
        setupUI();
    }

    private void setupUI()
    {
        // Re-read on every call, so the refresh after editing picks up the profile that the edit
        // screen stored in the application.
        profile = ((YottaApplication)getApplication()).getProfile();

        EditText nameText = findViewById(R.id.first_name);
        setDataToView(nameText,profile.firstName);

        nameText = findViewById(R.id.middle_name);
        setDataToView(nameText,profile.middleName);

        nameText = findViewById(R.id.last_name);
        setDataToView(nameText,profile.lastName);

        nameText = findViewById(R.id.phone);
        setDataToView(nameText,profile.phoneNumber);

        nameText = findViewById(R.id.email);
        setDataToView(nameText,profile.email);

        loadPicture(avatarImage);

        // The Google API client is built only for profiles flagged needGeofence.
        if(profile.needGeofence)
            buildGoogleApiClient();
    }

    private void setDataToView(EditText editText, String text)
    {
        // Fields are disabled so this screen stays read-only; editing happens only in
        // ProfileEditActivity. A null value is written as an empty string rather than skipped, so
        // a refresh after editing clears a field whose value became null instead of leaving the
        // old text.
        editText.setFocusable(false);
        editText.setClickable(false);
        editText.setEnabled(false);
        if(text!=null)
            editText.setText(text);
        else
            editText.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.profile, menu);
        // The user-entries item from the profile menu is hidden here, though its handler
        // logUserEntries stays wired in onOptionsItemSelected.
        menu.findItem(R.id.action_user_entires).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_editProfile)
        {
            Intent editProfile = new Intent(this,ProfileEditActivity.class);
            startActivityForResult(editProfile,PROFILE_REQUEST_CODE);
            return true;
        }

        if (id == android.R.id.home)
        {
            // UPDATE_PROFILE_RESULT_CODE is set only when an edit was saved; otherwise the caller
            // gets the default result. After finish, the home branch still falls through to the
            // superclass handler.
            if(profileUpdated)
                setResult(UPDATE_PROFILE_RESULT_CODE);
            finish();
        }else if(id == R.id.action_logout){
            showLogoutAlert();
        }
        else if(id == (R.id.action_changePassword)){
            showChangePasswordAlert();
            return true;
        } else if(id == R.id.action_user_entires){
            logUserEntries();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs each stored time slot with its site, clock-in, clock-out and sync flag, toasts the
     * count and starts UserDataSyncService. A null or empty list does nothing at all, so no sync
     * is started.
     */
    private void logUserEntries(){

        UserTimeSlotsController timeSlotsController = new UserTimeSlotsController(this);
        List<UserTimeSlot> userTimeSlots = timeSlotsController.getAllTimeSlots();

        if(userTimeSlots!=null && userTimeSlots.size()>0){
            for(UserTimeSlot obj:userTimeSlots){
                YLog.d("User Time Slot", String.format(Locale.ENGLISH," Site:%s, Clockin:%s ,ClockOut:%s, DataSync : %s",obj.siteId, obj.timeIn, obj.timeOut, obj.isDataSync));
            }
            shortToast("Total Time slots : " + userTimeSlots.size());

            Intent syncService = new Intent(this, UserDataSyncService.class);
            startService(syncService);
        }
    }

    /**
     * Public because showChangePasswordAlert looks it up by name with getMethod, which finds only
     * public methods. Renaming it or narrowing its access makes the lookup throw
     * NoSuchMethodException, which is only printed. It is blocked while a submission is in
     * progress.
     */
    public void showChangePassword(){
        if(!isSystemInSubmissionProcess()) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivityForResult(intent, YottaConstants.CHANGE_REQUESTCODE);
        }else {
            shortToast(getString(R.string.submission_inprogress));
        }
    }

    public void showLogoutAlert(){
        try {
            // The alert receives the reflected logout method and invokes it on confirmation, so
            // the string must match the method name exactly.
            showCommonAlert(R.string.local_data_delete, this,
                    ProfileActivity.class.getMethod("logout"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void showChangePasswordAlert(){
        try {
            showCommonAlert(R.string.user_relogin, this,
                    ProfileActivity.class.getMethod("showChangePassword"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public for the same reflective lookup as showChangePassword. It needs no submission in
     * progress and a network connection before calling inactiveGCMUser; each failing check only
     * shows a toast.
     */
    public void logout(){

        if(!isSystemInSubmissionProcess()) {
            if(NetworkConnection.isConnectedToNetwork(this)){
                inactiveGCMUser();
            }
            else{
                shortToast(R.string.no_internet_connection);
            }
        }else {
            shortToast(getString(R.string.submission_inprogress));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PROFILE_REQUEST_CODE && resultCode == ProfileActivity.PROFILE_RESULT_CODE) {
            profileUpdated = true;
            setupUI();
        } else if(requestCode == YottaConstants.CHANGE_REQUESTCODE && resultCode == RESULT_OK) {

            if(NetworkConnection.isConnectedToNetwork(this)){
                inactiveGCMUser();
            }
            else{
                cleanUpAndRelogin();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A local picture path wins over the remote profilePicture. With both empty nothing is loaded,
     * and the view keeps its current image.
     */
    private void loadPicture(ImageView imageView) {

        if(!TextUtils.isEmpty(profile.localProfilePic)){
            loadPictureIntoImageView(this,imageView ,profile.localProfilePic);
        } else if (!TextUtils.isEmpty(profile.profilePicture)) {
            loadPictureIntoImageView(this,imageView ,profile.profilePicture);
        }
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_profile;
    }

    @Override
    protected int getToolbarResource()
    {
        return R.id.activity_userprofile_toolbar;
    }

    @Override
    public void onBackPressed() {

        // Same result rule as the home button; finish is called directly instead of the superclass
        // back handling.
        if(profileUpdated)
            setResult(UPDATE_PROFILE_RESULT_CODE);
        finish();
    }
}
