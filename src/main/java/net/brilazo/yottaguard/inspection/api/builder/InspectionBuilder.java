/*
 * Turns inspection API requests into HTTP calls. `execute` reads the request's type, casts the
 * request to its concrete class and routes it to one private method. That method fills in the
 * reply listener (this builder), the authorization headers, a URL from `UrlBuilder` and a body,
 * then passes the request to the inherited `get`, `post` or `put`. Lookups send no body, while
 * writes serialize one field of the request to JSON with Gson and add a JSON Content-Type header.
 * Most list URLs also depend on `getServiceInUse(context)`.
 */
package net.brilazo.yottaguard.inspection.api.builder;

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
import net.brilazo.yottaguard.inspection.api.request.AllInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ApproveInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ApprovedInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.DeleteInsectionRequest;
import net.brilazo.yottaguard.inspection.api.request.GetInsectionDetailsRequest;
import net.brilazo.yottaguard.inspection.api.request.GetInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.InProgressInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.NewInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.PendingInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ReInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.RejectInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.ReturnInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.SendInspectionEmailRequest;
import net.brilazo.yottaguard.inspection.api.request.SubmitInspectionRequest;
import net.brilazo.yottaguard.inspection.api.request.SubmittedInspectionRequest;
import net.brilazo.yottaguard.utils.YLog;

/**
 * T is the response type given to the base class, either as a `Class` or as a reflective `Type`,
 * so a parameterized type such as a generic list can also be supplied.
 */
public class InspectionBuilder<T> extends YottaBaseBuilder<T> {
    public InspectionBuilder(OnRequestListener responseHandler, Class<T> clazz) {
        super(responseHandler, clazz);
    }

    public InspectionBuilder(OnRequestListener responseHandler, Type clazz) {
        super(responseHandler, clazz);
    }

    @Override
    public void execute(AbstractDataRequest abstractDataRequest) {
        // The cast throws `ClassCastException` if the request carries another enum's constant, for
        // example a `TableListRequestType`. A null type makes the switch throw
        // `NullPointerException`.
        InspectionRequestType requestType = (InspectionRequestType) abstractDataRequest.requestType;

        // Each case casts the request again, so its class must match the case:
        // `SUBMIT_INSPECTION`, `SAVE_INSPECTION` and `UPDATE_SITE` all expect a
        // `SubmitInspectionRequest`, and `SEND_EMAIL` and `SEND_FAILED_QUESTIONS` both expect a
        // `SendInspectionEmailRequest`.
        switch (requestType) {

            case GET_ALL_INSPECTIONS: {
                getAllInspections((AllInspectionRequest) abstractDataRequest);
            }
            break;
            case GET_INSPECTION_MODEL: {
                getNewInspectionModel((NewInspectionRequest) abstractDataRequest);
            }
            break;

            case SUBMIT_INSPECTION: {
                submitInspection((SubmitInspectionRequest) abstractDataRequest);
            }
            break;

            case GET_PENDING_INSPECTIONS: {
                getPendingInspections((PendingInspectionRequest) abstractDataRequest);
            }
            break;

            case GET_INSPECTION: {
                getSelectedInspection((GetInspectionRequest) abstractDataRequest);
            }
            break;

            case GET_SUBMITTED_INSPECTIONS: {
                getSubmittedInspections((SubmittedInspectionRequest) abstractDataRequest);
            }
            break;
            case GET_APPROVED_INSPECTIONS: {
                getApprovedInspections((ApprovedInspectionRequest) abstractDataRequest);
            }
            break;

            case GET_RE_INSPECTIONS: {
                getReInspections((ReInspectionRequest) abstractDataRequest);
            }
            break;
            case APPROVE_INSPECTION: {
                approveInspection((ApproveInspectionRequest) abstractDataRequest);
            }
            break;

            // `RE_INSPECTION` is served by `rejectInspection`, which posts the request's
            // `inspectionState`.
            case RE_INSPECTION: {
                rejectInspection((RejectInspectionRequest) abstractDataRequest);

            }
            break;
            case SAVE_INSPECTION: {
                saveInspectionToServer((SubmitInspectionRequest) abstractDataRequest);
            }
            break;

            case GET_IN_PROGRESSLIST: {
                getInProgressInspections((InProgressInspectionRequest) abstractDataRequest);

            }
            break;

            case RETURN_INSPECTION: {
                returnInspection((ReturnInspectionRequest) abstractDataRequest);

            }
            break;
            case UPDATE_SITE: {
                updateSite((SubmitInspectionRequest) abstractDataRequest);
            }
            break;

            case GET_INSPECTION_DETAILS: {
                getInspectionDetails((GetInsectionDetailsRequest) abstractDataRequest);
            }
            break;

            case DELETE_INSPECTION: {
                deleteInspection((DeleteInsectionRequest) abstractDataRequest);
            }
            break;

            case SEND_EMAIL: {
                sendInspectionEmail((SendInspectionEmailRequest) abstractDataRequest);
            }
            break;

            case SEND_FAILED_QUESTIONS: {
                sendFaildQuestions((SendInspectionEmailRequest) abstractDataRequest);
            }
            break;

            // Every constant now in `InspectionRequestType` has a case, so this branch is reached
            // only by a constant added later without one, and then nothing is sent.
            default:
                break;
        }
    }

    private void getAllInspections(AllInspectionRequest request) {
        // Passing this builder as the handler makes the reply come back to it rather than to the
        // caller's listener directly.
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllInspectionsUrl(getServiceInUse(request.context));
        // Clearing the entity ensures the GET carries no body, even if the same request object had
        // one set before.
        request.entity = null;
        get(request);
    }

