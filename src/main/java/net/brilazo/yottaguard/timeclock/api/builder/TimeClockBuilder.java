/*
 * Turns time-clock request objects into HTTP calls. execute reads the request type, casts the
 * request to the matching subclass and hands it to one private method. Each method sets this
 * builder as the response handler, fills in headers and URL, and then calls the inherited get or
 * post. The three reads (profile, pay periods, timesheet details) use the shared authorization
 * header and send no body. The four writes build a JSON header set with a bearer token read from
 * preferences and post a Gson-serialized body.
 */
package net.brilazo.yottaguard.timeclock.api.builder;

import android.util.Log;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.message.BasicHeader;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.timeclock.api.request.AccountRequest;
import net.brilazo.yottaguard.timeclock.api.request.ApproveTimeSheetRequest;
import net.brilazo.yottaguard.timeclock.api.request.ClockinOutListRequest;
import net.brilazo.yottaguard.timeclock.api.request.ClockinOutRequest;
import net.brilazo.yottaguard.timeclock.api.request.GetTimesheetByPayPeriodRequest;
import net.brilazo.yottaguard.timeclock.api.request.GetTimesheetPeriodsRequest;
import net.brilazo.yottaguard.timeclock.api.request.SubmitTimesheetsRequest;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;

public class TimeClockBuilder<T extends Object> extends YottaBaseBuilder<T> {

    private static final String TAG = TimeClockBuilder.class.getSimpleName();

    /**
     * Constructor with the instance of the listener and request class.
     *
     * @param requestListener - instance of the {@link OnRequestListener}
     * @param requestClass    - instance of the request class
     */
    public TimeClockBuilder(OnRequestListener requestListener, Class<T> requestClass) {
        super(requestListener, requestClass);
    }

    @Override
    public void execute(AbstractDataRequest request) {
        // The request type must be an AccountRequestType, and the request must be the subclass
        // that matches it; otherwise a cast throws ClassCastException. A null type throws when the
        // switch reads it.
        switch ((AccountRequestType) request.requestType) {
            case GET_PROFILE: {
                getAccountInfo((AccountRequest) request);
                break;
            }
            case CLOCK_IN_OUT: {
                clockInOut((ClockinOutRequest) request);
                break;
            }
            case ALL_CLOCK_IN_OUT: {
                sendAllClocks((ClockinOutListRequest) request);
                break;
            }
            case GET_TIMESHEET_PERIODS: {
                getTimesheetPeriods((GetTimesheetPeriodsRequest) request);
                break;
            }
            case GET_TIMESHEET_DETAILS: {
                getTimesheetDetails((GetTimesheetByPayPeriodRequest) request);
                break;
            }
            case SUBMIT_TIMESHEETS: {
                submitTimesheetsData((SubmitTimesheetsRequest) request);
                break;
            }
            case APPROVE_TIMESHEET: {
                approveTimeSheetData((ApproveTimeSheetRequest) request);
                break;
            }
        }
    }

    /**
     * Only the employeeTimesheet part of the timesheet result is serialized and posted; the other
     * fields of TimeSheetListData are not sent.
     */
    private void submitTimesheetsData(SubmitTimesheetsRequest request) {

        // If no token is stored, the default is used and the request still goes out with an
        // Authorization header.
        String token = PrefManager.getString(request.context, "TOKEN", "");

        // This header set has the same form in all four posting methods: JSON content type, the
        // bearer token, a charset entry and an isEmployee flag.
        cz.msebera.android.httpclient.Header[] headerArray = {
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "bearer " + token),
                new BasicHeader("charset", "utf-8"),
                new BasicHeader("isEmployee", "true"),
        };

        // Setting the handler to this builder sends the server's reply back to this builder.
        request.responseHandler = this;
        request.headers = headerArray;
        request.URL = UrlBuilder.getSubmitTimesheetUrl();
        String rawData = new Gson().toJson(request.timeSheetResult.employeeTimesheet);
        YLog.d("clocks data", rawData);
        // getRequestEntity wraps the JSON string as the POST body, and it has to be assigned
        // before post is called.
        request.entity = getRequestEntity(rawData);
        post(request);
    }

    private void approveTimeSheetData(ApproveTimeSheetRequest request) {
        String token = PrefManager.getString(request.context, "TOKEN", "");

        cz.msebera.android.httpclient.Header[] headerArray = {
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "bearer " + token),
                new BasicHeader("charset", "utf-8"),
                new BasicHeader("isEmployee", "true")
        };

        request.responseHandler = this;
        request.headers = headerArray;
        request.URL = UrlBuilder.getApproveTimeSheetUrl();
        // The whole approveTimeSheet object is serialized as the body.
        String rawData = new Gson().toJson(request.approveTimeSheet);
        YLog.d("clocks data", rawData);
        request.entity = getRequestEntity(rawData);
        post(request);
    }

    private void getTimesheetDetails(GetTimesheetByPayPeriodRequest request) {
        // A GET carries no body, so the entity is set to null. The URL embeds the request's pay
        // period id and site shift level id.
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getTimesheetByPayPeriodUrl(request.payPeriodId, request.siteShiftLevelId);
        request.entity = null;
        get(request);
    }

    private void getTimesheetPeriods(GetTimesheetPeriodsRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getTimesheetPeriodsUrl();
        request.entity = null;
        get(request);
    }

    private void getAccountInfo(AccountRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getEmployeeInfoUrl();
        request.entity = null;
        get(request);
    }

    /**
     * Posts a single clock event; sendAllClocks is the variant that posts a list.
     */
    private void clockInOut(ClockinOutRequest request) {
        String token = PrefManager.getString(request.context, "TOKEN", "");

        cz.msebera.android.httpclient.Header[] headerArray = {
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "bearer " + token),
                new BasicHeader("charset", "utf-8"),
                new BasicHeader("isEmployee", "true")
        };

        request.responseHandler = this;
        request.headers = headerArray;
        request.URL = UrlBuilder.getClockinOutUrl();
        String rawData = new Gson().toJson(request.clockinout);
        Log.d(TAG, rawData);
        request.entity = getRequestEntity(rawData);
        post(request);
    }

    /**
     * Posts the whole list of clock events as one JSON array to the list endpoint in a single
     * request.
     */
    private void sendAllClocks(ClockinOutListRequest request) {

        String token = PrefManager.getString(request.context, "TOKEN", "");

        cz.msebera.android.httpclient.Header[] headerArray = {
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "bearer " + token),
                new BasicHeader("charset", "utf-8"),
                new BasicHeader("isEmployee", "true")
        };

        request.responseHandler = this;
        request.headers = headerArray;
        request.URL = UrlBuilder.sendClockInOutsListUrl();
        String rawData = new Gson().toJson(request.clockinout);
        YLog.d("clocks data", rawData);
        request.entity = getRequestEntity(rawData);
        post(request);
    }

    /**
     * There are seven types, each with exactly one case in execute. A new value also needs a case
     * there, because execute has no default branch and would ignore it.
     */
    public enum AccountRequestType implements DataRequestType {
        GET_PROFILE, CLOCK_IN_OUT, ALL_CLOCK_IN_OUT, GET_TIMESHEET_PERIODS, GET_TIMESHEET_DETAILS, SUBMIT_TIMESHEETS, APPROVE_TIMESHEET
    }
}
