/*
 * Turns each work-order submission request into an authenticated JSON call. execute reads the
 * request's type, casts the request to SubmitWORequest and hands it to one private method per
 * type. Each method makes this builder the request's response handler, sets an authorisation
 * header and a JSON Content-Type, takes its endpoint from UrlBuilder, and serialises
 * request.workOrder with Gson into the body before sending. SUBMIT_WORK_ORDER is sent with post
 * and the other six types with put. Three of the paths also write the work order to a named dump
 * file through Utils.
 */
package net.brilazo.yottaguard.templatewo.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.templatewo.api.request.SubmitWORequest;
import net.brilazo.yottaguard.utils.Utils;

/**
 * The nested WorkOrderRequestType below is a different enum from the one of the same name in
 * WorkOrderBuilder, and only this one is accepted by execute.
 */
public class SubmitWorkOrderBuilder<T> extends YottaBaseBuilder<T> {

    public SubmitWorkOrderBuilder(OnRequestListener listener, Class<T> clazz) {
        super(listener, clazz);
    }

    /**
     * The Type form lets callers describe a parameterized response type, which a Class value
     * cannot express.
     */
    public SubmitWorkOrderBuilder(OnRequestListener listener, Type multipartType) {
        super(listener, multipartType);
    }

    @Override
    public void execute(AbstractDataRequest dataRequest) {
        // The cast throws ClassCastException if the request carries a type from another enum, such
        // as WorkOrderBuilder.WorkOrderRequestType, and a null requestType makes the switch throw
        // NullPointerException. Every case also casts the request to SubmitWORequest, so each type
        // routed here must use that request class.
        final WorkOrderRequestType requestType = (WorkOrderRequestType) dataRequest.requestType;

        switch (requestType) {
            case SUBMIT_WORK_ORDER:
                submitWorkOrder((SubmitWORequest) dataRequest);
                break;

            case SUBMIT_IN_PROGRESS_WORK_ORDER:
                submitInProgressWorkOrder((SubmitWORequest) dataRequest);
                break;


            case SUBMIT_RETURNED:
                submitReturnedWorkOrder((SubmitWORequest) dataRequest);
                break;

            // SUBMIT_APPROVAL is routed to assignWorkOrder, so it uses the assign URL and writes
            // the Approve_wo.txt dump.
            case SUBMIT_APPROVAL:
                assignWorkOrder((SubmitWORequest) dataRequest);
                break;

            case SUBMIT_REASSIGNED:
                reAssignWorkOrder((SubmitWORequest) dataRequest);
                break;

            case SUBMIT_REVIEWER_APPROVER:
                reviewCompletedWorkOrder((SubmitWORequest) dataRequest);
                break;

            case UPDATE_INPROGRESS:
                updateInProgressWorkOrder((SubmitWORequest) dataRequest);
                break;
        }
    }

    private void submitWorkOrder(SubmitWORequest request) {
        // Only element 0 of the authorisation header array is kept, which assumes the array is not
        // empty. The final array then holds exactly two headers: authorisation, then Content-Type
        // application/json.
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));


        // Makes this builder the handler for the response to the request it is about to send.
        request.responseHandler = this;
        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getTemplateWOSubmissionUrl();
        Gson gson = new Gson();
        // Gson writes the whole workOrder object, and a null workOrder becomes the text null
        // instead of failing.
        String jsonData = gson.toJson(request.workOrder);
        try {
            // The body is trimmed and encoded as UTF-8. If building the StringEntity throws, the
            // untrimmed JSON is wrapped by the base class's getRequestEntity instead, so the
            // request still gets a body.
            request.entity = new StringEntity(jsonData.trim(), HTTP.UTF_8);
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonData);
        }
        // This is the only POST in this class, and every request field above is filled in before
        // the request is handed over.
        post(request);
    }

    private void assignWorkOrder(SubmitWORequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getAssignTemplateWorkOrderUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.workOrder);
        // The dump runs before the entity is built, so it happens even when StringEntity
        // construction fails.
        Utils.dumpWorkOrder(request.context, request.workOrder, "Approve_wo.txt");
        try {
            request.entity = new StringEntity(jsonData.trim(), HTTP.UTF_8);
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonData);
        }
        put(request);
    }

    private void submitInProgressWorkOrder(SubmitWORequest request) {
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.responseHandler = this;
        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getSubmitInProgressTemplateWorkOrderUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.workOrder);
        try {
            request.entity = new StringEntity(jsonData.trim(), HTTP.UTF_8);
            // Unlike the other dumping paths, this one sits inside the try after the entity is
            // built, so Complete_WO.txt is skipped when StringEntity throws.
            Utils.dumpWorkOrder(request.context, request.workOrder, "Complete_WO.txt");
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonData);
        }
        put(request);
    }


    /**
     * Uses the same header, handler and body steps as submitWorkOrder, but sends a PUT to the
     * returned-submission URL.
     */
    private void submitReturnedWorkOrder(SubmitWORequest request) {
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.responseHandler = this;
        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getSubmitReturnedUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.workOrder);
        try {
            request.entity = new StringEntity(jsonData.trim(), HTTP.UTF_8);
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonData);
        }
        put(request);
    }

    /**
     * Sends the full workOrder to the reviewer re-assign URL. WOActivityBuilder.reAssignWorkOrder
     * calls the same URL with only a status object as the body.
     */
    private void reAssignWorkOrder(SubmitWORequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getReviewerReAssignUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.workOrder);
        Utils.dumpWorkOrder(request.context, request.workOrder, "ReAssign_wo.txt");
        try {
            request.entity = new StringEntity(jsonData.trim(), HTTP.UTF_8);
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonData);
        }
        put(request);
    }

    /**
     * Shares getReviewCompletedUrl with WOActivityBuilder.reviewCompletedWorkOrder, but sends the
     * full work order instead of a status.
     */
    private void reviewCompletedWorkOrder(SubmitWORequest request) {
        request.responseHandler = this;
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getReviewCompletedUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.workOrder);
        try {
            request.entity = new StringEntity(jsonData.trim(), HTTP.UTF_8);
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonData);
        }
        put(request);
    }

    /**
     * PUTs the serialised work order to the update-in-progress URL and, unlike
     * submitInProgressWorkOrder, writes no dump file.
     */
    private void updateInProgressWorkOrder(SubmitWORequest request) {
        final List<Header> requestHeaders = new ArrayList<Header>();
        requestHeaders.add(getAuthorisationHeader(request.context)[0]);
        requestHeaders.add(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.responseHandler = this;
        request.headers = requestHeaders.toArray(new Header[requestHeaders.size()]);

        //setting up requestURL and parameters
        request.URL = UrlBuilder.getUpdateInprogressTemplateWOUrl();
        Gson gson = new Gson();
        String jsonData = gson.toJson(request.workOrder);
        try {
            request.entity = new StringEntity(jsonData.trim(), HTTP.UTF_8);
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonData);
        }
        put(request);
    }

    /**
     * All seven constants have a case in execute. A new constant needs a matching case there, or
     * execute sends nothing for it.
     */
    public enum WorkOrderRequestType implements DataRequestType {
        SUBMIT_WORK_ORDER,
        SUBMIT_IN_PROGRESS_WORK_ORDER,
        SUBMIT_RETURNED,
        SUBMIT_APPROVAL,
        SUBMIT_REASSIGNED,
        SUBMIT_REVIEWER_APPROVER,
        UPDATE_INPROGRESS
    }
}
