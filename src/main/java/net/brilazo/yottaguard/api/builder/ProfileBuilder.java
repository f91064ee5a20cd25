/*
 * Builds the profile, time-slot and timeclock calls: reading and updating the profile, updating
 * time slots, fetching employee info and app essentials, sending single or batched clock events,
 * and reading, submitting and approving timesheets. execute casts the request type to
 * ProfileRequestType and routes each of its eleven values to one method. Reads use the inherited
 * get with the full authorisation headers and no body. Profile and time-slot updates attach the
 * first authorisation header plus a JSON content type. The four timeclock writes build their own
 * bearer header from the stored TOKEN preference and add isEmployee true.
 */
package net.brilazo.yottaguard.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;
import com.google.gson.Gson;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.api.request.ApplicationEssentialsRequest;
import net.brilazo.yottaguard.api.request.ProfileRequest;
import net.brilazo.yottaguard.api.request.UpdateProfileRequest;
import net.brilazo.yottaguard.api.request.UpdateUserTimeSlotRequest;
import net.brilazo.yottaguard.timeclock.api.request.AccountRequest;
import net.brilazo.yottaguard.timeclock.api.request.ApproveTimeSheetRequest;
import net.brilazo.yottaguard.timeclock.api.request.ClockinOutListRequest;
import net.brilazo.yottaguard.timeclock.api.request.ClockinOutRequest;
import net.brilazo.yottaguard.timeclock.api.request.GetTimesheetByPayPeriodRequest;
import net.brilazo.yottaguard.timeclock.api.request.GetTimesheetPeriodsRequest;
import net.brilazo.yottaguard.timeclock.api.request.SubmitTimesheetsRequest;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.YLog;

public class ProfileBuilder<T> extends YottaBaseBuilder<T> {

    public ProfileBuilder(OnRequestListener listener, Class<T> genericClass) {
        super(listener, genericClass);
    }

    /**
     * The enum mixes profile and timeclock operations so that one builder, with one listener,
     * serves both; every value has a case in execute.
     */
    public enum ProfileRequestType implements DataRequestType {
        GET_PROFILE, UPDATE_PROFILE, UPDATE_USERTIMESLOTS,
        GET_EMPLOYEE_INFO, CLOCK_IN_OUT, ALL_CLOCK_IN_OUT,
        GET_TIMESHEET_PERIODS, GET_TIMESHEET_DETAILS,
        SUBMIT_TIMESHEETS, APPROVE_TIMESHEET, GET_APP_ESSENTIALS;
    }

    @Override
    public void execute(AbstractDataRequest request) {
        // The cast requires a ProfileRequestType; a type from another enum throws
        // ClassCastException, and each case also casts the request to its own subclass.
        switch ((ProfileRequestType) request.requestType) {
            case GET_PROFILE:
                getProfile((ProfileRequest) request);
                break;
            case UPDATE_PROFILE:
                updateProfile((UpdateProfileRequest) request);
                break;
            case UPDATE_USERTIMESLOTS:
                updateUserTimeSlots((UpdateUserTimeSlotRequest) request);
                break;
            case GET_EMPLOYEE_INFO:
                getAccountInfo((AccountRequest) request);
                break;
            case CLOCK_IN_OUT:
                clockInOut((ClockinOutRequest) request);
                break;
            case ALL_CLOCK_IN_OUT:
                sendAllClocks((ClockinOutListRequest) request);
                break;
            case GET_TIMESHEET_PERIODS:
                getTimesheetPeriods((GetTimesheetPeriodsRequest) request);
                break;
            case GET_TIMESHEET_DETAILS:
                getTimesheetDetails((GetTimesheetByPayPeriodRequest) request);
                break;
              case SUBMIT_TIMESHEETS:
                submitTimesheetsData((SubmitTimesheetsRequest) request);
                break;
            case APPROVE_TIMESHEET:
                approveTimeSheetData((ApproveTimeSheetRequest) request);
                break;
            case GET_APP_ESSENTIALS:
                getAppEssentials((ApplicationEssentialsRequest) request);
                break;
        }
    }

    private void getAppEssentials(ApplicationEssentialsRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getEssentialsUrl();
        request.entity = null;
        get(request);
    }

    private void updateUserTimeSlots(UpdateUserTimeSlotRequest request) {
        request.responseHandler = this;
        List<Header> headerList = new ArrayList<>();
        // Only the first authorisation header is reused, followed by a JSON content type, the same
        // shape as LoginBuilder's authorised calls.
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.updateTimeSlotsUrl();
        // Only the model's timeSlots value is serialised, so the body is that value alone rather
        // than the whole model; a null timeSlots becomes the JSON literal null.
        request.entity = getRequestEntity(new Gson().toJson(request.model.timeSlots));
        post(request);
    }

