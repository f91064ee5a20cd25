/*
 * Turns work-order actions (cancel, reject, assign, start, and the assignee list) into HTTP
 * requests by filling in each request's handler, headers, URL and body, then passing it to a
 * transport method inherited from YottaBaseBuilder. execute reads the request's type, casts the
 * request to the class paired with that case, and routes it to one private method. Each of those
 * methods sets this builder as the request's responseHandler before sending. The four state
 * changes send the request's status, serialised with Gson, as a JSON PUT body; the assignee list
 * is a GET with no body.
 */
package net.brilazo.yottaguard.workorder.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.workorder.api.request.AssignWorkOrderRequest;
import net.brilazo.yottaguard.workorder.api.request.PutWorkOrderRequest;
import net.brilazo.yottaguard.workorder.api.request.StartWorkOrderRequest;
import net.brilazo.yottaguard.workorder.api.request.WorkOrderAssigneeUsersRequest;

/**
 * T is the result type that the base builder is built with, given either as a Class or, for
 * generic results, as a reflective Type.
 */
public class WOActivityBuilder<T> extends YottaBaseBuilder<T> {

    public WOActivityBuilder(OnRequestListener listener, Class<T> clazz) {
        super(listener, clazz);
    }

    public WOActivityBuilder(OnRequestListener listener, Type type) {
        super(listener, type);
    }

    @Override
    public void execute(AbstractDataRequest request) {
        // requestType must be a WOActivityType, and the request must be the subclass its case
        // expects, or the casts throw ClassCastException. A null requestType makes the switch
        // throw NullPointerException. CANCEL and REJECT share PutWorkOrderRequest and differ only
        // in the URL they target.
        switch ((WOActivityType) request.requestType) {
            case CANCEL:
                cancelWorkOrder((PutWorkOrderRequest)request);
                break;
            case REJECT:
                rejectWorkOrder((PutWorkOrderRequest)request);
                break;
            case ASSIGN:
                assignWorkOrder((AssignWorkOrderRequest)request);
                break;
            case GET_ASSIGNEE:
                getWOAssigneeUserList((WorkOrderAssigneeUsersRequest)request);
                break;
            case START:
                startAssignedWorkOrder((StartWorkOrderRequest) request);
                break;
            case FINISH:
                break;
        }
    }

    private void startAssignedWorkOrder(StartWorkOrderRequest request) {
        // Set before sending, so the reply for this request comes back to this builder.
        request.responseHandler = this;
        List<Header> headers = new ArrayList<Header>();
        // Only element 0 of the authorisation array is kept, and a JSON content type is added
        // after it. A one-element authorisation array therefore becomes a two-element header
        // array.
        headers.add(getAuthorisationHeader(request.context)[0]);
        headers.add(new BasicHeader("Content-Type", "application/json"));
        request.headers = headers.toArray(new Header[headers.size()]);
        request.URL = UrlBuilder.getStartWorkOrderUrl();
        // Only the status field is serialised, not the whole request object, so the server
        // receives just that value as JSON.
        String entityStr = new Gson().toJson(request.status);
        request.entity = getRequestEntity(entityStr);
        // Logs the exact body sent, tagged with this class's simple name.
        YLog.e(WOActivityBuilder.class.getSimpleName(), entityStr);
        put(request);
    }

    private void getWOAssigneeUserList(WorkOrderAssigneeUsersRequest request) {
        request.responseHandler = this;
        // Unlike the PUT actions, the whole authorisation array is used as returned. The entity is
        // cleared because a GET carries no body.
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getUserListOfAssigneesUrl();
        request.entity = null;
        get(request);
    }

    private void assignWorkOrder(AssignWorkOrderRequest request) {
        request.responseHandler = this;
        List<Header> headers = new ArrayList<Header>();
        headers.add(getAuthorisationHeader(request.context)[0]);
        headers.add(new BasicHeader("Content-Type", "application/json"));
        request.headers = headers.toArray(new Header[headers.size()]);
        // ASSIGN targets the approve URL, with the same status-only JSON body that start, cancel
        // and reject send.
        request.URL = UrlBuilder.getApproveWorkOrderUrl();
        String entityStr = new Gson().toJson(request.status);
        request.entity = getRequestEntity(entityStr);
        put(request);
    }

    private void cancelWorkOrder(PutWorkOrderRequest request) {
        request.responseHandler = this;
        List<Header> headers = new ArrayList<Header>();
        headers.add(getAuthorisationHeader(request.context)[0]);
        headers.add(new BasicHeader("Content-Type", "application/json"));
        request.headers = headers.toArray(new Header[headers.size()]);
        request.URL = UrlBuilder.getCancelWorkOrderUrl();
        String entityStr = new Gson().toJson(request.status);
        request.entity = getRequestEntity(entityStr);
        put(request);
    }

    private void rejectWorkOrder(PutWorkOrderRequest request) {
        request.responseHandler = this;
        List<Header> headers = new ArrayList<Header>();
        headers.add(getAuthorisationHeader(request.context)[0]);
        headers.add(new BasicHeader("Content-Type", "application/json"));
        request.headers = headers.toArray(new Header[headers.size()]);
        request.URL = UrlBuilder.getRejectWorkOrderUrl();
        String entityStr = new Gson().toJson(request.status);
        request.entity = getRequestEntity(entityStr);
        put(request);
    }

    /**
     * Constants a caller stores in requestType to pick the branch in execute.
     */
    public enum WOActivityType implements DataRequestType {
        CANCEL,
        REJECT,
        ASSIGN,
        START,
        FINISH,
        GET_ASSIGNEE
    }
}
