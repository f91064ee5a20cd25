/*
 * Fetches reference data for work orders, namely the category list and the department list, as
 * authorised GET requests with no body. execute casts the request to the class that matches its
 * WODataType. The chosen method then sets this builder as the handler, attaches the authorisation
 * headers, picks the URL and calls the inherited get.
 */
package net.brilazo.yottaguard.workorder.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;

import java.lang.reflect.Type;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.workorder.api.request.GetWOCategoriesRequest;
import net.brilazo.yottaguard.workorder.api.request.GetWODepartmentsRequest;

public class WODataBuilder<T> extends YottaBaseBuilder<T> {

    public WODataBuilder(OnRequestListener listener, Class<T> clazz) {
        super(listener, clazz);
    }

    public WODataBuilder(OnRequestListener listener, Type type) {
        super(listener, type);
    }

    @Override
    public void execute(AbstractDataRequest request) {
        // requestType must be a WODataType, and the request must be the matching subclass, or the
        // casts throw.
        switch ((WODataType) request.requestType) {
            case GET_CATEGORIES:
                getWOCategories((GetWOCategoriesRequest)request);
                break;
            case GET_DEPARTMENTS:
                getAllDepartments((GetWODepartmentsRequest)request);
                break;
        }
    }

    private void getWOCategories(GetWOCategoriesRequest request) {
        request.responseHandler = this;
        // The full authorisation array is sent, with no content type because there is no body.
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllCategoriesUrl();
        request.entity = null;
        get(request);
    }

    private void getAllDepartments(GetWODepartmentsRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getDepartmentsForUser();
        request.entity = null;
        get(request);
    }


    /**
     * The two values execute accepts as requestType.
     */
    public enum WODataType implements DataRequestType {
        GET_CATEGORIES,
        GET_DEPARTMENTS
    }
}
