/*
 * Builds the calls for signing in, recovering and changing a password, and registering or
 * deactivating the user's device. execute casts the request type to LoginRequestType and
 * dispatches to one method per value. Each method sets this builder as response handler, assembles
 * headers, picks a URL, serialises a body and sends it with post or put. Login sends a
 * form-encoded body with no authorisation, forgot-password sends JSON without authorisation, and
 * the other three attach the first authorisation header plus a JSON content type.
 */
package net.brilazo.yottaguard.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.api.request.ChangePasswordRequest;
import net.brilazo.yottaguard.api.request.ForgotPasswordRequest;
import net.brilazo.yottaguard.api.request.LoginRequest;
import net.brilazo.yottaguard.api.request.UserDeviceRequest;
import net.brilazo.yottaguard.model.ChangePasswordModel;
import net.brilazo.yottaguard.model.ForgotPasswordModel;
import net.brilazo.yottaguard.utils.YLog;

public class LoginBuilder<T> extends YottaBaseBuilder<T> {

    /**
     * Log tag from the class's simple name, used when login cannot encode its body.
     */
    private static final String TAG = LoginBuilder.class.getSimpleName();

    public LoginBuilder(OnRequestListener listener, Class<T> genericClass) {
        super(listener, genericClass);
    }

    public enum LoginRequestType implements DataRequestType {
        LOGIN, FORGOT_PASSWORD, INSERT_USER_DEVICE, INACTIVATE_USER_DEVICE, CHANGE_PASSWORD;
    }

    @Override
    public void execute(AbstractDataRequest request) {
        // Both device operations share UserDeviceRequest and differ only by type, URL and HTTP
        // method; a request whose type is not a LoginRequestType fails the cast.
        switch ((LoginRequestType) request.requestType) {
            case LOGIN:
                login((LoginRequest) request);
                break;
            case FORGOT_PASSWORD:
                forgotPassword((ForgotPasswordRequest) request);
                break;
            case INSERT_USER_DEVICE:
                insertUserDevice((UserDeviceRequest) request);
                break;
            case INACTIVATE_USER_DEVICE:
                inactivateUserDevice((UserDeviceRequest) request);
                break;
            case CHANGE_PASSWORD:
                changePassword((ChangePasswordRequest) request);
                break;
        }
    }

    private void forgotPassword(ForgotPasswordRequest request) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        // Sizing the array to the list lets toArray fill it directly; here it holds just the
        // content-type header, since the user is not signed in.
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getForgotPasswordUrl();
        ForgotPasswordModel model = new ForgotPasswordModel();
        model.email = request.emailId;
        // Gson omits null fields by default, so a request with no emailId yields the body {}.
        request.entity = getRequestEntity(new Gson().toJson(model));
        put(request);
    }

    private void changePassword(ChangePasswordRequest request) {
        List<Header> headerList = new ArrayList<>();
        // Only the first element of getAuthorisationHeader's result is kept, so any further
        // headers it returns are not sent.
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getChangePasswordUrl();
        ChangePasswordModel model = new ChangePasswordModel();
        model.currentPassword = request.currentPassword;
        model.newPassword = request.newPassword;
        // The request's confirmPassword is sent under the model's confirmNewPassword field.
        model.confirmNewPassword = request.confirmPassword;
        request.entity = getRequestEntity(new Gson().toJson(model));
        put(request);
    }


    private void login(LoginRequest request) {
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/x-www-form-urlencoded;"),
                new BasicHeader("charset", "utf-8")};
            request.responseHandler = this;
        request.headers = headers;
        request.URL = UrlBuilder.getLoginUrl();
        try {
            // Both credentials are URL-encoded so reserved characters survive the form body; for
            // example a user name a b&c becomes a+b%26c, and its ampersand is not read as a
            // parameter separator.
            request.entity = getRequestEntity(String.format
                    ("username=%s&password=%s&grant_type=password",
                            URLEncoder.encode(request.userName, "utf-8"),
                            URLEncoder.encode(request.password, "utf-8")));
            // post sits inside the try, so if encoding failed the request would not be sent and
            // the error would only be logged; UTF-8 is a charset every Java platform must support.
            post(request);
        } catch (UnsupportedEncodingException e) {
            YLog.e(TAG, e);
        }

    }

    private void insertUserDevice(UserDeviceRequest request) {
        request.responseHandler = this;
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getInsertUserDeviceUrl();
        // The request's data object is serialised as is, so its field names become the JSON keys.
        request.entity = getRequestEntity(new Gson().toJson(request.data));
        post(request);
    }

    private void inactivateUserDevice(UserDeviceRequest request) {
        request.responseHandler = this;
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getRemoveUserDeviceUrl();
        request.entity = getRequestEntity(new Gson().toJson(request.data));
        // Deactivation sends the same JSON payload as insertion, but with put to the remove URL.
        put(request);
    }
}
