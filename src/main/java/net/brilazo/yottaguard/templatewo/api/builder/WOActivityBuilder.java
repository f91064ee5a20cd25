/*
 * Sends work-order actions such as cancel, reject, start, return and email as authenticated calls,
 * and runs two GET lookups of assignable users. execute casts the request type to WOActivityType
 * and the request to the class its case expects, then calls one private method. Each write method
 * makes this builder the response handler, adds an authorisation header and a JSON Content-Type
 * header, and serialises one field of the request with Gson: status, or emailUsers for email. The
 * result is wrapped with getRequestEntity; SEND_EMAIL is sent with post and the others with put.
 * The two lookups send the authorisation headers as returned, with no body, using get.
 */
package net.brilazo.yottaguard.templatewo.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.templatewo.api.request.AssignWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.api.request.GetWOTechniciansForSiteRequest;
import net.brilazo.yottaguard.templatewo.api.request.PutWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.api.request.SendWOEmailRequest;
import net.brilazo.yottaguard.templatewo.api.request.StartWorkOrderRequest;
import net.brilazo.yottaguard.templatewo.api.request.WorkOrderAssigneeUsersRequest;
import net.brilazo.yottaguard.utils.YLog;

public class WOActivityBuilder<T> extends YottaBaseBuilder<T> {

    public WOActivityBuilder(OnRequestListener listener, Class<T> clazz) {
        super(listener, clazz);
    }

    /**
     * As in the other builders, the Type form allows a parameterized response type.
     */
    public WOActivityBuilder(OnRequestListener listener, Type multipartType) {
        super(listener, multipartType);
    }

    @Override
    public void execute(AbstractDataRequest dataRequest) {
        // A requestType from another enum makes this cast throw ClassCastException. Each case
        // expects a specific request class: PutWorkOrderRequest for CANCEL, REJECT and
        // SEND_BACK_APPROVED, and AssignWorkOrderRequest for REVIEW_COMPLETED, RETURN and
        // RE_ASSIGN_COMPLETED. Pairing a type with the wrong class fails at the cast.
        final WOActivityType requestType = (WOActivityType) dataRequest.requestType;

        switch (requestType) {
            case CANCEL:
                cancelWorkOrder((PutWorkOrderRequest) dataRequest);
                break;

            case REJECT:
                rejectWorkOrder((PutWorkOrderRequest) dataRequest);
                break;

            // GET_ASSIGNEE takes no URL parameters, while GET_ASSIGNEE_FOR_SITE below passes a
            // site id and the service in use.
            case GET_ASSIGNEE:
                getWOAssigneeUserList((WorkOrderAssigneeUsersRequest) dataRequest);
                break;

            case START:
                startAssignedWorkOrder((StartWorkOrderRequest) dataRequest);
                break;

            case REVIEW_COMPLETED:
                reviewCompletedWorkOrder((AssignWorkOrderRequest) dataRequest);
                break;

            case RETURN:
                returnWorkOrder((AssignWorkOrderRequest) dataRequest);
                break;

            case RE_ASSIGN_COMPLETED:
                reAssignWorkOrder((AssignWorkOrderRequest) dataRequest);
                break;

            case SEND_BACK_APPROVED:
                sendBackApprovedWO((PutWorkOrderRequest) dataRequest);
                break;

            case GET_ASSIGNEE_FOR_SITE:
                getWOAssigneeUserListForSite((GetWOTechniciansForSiteRequest) dataRequest);
                break;

            case SEND_EMAIL:
                sendEmailToUsers((SendWOEmailRequest) dataRequest);
                break;
        }
    }

    /**
     * POSTs to the send-email URL and serialises request.emailUsers instead of request.status.
     */
    private void sendEmailToUsers(SendWOEmailRequest request) {
        request.responseHandler = this;

        final List<Header> requestHeaders = new ArrayList<Header>();
        // Element 0 of the authorisation array is taken and Content-Type application/json is
        // appended, giving exactly two headers. An empty array would throw
        // ArrayIndexOutOfBoundsException here.
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getSendEmailForWorkOrder();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.emailUsers);
        // The JSON goes straight to the base class's getRequestEntity, without the trim and UTF-8
        // StringEntity step that SubmitWorkOrderBuilder uses.
        request.entity = getRequestEntity(jsonData);
        post(request);
    }

    /**
     * Sends only the status object from a PutWorkOrderRequest to the send-back-approved URL.
     */
    private void sendBackApprovedWO(PutWorkOrderRequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getSendBackApprovedWOUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.status);
        request.entity = getRequestEntity(jsonData);
        put(request);
    }

    /**
     * Uses the same reviewer re-assign URL as SubmitWorkOrderBuilder.reAssignWorkOrder, but with
     * the status object as the body and no dump file.
     */
    private void reAssignWorkOrder(AssignWorkOrderRequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getReviewerReAssignUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.status);
        request.entity = getRequestEntity(jsonData);
        put(request);
    }

    /**
     * PUTs the status object to the return-submitted URL and is reached through the RETURN type.
     */
    private void returnWorkOrder(AssignWorkOrderRequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getReturnSubmittedUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.status);
        request.entity = getRequestEntity(jsonData);
        put(request);
    }

    /**
     * Shares getReviewCompletedUrl with SubmitWorkOrderBuilder.reviewCompletedWorkOrder, but here
     * the body is request.status instead of a whole work order.
     */
    private void reviewCompletedWorkOrder(AssignWorkOrderRequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getReviewCompletedUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.status);
        request.entity = getRequestEntity(jsonData);
        put(request);
    }

    private void getWOAssigneeUserListForSite(GetWOTechniciansForSiteRequest request) {
        request.responseHandler = this;
        // The whole authorisation array is sent and no Content-Type is added, since this GET has
        // no body.
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getTechniciansForSite(request.siteId, getServiceInUse(request.context));
        // The URL above is built from request.siteId and the service that getServiceInUse returns
        // for the request's context. The entity is set to null so the request holds no body for
        // the GET.
        request.entity = null;
        get(request);
    }


    private void startAssignedWorkOrder(StartWorkOrderRequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getStartTemplateWorkOrderUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.status);
        request.entity = getRequestEntity(jsonData);
        // Logs the serialised status at error level under the simple class name before the PUT is
        // sent.
        YLog.e(WOActivityBuilder.class.getSimpleName(), jsonData);
        put(request);
    }

    /**
     * Unlike the site variant, this lookup builds its URL from no request fields.
     */
    private void getWOAssigneeUserList(WorkOrderAssigneeUsersRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getUserListOfTechniciamsUrl();
        request.entity = null;
        get(request);
    }

    /**
     * Cancel and reject differ only in their URL: both send request.status from a
     * PutWorkOrderRequest by PUT.
     */
    private void cancelWorkOrder(PutWorkOrderRequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getCancelTemplateWorkOrderUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.status);
        request.entity = getRequestEntity(jsonData);
        put(request);
    }

    private void rejectWorkOrder(PutWorkOrderRequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getRejectTemplateWorkOrderUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.status);
        request.entity = getRequestEntity(jsonData);
        put(request);
    }

    /**
     * execute only acts on constants that have a case there. Adding a new action needs both a case
     * and a private method that builds and sends the request.
     */
    public enum WOActivityType implements DataRequestType {
        CANCEL,
        REJECT,
        ASSIGN,
        START,
        FINISH,
        GET_ASSIGNEE,
        GET_ASSIGNEE_FOR_SITE,
        REVIEW_COMPLETED,
        RETURN,
        RE_ASSIGN_COMPLETED,
        SEND_BACK_APPROVED,
        SEND_EMAIL;
    }

}
