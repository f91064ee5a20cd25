/*
 * Extends the library request builder with the app's failure handling and request helpers. On a
 * failed response with a body, it parses the body as the model Error. It then dispatches the
 * result either as an authorization failure or as an ordinary failure, based on the status code.
 * Subclasses also get a helper that adds a bearer-token header and a helper that maps the stored
 * service selection to the numeric service code sent to the API.
 */
package net.brilazo.yottaguard.api.builder;

import android.content.Context;

import com.generaldevelopers.android.api.base.builders.BaseBuilder;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.builders.json.CommonJsonBuilder;
import com.generaldevelopers.android.api.base.result.DataResult;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YottaConstants;

public abstract class YottaBaseBuilder<T> extends BaseBuilder<T> {
    public YottaBaseBuilder(final OnRequestListener onRequestListener, final Class<T> clazz) {
        super(onRequestListener, clazz);
    }

    public YottaBaseBuilder(final OnRequestListener onRequestListener, final Type type) {
        super(onRequestListener, type);
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        // The library's own failure handling runs first, and the parsed error is dispatched only
        // after it.
        super.onFailure(statusCode, headers, responseBody, error);

        // With a null body, nothing beyond the superclass handling is sent.
        if (responseBody != null) {
            DataResult dataResult = new DataResult<>();
            dataResult.statusCode = statusCode;
            dataResult.successful = isResultOk(statusCode);
            // The bytes are decoded with the platform default charset before being parsed into the
            // model Error.
            dataResult.entity = new CommonJsonBuilder().getEntityForJson(new String(responseBody), net.brilazo.yottaguard.model.Error.class);

            switch (statusCode) {
                // Only this status code goes to the authorization-failure callback. Every other
                // code goes to the ordinary failure callback.
                case YottaConstants.AUTHORIZATION_FAILED_CODE:
                    sendOnAuthorizationFailMessage(dataResult);
                    break;
                default:
                    sendOnFailMessage(dataResult);
            }
        }
    }

    protected Header[] getAuthorisationHeader(Context context) {
        // Builds the header from the text "Authorization =bearer " followed by the access token
        // that LoginController returns for this context.
        return getRequestHeaders("Authorization =bearer " + new LoginController(context).getAccessToken());
    }

    // Maps the service selected in the app to the service code expected by the API.
    public int getServiceInUse(Context context){
        // The stored index defaults to 0 when unset. Template work orders and inspections map to
        // 1, projects and project inspections map to 2, and any other index returns 0.
        int serviceId = PrefManager.getInt(context, "SERVICE_IN_USE", 0);
        if(serviceId == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex())
            return 1;
        if(serviceId == YottaServicesAvailable.YOTTA_PROJECTS.getIndex())
            return 2;
        if(serviceId == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex())
            return 2;
        if(serviceId == YottaServicesAvailable.YOTTA_INSPECTION.getIndex())
            return 1;
        return 0;
    }
}
