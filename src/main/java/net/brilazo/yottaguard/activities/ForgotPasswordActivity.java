/*
 * Validates an email address typed by the user and sends a forgot-password request in the
 * background, showing a progress dialog while it runs. forgotPassword builds a
 * ForgotPasswordRequest whose delegate is a LoginBuilder bound to forgotPasswordListener, and a
 * DataApiAsyncTask executes it. The listener callbacks then drive the screen: the start callback
 * shows the dialog, the failure callbacks hide it and may toast the server's error message, and
 * the result callback toasts success and closes the activity. The pd field is shared by
 * showProgress and hideProgress, so hideProgress relies on showProgress having created the dialog
 * first.
 */
package net.brilazo.yottaguard.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.api.builder.LoginBuilder;
import net.brilazo.yottaguard.api.request.ForgotPasswordRequest;
import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.model.Error;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailId;
    private ProgressDialog pd;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_forgot_password;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field so forgotPassword reads the current text each time send is tapped.
        emailId = (EditText) findViewById(R.id.forgot_password_login_txt);
        findViewById(R.id.forgot_password_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forgot_password_send) {
            forgotPassword();
        }
    }

    private void forgotPassword() {
        final String emailIdTxt = emailId.getText().toString();
        // Empty text, or text that does not match Android's built-in email pattern, stops here
        // with a toast and no request is sent.
        if (TextUtils.isEmpty(emailIdTxt) ||
                !Patterns.EMAIL_ADDRESS.matcher(emailIdTxt).matches()) {
            shortToast(R.string.enter_valid_email);
            return;
        }

        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest();
        forgotPasswordRequest.emailId = emailIdTxt;

        // The builder hands the server response, parsed as LoginResult, to forgotPasswordListener;
        // requestType tells it which login call this request is.
        forgotPasswordRequest.requestDelegate =
                new LoginBuilder<LoginResult>(forgotPasswordListener, LoginResult.class);

        forgotPasswordRequest.requestType =
                LoginBuilder.LoginRequestType.FORGOT_PASSWORD;
        forgotPasswordRequest.context = this;

        DataApiAsyncTask asyncTask =
                new DataApiAsyncTask(true, this, null);

        asyncTask.execute(forgotPasswordRequest);
    }

    private OnRequestListener forgotPasswordListener = new OnRequestListener() {
        @Override
        public <T> void onRequestStart() {
            showProgress();
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestFail(String exceptionMessage) {
            hideProgress();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            hideProgress();

            // A failure with no entity only hides the dialog; otherwise the entity is cast to
            // Error so its message can be shown.
            if (result.entity == null) {
                return;
            }

            longToast(((Error) result.entity).message);
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // Success shows the toast, dismisses the dialog and then finishes the screen.
            longToast(R.string.successful_changed_pasword);
            hideProgress();
            closeActivty();
        }
    };

    private void showProgress() {
        pd = ProgressDialog.show(this, "", getString(R.string.loading));
    }

    private void hideProgress() {
        pd.cancel();
    }

    private void closeActivty() {
        finish();
    }
}