    private void getSelectedInspection(GetInspectionRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        // This URL is built from `inspectionId` alone; unlike the list calls, it does not use
        // `getServiceInUse`.
        request.URL = UrlBuilder.getInspectionUrl(request.inspectionId);
        request.entity = null;
        get(request);
    }

    private void getPendingInspections(PendingInspectionRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getPendingApprovalInspectionsUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getInProgressInspections(InProgressInspectionRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getInprogressInspectionsUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getNewInspectionModel(NewInspectionRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getInspectionModelUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getSubmittedInspections(SubmittedInspectionRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getSubmittedInspectionsUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getApprovedInspections(ApprovedInspectionRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getApprovedInspectionsUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void getReInspections(ReInspectionRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getReInspectionsUrl(getServiceInUse(request.context));
        request.entity = null;
        get(request);
    }

    private void approveInspection(ApproveInspectionRequest request) {
        List<Header> headerList = new ArrayList<>();
        // Only the first authorization header is kept and a JSON Content-Type is appended, giving
        // exactly two headers. An empty array from `getAuthorisationHeader` would throw here.
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getApproveInspectionUrl();
        // The body is the request's `inspection` object serialized as JSON.
        String jsonString = new Gson().toJson(request.inspection);
        try {
            // The two-argument `StringEntity` constructor can throw on an unsupported charset. Any
            // exception falls back to `getRequestEntity` with the untrimmed JSON.
            request.entity = new StringEntity(jsonString.trim(), "UTF-8");
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonString);
        }

        post(request);
    }

    private void rejectInspection(RejectInspectionRequest request) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getInspectionActivityUrl();
        // The body is `inspectionState`, not the whole inspection. It goes straight through
        // `getRequestEntity`, with no trimming and no UTF-8 attempt.
        String jsonString = new Gson().toJson(request.inspectionState);
        request.entity = getRequestEntity(jsonString);
        post(request);
    }

    private void saveInspectionToServer(SubmitInspectionRequest request) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        // Uses the same payload as `submitInspection` but targets the update URL, so saving and
        // submitting differ only in endpoint.
        request.URL = UrlBuilder.getUpdateInspectionUrl();
        String jsonString = new Gson().toJson(request.inspection);

        try {
            request.entity = new StringEntity(jsonString.trim(), "UTF-8");
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonString);
        }
        post(request);
    }

    private void returnInspection(ReturnInspectionRequest request) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getReturnInspectionUrl();
        String jsonString = new Gson().toJson(request.inspectionState);
        // Logs the complete JSON body through `YLog` before sending.
        YLog.d("Submitted Json", jsonString);
        request.entity = getRequestEntity(jsonString);
        // Return is the only body-carrying call here sent with `put`.
        put(request);
    }

    private void submitInspection(SubmitInspectionRequest request) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getSubmitInspectionUrl();
        String jsonString = new Gson().toJson(request.inspection);
        try {
            request.entity = new StringEntity(jsonString.trim(), "UTF-8");
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonString);
        }
        post(request);
    }

    private void getInspectionDetails(GetInsectionDetailsRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        // Details come from an activity URL built from `inspectionId` alone.
        request.URL = UrlBuilder.getInspectionActivityDetailsUrl(request.inspectionId);
        request.entity = null;
        get(request);
    }

    private void deleteInspection(DeleteInsectionRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        // Deletion sends only the id in the URL, with no body, through `put`.
        request.URL = UrlBuilder.deleteInsecptionUrl(request.inspectionId);
        request.entity = null;
        put(request);
    }

    private void sendInspectionEmail(SendInspectionEmailRequest request) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.getSendEmailForInspections();
        // The body is the `emailUsers` field, not an inspection.
        String jsonString = new Gson().toJson(request.emailUsers);
        YLog.d("Send Inspection", jsonString);
        try {
            request.entity = new StringEntity(jsonString.trim(), "UTF-8");
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonString);
        }
        post(request);
    }


    private void sendFaildQuestions(SendInspectionEmailRequest request) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        // Same headers and `emailUsers` body as `sendInspectionEmail`; only the target URL
        // differs.
        request.URL = UrlBuilder.getSendFailedQuestionsUrl();
        String jsonString = new Gson().toJson(request.emailUsers);
        YLog.d("Send Inspection", jsonString);
        try {
            request.entity = new StringEntity(jsonString.trim(), "UTF-8");
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonString);
        }
        post(request);
    }

    private void updateSite(SubmitInspectionRequest request) {
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.responseHandler = this;
        request.headers = headerList.toArray(new Header[headerList.size()]);
        // Posts the request's `inspection` as JSON to the site-details URL, using the same body
        // handling as `submitInspection`.
        request.URL = UrlBuilder.getUpdateSiteDetailsUrl();
        String jsonString = new Gson().toJson(request.inspection);
        try {
            request.entity = new StringEntity(jsonString.trim(), "UTF-8");
        } catch (Exception e) {
            request.entity = getRequestEntity(jsonString);
        }
        post(request);
    }

    /**
     * Each constant selects one private method in `execute`, and the caller must pair it with the
     * request class that method casts to.
     */
    public enum InspectionRequestType implements DataRequestType {
        GET_ALL_INSPECTIONS,
        GET_INSPECTION_MODEL,
        SUBMIT_INSPECTION,
        GET_PENDING_INSPECTIONS,
        GET_INSPECTION,
        GET_INSPECTION_DETAILS,
        GET_APPROVED_INSPECTIONS,
        GET_SUBMITTED_INSPECTIONS,
        GET_RE_INSPECTIONS,
        GET_IN_PROGRESSLIST,
        APPROVE_INSPECTION,
        RE_INSPECTION,
        SAVE_INSPECTION,
        RETURN_INSPECTION,
        DELETE_INSPECTION,
        SEND_EMAIL,
        SEND_FAILED_QUESTIONS,
        UPDATE_SITE
    }
}
