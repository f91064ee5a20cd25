/*
 * Validates the three password fields on the device, then sends the change through
 * DataApiAsyncTask; changePasswordListener reacts to each outcome. The listener shows a progress
 * dialog when the request starts and closes it in each of the other callbacks. An unauthorized
 * answer offers re-login only when the stored token has expired. A failure that carries a body
 * shows the server's message.
 */
package net.brilazo.yottaguard.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.api.builder.LoginBuilder;
import net.brilazo.yottaguard.api.request.ChangePasswordRequest;
import net.brilazo.yottaguard.api.result.BaseResult;
import net.brilazo.yottaguard.model.Error;
import net.brilazo.yottaguard.utils.YottaConstants;

/**
 * Collects the current, new and confirmed passwords and sends a change-password request. On
 * success it returns RESULT_OK, and ProfileActivity then logs the user out.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    /**
     * The latest progress dialog. hideProgress cancels it but keeps the reference.
     */
    private ProgressDialog pd;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_change_password;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.change_password_title);
        }

        currentPassword = (EditText) findViewById(R.id.change_password_current);
        newPassword = (EditText) findViewById(R.id.change_password_new);
        confirmPassword = (EditText) findViewById(R.id.change_password_confirm);
        findViewById(R.id.change_password_submit).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow only finishes this screen, returning RESULT_CANCELED unless a success
        // already set RESULT_OK.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.change_password_submit) {
            changePassword();
        }
    }

    /**
     * Checks run in order: a blank current password, then the new password's length, then the
     * confirmation. The first failure shows a toast and no request is sent.
     */
    private void changePassword() {
        String current = currentPassword.getText().toString();
        String newPass = newPassword.getText().toString();
        String confirm = confirmPassword.getText().toString();

        // Trimming only serves the blank check: spaces alone count as blank, but the untrimmed
        // text is what gets sent.
        if (current.trim().length() == 0) {
            shortToast(R.string.enter_valid_password);
            return;
        }

        // Both bounds are inclusive, so a new password exactly USER_PASS_MIN or USER_PASS_MAX
        // characters long passes. It is not trimmed, so spaces count toward its length.
        if (newPass.length() < YottaConstants.USER_PASS_MIN || newPass.length() > YottaConstants.USER_PASS_MAX) {
            shortToast(getString(R.string.change_password_length,
                    YottaConstants.USER_PASS_MIN, YottaConstants.USER_PASS_MAX));
            return;
        }

        // An exact, case-sensitive comparison with the confirmation.
        if (!newPass.equals(confirm)) {
            shortToast(R.string.change_password_mismatch);
            return;
        }

        ChangePasswordRequest request = new ChangePasswordRequest();
        request.currentPassword = current;
        request.newPassword = newPass;
        request.confirmPassword = confirm;
        request.requestDelegate = new LoginBuilder<BaseResult>(changePasswordListener, BaseResult.class);
        request.requestType = LoginBuilder.LoginRequestType.CHANGE_PASSWORD;
        request.context = this;

        new DataApiAsyncTask(true, this, null).execute(request);
    }

    private OnRequestListener changePasswordListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            showProgress();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
            hideProgress();
            // If the token has not expired, the dialog just closes and no message is shown.
            if (hasTokenExpired()) {
                showReLoginDialog(getString(R.string.authorization_expired));
            }
        }

        @Override
        public <T> void onRequestFail(String exceptionMessage) {
            // A failure with no server body, such as a network error, closes the dialog without a
            // message.
            hideProgress();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            hideProgress();

            // The server's error body, e.g. a wrong current password, carries the text shown.
            if (result.entity == null) {
                return;
            }

            // The body is cast to Error. Its message field is preferred; error_description is
            // shown when message is null or empty.
            Error error = (Error) result.entity;
            longToast(!TextUtils.isEmpty(error.message) ? error.message : error.error_description);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            hideProgress();
            longToast(R.string.successful_changed_pasword);
            // The result is set before finish so the caller's onActivityResult receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    };

    private void showProgress() {
        // Each request start opens a new dialog and replaces the stored reference.
        pd = ProgressDialog.show(this, "", getString(R.string.loading));
    }

    private void hideProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }
}
