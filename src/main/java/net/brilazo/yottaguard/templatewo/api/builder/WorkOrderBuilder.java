/*
 * Fetches read-only work-order data: template lists, filtered work-order lists, one work order's
 * details and its activity. execute casts the request type to this class's WorkOrderRequestType
 * and calls one private method per constant. Each method makes this builder the response handler,
 * attaches the authorisation headers, sets a URL from UrlBuilder and clears the body before
 * calling get. The list and template URLs take the service that getServiceInUse returns for the
 * request's context, while the details and activity URLs take an id carried by the request.
 */
package net.brilazo.yottaguard.templatewo.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;

import java.lang.reflect.Type;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.templatewo.api.request.GetWOTemplatesRequest;
import net.brilazo.yottaguard.templatewo.api.request.GetWorkOrderActivityRequest;
import net.brilazo.yottaguard.templatewo.api.request.GetWorkOrderDetailsRequest;
import net.brilazo.yottaguard.templatewo.api.request.GetWorkOrderRequest;

/**
 * The nested WorkOrderRequestType shares its name with the enum in SubmitWorkOrderBuilder but is a
 * separate type, so constants from one cannot be sent to the other builder.
 */
public class WorkOrderBuilder<T> extends YottaBaseBuilder<T> {

    public WorkOrderBuilder(OnRequestListener listener, Class<T> clazz) {
        super(listener, clazz);
    }

    /**
     * The Type form allows a parameterized response type, such as a generic list.
     */
    public WorkOrderBuilder(OnRequestListener listener, Type multipartType) {
        super(listener, multipartType);
    }

    @Override
    public void execute(AbstractDataRequest dataRequest) {
        // A constant from SubmitWorkOrderBuilder.WorkOrderRequestType fails this cast with
        // ClassCastException, and a null requestType makes the switch throw NullPointerException.
        final WorkOrderRequestType requestType = (WorkOrderRequestType) dataRequest.requestType;

        switch (requestType) {
            case GET_WO_TEMPLATES:
                getAllActiveWOTemplates((GetWOTemplatesRequest) dataRequest);
                break;

            case GET_WO_DETAILS:
                getWorkOrderDetails((GetWorkOrderDetailsRequest) dataRequest);
                break;

            // The eleven list cases from GET_PENDING_WO to GET_ALL_WO all cast to
            // GetWorkOrderRequest, and their target methods differ only in the UrlBuilder method
            // they call.
            case GET_PENDING_WO:
                getPendingWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_SUBMITTED_WO:
                getSubmittedWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_REJECTED_WO:
                getRejectedWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_COMPLETED_WO:
                getCompletedWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_ASSIGNED_WO:
                getAssignedWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_IN_PROGRESS_WO:
                getInProgressWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_MY_WORK_ORDERS:
                getMyWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_RETURNED:
                getReturnedWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_PENDIND_REVIEWALS:
                getReviewalsWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_CLOSED:
                getClosedWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            case GET_ALL_WO:
                getAllWorkOrders((GetWorkOrderRequest) dataRequest);
                break;

            // This last case has no break. Nothing follows it now, but a case added below would be
            // reached by fall-through.
            case GET_WORKORDER_ACTIVITY:
                getWorkOrderActivity((GetWorkOrderActivityRequest) dataRequest);
        }
    }

    /**
     * Builds the activity URL from request.templateWorkOrderId alone, without the service in use.
     */
    private void getWorkOrderActivity(GetWorkOrderActivityRequest request) {
        request.responseHandler = this;
        // The authorisation array is used as returned and no Content-Type is added, since none of
        // these GETs has a body.
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getWorkOrderActivityUrl(request.templateWorkOrderId);
        // Set to null so the request holds no body for the GET; every method in this class does
        // the same.
        request.entity = null;
        get(request);
    }

    /**
     * Lists templates for the service that getServiceInUse returns for the request's context.
     */
    private void getAllActiveWOTemplates(GetWOTemplatesRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getWorkOrderTemplatesUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    /**
     * Follows the same steps as the other list methods; only the URL method differs, here
     * getMyTemplateWorkOrdersUrl.
     */
    private void getMyWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getMyTemplateWorkOrdersUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getAssignedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getAssignedTemplateWorkOrders(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getCompletedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getCompletedTemplateWorkOrders(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    /**
     * Serves GET_ALL_WO, and its URL from getAllTemplateWorkOrders still takes the service in use
     * like the other lists.
     */
    private void getAllWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getAllTemplateWorkOrders(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getPendingWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getPendingTemplateWorkOrders(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getSubmittedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getSubmittedTemplateWorkOrders(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getRejectedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getRejectedTemplateWorkOrders(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getInProgressWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getInProgressTemplateWorkOrders(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getReturnedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getReturnedUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }


    /**
     * Serves GET_PENDIND_REVIEWALS with the URL from getReviewalsUrl and the service in use.
     */
    private void getReviewalsWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getReviewalsUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    /**
     * Fetches one work order by request.templateWOId. Like the activity call, its URL does not
     * take the service in use.
     */
    private void getWorkOrderDetails(GetWorkOrderDetailsRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getTemplateWOdetailsUrl(request.templateWOId);
        request.entity = null;
        get(request);
    }


    /**
     * Serves GET_CLOSED using the URL from getClosedWorkOrderUrl and the service in use.
     */
    private void getClosedWorkOrders(GetWorkOrderRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getClosedWorkOrderUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    /**
     * Each of the fourteen constants has a case in execute. A constant added here needs a case and
     * a method there, or execute sends nothing for it.
     */
    public enum WorkOrderRequestType implements DataRequestType {
        GET_WO_TEMPLATES,
        GET_WO_DETAILS,
        GET_PENDING_WO,
        GET_SUBMITTED_WO,
        GET_COMPLETED_WO,
        GET_REJECTED_WO,
        GET_ASSIGNED_WO,
        GET_IN_PROGRESS_WO,
        GET_MY_WORK_ORDERS,
        GET_RETURNED,
        GET_PENDIND_REVIEWALS,
        GET_CLOSED,
        GET_ALL_WO,
        GET_WORKORDER_ACTIVITY
    }
}