    private void getProfile(ProfileRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getProfileUrl();
        request.entity = null;
        get(request);
    }

    private void updateProfile(UpdateProfileRequest request) {
        request.responseHandler = this;
        List<Header> headerList = new ArrayList<>();
        headerList.add(getAuthorisationHeader(request.context)[0]);
        headerList.add(new BasicHeader("Content-Type", "application/json"));
        request.headers = headerList.toArray(new Header[headerList.size()]);
        request.URL = UrlBuilder.updateProfileUrl();
        // The whole userProfile object is serialised and sent with put, so its field names fix the
        // JSON keys the server receives.
        request.entity = getRequestEntity(new Gson().toJson(request.userProfile));
        put(request);
    }


    private void submitTimesheetsData(SubmitTimesheetsRequest submitTimesheetsRequest) {
        // The token is read straight from preferences rather than through getAuthorisationHeader;
        // with no stored TOKEN the default empty string gives the header value "bearer " with
        // nothing after it.
        String token = PrefManager.getString(submitTimesheetsRequest.context, "TOKEN", "");
        // Four headers are built by hand: JSON content type, bearer token, charset and isEmployee
        // set to true, the same set that approve and both clock methods use.
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "bearer " + token),
                new BasicHeader("charset", "utf-8"),
                new BasicHeader("isEmployee", "true")};
        submitTimesheetsRequest.responseHandler = this;
        submitTimesheetsRequest.headers = headers;
        submitTimesheetsRequest.URL = UrlBuilder.getSubmitTimesheetUrl();
        // Only employeeTimesheet, nested in the request's timeSheetResult, is sent; a null
        // timeSheetResult throws NullPointerException here before anything is posted.
        String data = new Gson().toJson(submitTimesheetsRequest.timeSheetResult.employeeTimesheet);
        // The serialised body is written to the debug log under the tag clocks data, the same tag
        // the approve and batch clock methods use.
        YLog.d("clocks data", data);
        submitTimesheetsRequest.entity = getRequestEntity(data);
        post(submitTimesheetsRequest);
    }

    private void approveTimeSheetData(ApproveTimeSheetRequest request) {
        String token = PrefManager.getString(request.context, "TOKEN", "");
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "bearer " + token),
                new BasicHeader("charset", "utf-8"),
                new BasicHeader("isEmployee", "true")};
        request.responseHandler = this;
        request.headers = headers;
        request.URL = UrlBuilder.getApproveTimeSheetUrl();
        // The approveTimeSheet object is serialised whole and posted to the approve URL with the
        // same hand-built headers as submission.
        String data = new Gson().toJson(request.approveTimeSheet);
        YLog.d("clocks data", data);
        request.entity = getRequestEntity(data);
        post(request);
    }

    private void getTimesheetDetails(GetTimesheetByPayPeriodRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        // Both the pay period id and the site shift level id go into the URL, so this GET still
        // needs no body.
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

    private void clockInOut(ClockinOutRequest request) {
        String token = PrefManager.getString(request.context, "TOKEN", "");
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "bearer " + token),
                new BasicHeader("charset", "utf-8"),
                new BasicHeader("isEmployee", "true")};
        request.responseHandler = this;
        request.headers = headers;
        request.URL = UrlBuilder.getClockinOutUrl();
        // A single clock event is serialised here without logging, unlike the batch sender below.
        request.entity = getRequestEntity(new Gson().toJson(request.clockinout));
        post(request);
    }

    private void sendAllClocks(ClockinOutListRequest request) {
        String token = PrefManager.getString(request.context, "TOKEN", "");
        Header[] headers = new Header[]{
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("Authorization", "bearer " + token),
                new BasicHeader("charset", "utf-8"),
                new BasicHeader("isEmployee", "true")};
        request.responseHandler = this;
        request.headers = headers;
        // The batch goes to its own URL, so the request's clockinout value reaches the server in
        // one post.
        request.URL = UrlBuilder.sendClockInOutsListUrl();
        String data = new Gson().toJson(request.clockinout);
        YLog.d("clocks data", data);
        request.entity = getRequestEntity(data);
        post(request);
    }

    private void getAccountInfo(AccountRequest accountRequest) {
        accountRequest.responseHandler = this;
        // Employee info is read with an AccountRequest from the timeclock package and is
        // authorised like the other reads.
        accountRequest.headers = getAuthorisationHeader(accountRequest.context);
        accountRequest.URL = UrlBuilder.getEmployeeInfoUrl();
        accountRequest.entity = null;
        get(accountRequest);
    }
}
