/*
 * Reads work-order lists by status and submits work orders for this app's server. execute casts
 * requestType to WorkOrderRequest and routes each case to one private method. Every list case
 * expects a GetWorkOrderRequest; both submit cases expect a SubmitWorkOrderRequest. List methods
 * send an authorised GET with no body to a status-specific URL. Submit methods serialise the
 * request's workOrder with Gson into a UTF-8 JSON body: a new order goes by POST, an in-progress
 * one by PUT. Each method sets this builder as the request's responseHandler, so replies come back
 * through the base builder typed by the constructor's Class or Type.
 */
package net.brilazo.yottaguard.workorder.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.workorder.api.request.GetWorkOrderRequest;
import net.brilazo.yottaguard.workorder.api.request.SubmitWorkOrderRequest;

public class WorkOrderBuilder<T> extends YottaBaseBuilder<T> {

    public WorkOrderBuilder(OnRequestListener listener, Class<T> clazz) {
        super(listener, clazz);
    }

    public WorkOrderBuilder(OnRequestListener listener, Type type) {
        super(listener, type);
    }

    @Override
    public void execute(AbstractDataRequest request) {
        // A request whose class does not match its case fails the cast with ClassCastException. A
        // null requestType throws NullPointerException at the switch.
        switch ((WorkOrderRequest) request.requestType) {
            case GET_ALL_WO:
                getAllWorkOrders((GetWorkOrderRequest) request);
                break;
            case GET_PENDING_WO:
                getPendingWorkOrders((GetWorkOrderRequest) request);
                break;
            case GET_SUBMITTED_WO:
                getSubmittedWorkOrders((GetWorkOrderRequest) request);
                break;
            case GET_COMPLETED_WO:
                getCompletedWorkOrders((GetWorkOrderRequest) request);
                break;
            case GET_REJECTED_WO:
                getRejectedWorkOrders((GetWorkOrderRequest) request);
                break;
            case GET_ASSIGNED_WO:
                getAssignedWorkOrders((GetWorkOrderRequest) request);
                break;
            case SUBMIT_WORKORDER:
                submitWorkOrder((SubmitWorkOrderRequest) request);
                break;
            case GET_INPROGRESS_WO:
                getInProgressWorkOrders((GetWorkOrderRequest) request);
                break;
            case SUBMIT_INPROGRESS_WORKORDER:
                submitInProgressWorkOrder((SubmitWorkOrderRequest) request);
                break;
            case GET_MY_WORKORDERS:
                getMyWorkOrders((GetWorkOrderRequest) request);
                break;
        }
    }


    /**
     * Same pattern as the other list methods: full authorisation array, URL chosen by status,
     * entity cleared since a GET has no body.
     */
    private void getMyWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getMyWorkOrdersUrl();
        request.entity = null;
        get(request);
    }

    private void getAssignedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAssignedWorkOrders();
        request.entity = null;
        get(request);
    }

    private void submitWorkOrder(SubmitWorkOrderRequest request) {
        List<Header> headers = new ArrayList<Header>();
        // Only the first authorisation header is kept, followed by a JSON content type, so a
        // one-element authorisation array yields two headers.
        headers.add(getAuthorisationHeader(request.context)[0]);
        headers.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headers.toArray(new Header[headers.size()]);
        request.URL = UrlBuilder.getWorkOrderSubmissionUrl();
        // Only the workOrder field becomes the body; Gson turns a null workOrder into the text
        // "null".
        String requestBodyStr = new Gson().toJson(request.workOrder);
        try {
            // The body is trimmed and encoded explicitly as UTF-8, so characters outside ASCII
            // keep their bytes.
            request.entity = new StringEntity(requestBodyStr.trim(), "UTF-8");
        } catch (Exception e) {
            // If the StringEntity cannot be built, the base helper builds the entity from the
            // untrimmed string instead.
            request.entity = getRequestEntity(requestBodyStr);
        }
        // A new work order is created by POST, whereas submitInProgressWorkOrder below updates by
        // PUT with the same headers and body shape.
        post(request);
    }

    private void submitInProgressWorkOrder(SubmitWorkOrderRequest request) {
        List<Header> headers = new ArrayList<Header>();
        headers.add(getAuthorisationHeader(request.context)[0]);
        headers.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headers.toArray(new Header[headers.size()]);
        request.URL = UrlBuilder.getSubmitInProgressWorkOrderUrl();
        // Same serialisation and UTF-8 entity with fallback as submitWorkOrder; only the URL and
        // HTTP method differ.
        String requestBodyStr = new Gson().toJson(request.workOrder);
        try {
            request.entity = new StringEntity(requestBodyStr.trim(), "UTF-8");
        } catch (Exception e) {
            request.entity = getRequestEntity(requestBodyStr);
        }
        put(request);
    }

    private void getCompletedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getCompletedWorkOrders();
        request.entity = null;
        get(request);
    }

    private void getAllWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllWorkOrders();
        request.entity = null;
        get(request);
    }

    private void getPendingWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getPendingWorkOrders();
        request.entity = null;
        get(request);
    }

    private void getSubmittedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getSubmittedWorkOrders();
        request.entity = null;
        get(request);
    }

    private void getRejectedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getRejectedWorkOrders();
        request.entity = null;
        get(request);
    }

    private void getInProgressWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getInProgressWorkOrders();
        request.entity = null;
        get(request);
    }

    /**
     * Values a caller stores in requestType to choose the branch in execute. The GET_ names select
     * a list by status or owner, and the SUBMIT_ names select a body-carrying send.
     */
    public enum WorkOrderRequest implements DataRequestType {
        GET_ALL_WO,
        GET_PENDING_WO,
        GET_SUBMITTED_WO,
        GET_COMPLETED_WO,
        GET_REJECTED_WO,
        GET_ASSIGNED_WO,
        SUBMIT_WORKORDER,
        SUBMIT_INPROGRESS_WORKORDER,
        GET_INPROGRESS_WO,
        GET_MY_WORKORDERS
    }
}
