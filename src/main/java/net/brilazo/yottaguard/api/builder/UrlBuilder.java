/*
 * Builds the full endpoint URLs for a REST API by formatting fixed path strings onto a shared
 * prefix. Every URL starts from getDomainUrl, which reads the system property "yotta.api.url" on
 * each call and falls back to DOMAIN_URL. Most endpoints then go through getBaseUrl, which adds
 * "/api/". The token URL instead sits directly on the domain. The methods are static and keep no
 * state, so a change to the property applies to every URL built after it.
 */
package net.brilazo.yottaguard.api.builder;

import java.util.Locale;

public class UrlBuilder {

    /**
     * Default host, used only when the "yotta.api.url" system property is unset.
     */
    private static final String DOMAIN_URL = "https://api.service.example";

    private static String getBaseUrl() {
        return String.format("%s/api/", getDomainUrl());
    }

    // COMMON URLS

    static String getLoginUrl() {
        return String.format("%s/token", getDomainUrl());
    }

    static String getProfileUrl() {
        return String.format("%sUser/GetUserProfile", getBaseUrl());
    }

    static String updateProfileUrl() {
        return String.format("%sUser/UpdateUserProfile", getBaseUrl());
    }

    static String getEssentialsUrl() {
        return String.format("%sUser/GetApplicationEssentials", getBaseUrl());
    }

    static String updateTimeSlotsUrl() {
        return String.format("%sUser/SaveUserGeofence", getBaseUrl());
    }

    // INSPECTIONS URLS

    public static String getInspectionModelUrl(int currentUserId) {
        // The path segment is currentUserId minus one, so 3 gives
        // ".../GetActiveAccountInspectionModels/2" and 0 gives ".../-1". Integer.MIN_VALUE wraps
        // to Integer.MAX_VALUE. Locale.ENGLISH keeps the %d digits ASCII whatever the device
        // locale is.
        return String.format(Locale.ENGLISH, "%sAccountInspectionModels/V2/GetActiveAccountInspectionModels/%d", getBaseUrl(), (currentUserId - 1));
    }

    static String getZonesUrl() {
        return String.format("%sZone/GetActiveZones", getBaseUrl());
    }

    static String getSitesUrl() {
        return String.format("%sSite/GetActiveSites", getBaseUrl());
    }

    public static String getAllInspectionsUrl(int currentUserId) {
        // The id is written unchanged, so 42 gives ".../Inspections/Get/42" and a negative id
        // keeps its "-" sign.
        return String.format(Locale.ENGLISH, "%sInspections/Get/%d", getBaseUrl(), currentUserId);
    }

    public static String getSubmitInspectionUrl() {
        return String.format("%sInspections/InsertInspection", getBaseUrl());
    }


    public static String getPendingApprovalInspectionsUrl(int currentUserId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetPendingApprovals/%d", getBaseUrl(), currentUserId);
    }

    public static String getSubmittedInspectionsUrl(int currentUserId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetSubmittedListByUserId/%d", getBaseUrl(), currentUserId);
    }

    public static String getApprovedInspectionsUrl(int currentUserId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetApprovalsByUserId/%d", getBaseUrl(), currentUserId);
    }

    public static String getReInspectionsUrl(int currentUserId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetReInspectionListByUserId/%d", getBaseUrl(), currentUserId);
    }

    public static String getInspectionUrl(int inspectionId) {
        // The identifier is the inspection id, not the user id, yet it is formatted the same way
        // as the user-based list URLs above.
        return String.format(Locale.ENGLISH, "%sInspections/GetInspectionDetails/%d", getBaseUrl(), inspectionId);
    }

    public static String deleteInsecptionUrl(int inspectionId){
        return String.format(Locale.ENGLISH, "%sInspections/Delete/%d", getBaseUrl(), inspectionId);
    }

    public static String getInspectionActivityUrl() {
        return String.format(Locale.ENGLISH, "%sInspectionActivity", getBaseUrl());
    }

    public static String getApproveInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/ApproveInspection", getBaseUrl());
    }

    public static String getInspectionActivityDetailsUrl(String inspectionId) {
        // This id is a String inserted as-is, with no URL encoding: spaces or "/" pass straight
        // into the path. A null id becomes the literal segment "null".
        return String.format(Locale.ENGLISH, "%sInspectionActivity/%s", getBaseUrl(), inspectionId);
    }

    public static String getUpdateSiteDetailsUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/UpdateSiteDetails", getBaseUrl());
    }

    public static String getUpdateInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/UpdateInspection", getBaseUrl());
    }

    public static String getReturnInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/SendBackInspection", getBaseUrl());
    }

    public static String getInprogressInspectionsUrl(int currentUserId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetInProgressListByUserId/%d", getBaseUrl(), currentUserId);
    }

    // WORK ORDERS URLS

    public static String getAllWorkOrders() {
        // None of the work order list URLs carries an id or query parameter, unlike the inspection
        // list URLs that take currentUserId.
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetAllById", getBaseUrl());
    }

    public static String getPendingWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetPendingById", getBaseUrl());
    }

    public static String getSubmittedWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetSubmittedById", getBaseUrl());
    }

    public static String getRejectedWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetRejectedById", getBaseUrl());
    }

    public static String getInProgressWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetInProgressById", getBaseUrl());
    }

    public static String getCompletedWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetCompletedById", getBaseUrl());
    }

    public static String getAssignedWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetAssignedById", getBaseUrl());
    }

    public static String getMyWorkOrdersUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetMyWorkOrdersById", getBaseUrl());
    }

    public static String getWorkOrderSubmissionUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Add", getBaseUrl());
    }

    public static String getAllDepartmentsUrl() {
        // This endpoint and WOCategories below sit directly under "/api/" with no action segment
        // after the controller name.
        return String.format(Locale.ENGLISH, "%sWODepartments", getBaseUrl());
    }

    public static String getDepartmentsForUser() {
        return String.format(Locale.ENGLISH, "%sUser/GetUserDepartments", getBaseUrl());
    }

    public static String getAllCategoriesUrl() {
        return String.format(Locale.ENGLISH, "%sWOCategories", getBaseUrl());
    }

    public static String getCancelWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Cancel", getBaseUrl());
    }

    public static String getRejectWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Reject", getBaseUrl());
    }

    public static String getApproveWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Approve", getBaseUrl());
    }

    public static String getStartWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/InProgress", getBaseUrl());
    }

    public static String getSubmitInProgressWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Complete", getBaseUrl());
    }

    public static String getForgotPasswordUrl() {
        return String.format(Locale.ENGLISH, "%sUser/ForgotPassword", getBaseUrl());
    }

    public static String getChangePasswordUrl() {
        return String.format(Locale.ENGLISH, "%sUser/ChangePassword", getBaseUrl());
    }

    public static String getInsertUserDeviceUrl() {
        return String.format("%sUserDevices/AddUserDevice", getBaseUrl());
    }

    public static String getRemoveUserDeviceUrl() {
        return String.format("%sUserDevices/InactivateUserDevice", getBaseUrl());
    }

    public static String getWorkOrderTemplatesUrl(int currentUserId) {
        // The templateType query value is currentUserId minus one, so 2 gives "?templateType=1".
        // It is formatted with %s on a boxed Integer, which uses toString, so locale has no effect
        // even without Locale.ENGLISH.
        return String.format("%sAccountTemplates/GetAllActive?templateType=%s", getBaseUrl(), (currentUserId - 1));
    }

    public static String getUserListOfAssigneesUrl() {
        return String.format(Locale.ENGLISH, "%sUser/GetWOAssignees", getBaseUrl());
    }

    public static String getTechniciansForSite(String siteId, int service) {
        // siteId goes into the path unescaped and service into the query, so siteId "12" with
        // service 1 gives ".../User/GetTechniciansBySiteId/12?service=1". The service value can be
        // the 0/1/2 code returned by getServiceInUse in YottaBaseBuilder.
        return String.format(Locale.ENGLISH, "%sUser/GetTechniciansBySiteId/%s?service=%d", getBaseUrl(), siteId, service);
    }

    //TEMPLATEWORKORDER
    public static String getTemplateWOSubmissionUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/InsertWorkOrder", getBaseUrl());
    }

    public static String getAllTemplateWorkOrders(int service) {
        // Each template work order list URL from here down adds "?service=" with an int code. The
        // path stays the same, so the code alone selects which service's records the URL names.
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetAll?service=%d", getBaseUrl(), service);
    }

    public static String getPendingTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetApprovalsById?service=%d", getBaseUrl(),service);
    }

    public static String getSubmittedTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetSubmittedById?service=%d", getBaseUrl(), service);
    }

    public static String getRejectedTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetRejectedById?service=%d", getBaseUrl(), service);
    }

    public static String getReturnedUrl(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetReturnById?service=%d", getBaseUrl(), service);
    }

    public static String getReviewalsUrl(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetReviewalsById?service=%d", getBaseUrl(), service);
    }

    public static String getClosedWorkOrderUrl(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetClosedById?service=%d", getBaseUrl(), service);
    }



    public static String getInProgressTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetInProgressById?service=%d", getBaseUrl(), service);
    }

    public static String getCompletedTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetCompletedById?service=%d", getBaseUrl(), service);
    }

    public static String getAssignedTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetAssignedById?service=%d", getBaseUrl(), service);
    }

    public static String getMyTemplateWorkOrdersUrl(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetMyWorkOrdersById?service=%d", getBaseUrl(), service);
    }

    public static String getAssignTemplateWorkOrderUrl() {
        // This action and ReviewerReAssign below use a "V2" segment under TemplateWorkOrder. The
        // other template actions have none.
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/V2/ApproveWorkOrder", getBaseUrl());
    }

    public static String getCancelTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/CancelWorkOrder", getBaseUrl());
    }

    public static String getRejectTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/RejectWorkOrder", getBaseUrl());
    }

    public static String getStartTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/MoveToInprogress", getBaseUrl());
    }

    public static String getSubmitInProgressTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/CompleteWorkOrder", getBaseUrl());
    }

    public static String getSubmitReturnedUrl(){
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/ReSubmitWorkOrder", getBaseUrl());
    }

    public static String getReviewCompletedUrl(){
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/ReviewWorkOrder", getBaseUrl());
    }

    public static String getReturnSubmittedUrl(){
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/ReturnWorkOrder", getBaseUrl());
    }

    public static String getSendBackApprovedWOUrl(){
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/ApprovalReviewWorkOrder", getBaseUrl());
    }

    public static String getReviewerReAssignUrl(){
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/V2/ReviewerReAssign", getBaseUrl());
    }
    public static String getWorkOrderActivityUrl(String workOrderId) {
        // workOrderId is inserted raw into the path, like the other String ids in this class, so
        // reserved URL characters are not escaped.
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetStatusActivity/%s", getBaseUrl(), workOrderId);
    }

    public static String getUserListOfTechniciamsUrl() {
        return String.format(Locale.ENGLISH, "%sUser/GetTechnicians", getBaseUrl());
    }

    public static String getUpdateInprogressTemplateWOUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/UpdateMyWorkOrder", getBaseUrl());
    }

    //PROJECT WORKORDER
    public static String getAllProjectsUrl() {
        return String.format(Locale.ENGLISH, "%sProjectWorkOrder/GetActiveList", getBaseUrl());
    }

    public static String getProjectByIdUrl(String id) {
        // The String id becomes the last path segment unchanged, for example "7" gives
        // ".../ProjectWorkOrder/GetSingle/7".
        return String.format(Locale.ENGLISH , "%sProjectWorkOrder/GetSingle/%s",getBaseUrl(), id);
    }
    public static String getTemplateWOdetailsUrl(String id) {
        return String.format(Locale.ENGLISH , "%sTemplateWorkOrder/GetDetails/%s",getBaseUrl(), id);
    }

    public static String getAllTablesListUrl() {
        return String.format(Locale.ENGLISH , "%sItemsList/GetAllWithCategory",getBaseUrl());
    }
    public static String getAllMeasurmentsUrl() {
        return String.format(Locale.ENGLISH , "%sItemTypes",getBaseUrl());
    }

    public static String getUserEmailList() {
        return String.format(Locale.ENGLISH , "%sUser/GetAllAccountUserEmails",getBaseUrl());
    }

    public static String getSendEmailForInspections() {
        return String.format(Locale.ENGLISH , "%sInspections/SendInspectionMails",getBaseUrl());
    }
    public static String getSendGroupdEmailsIds(String email) {
        // The email address becomes a path segment with no encoding, so its "@" and "." characters
        // are sent literally.
        return String.format(Locale.ENGLISH , "%sEmailGroups/GetGroupNames/%s",getBaseUrl(),email);
    }
    public static String getSendFailedQuestionsUrl()
    {
        return String.format(Locale.ENGLISH , "%sInspections/SendFailedQuestionMails",getBaseUrl());
    }

    public static String getSendEmailForWorkOrder() {
        return String.format(Locale.ENGLISH , "%sTemplateWorkOrder/SendTemplateWOMails",getBaseUrl());
    }

    public static String getAllProjectInspectionsUrl(){
        return String.format(Locale.ENGLISH , "%sProjectInspections/GetActiveList",getBaseUrl());
    }

    public static String getProjectDetailsByIdUrl(String id) {
        return String.format(Locale.ENGLISH , "%sProjectInspections/GetSingle/%s",getBaseUrl(), id);
    }

    //EMPLOYEE TIMESHEET

    public static String getEmployeeInfoUrl(){
        return String.format("%sEmployee/GetEmployeeInfo", getBaseUrl());
    }

    public static String getClockinOutUrl(){
        return String.format("%sEmployee/AddClockInOuts", getBaseUrl());
    }

    public static String sendClockInOutsListUrl() {
        return String.format("%sEmployee/AddClockInOutsList", getBaseUrl());
    }

    public static String getUpdatePinUrl(){
        // Placed directly under "/api/" with no controller segment, unlike the other Employee
        // endpoints.
        return String.format("%sUpdateNewPin", getBaseUrl());
    }

    public static String getTimesheetPeriodsUrl(){
        return String.format("%sEmployee/GetEmployeeDBAsDepartments", getBaseUrl());
    }

    public static String getTimesheetByPayPeriodUrl(long departmentId,int payPeriodId){
        // departmentId is a long and is formatted with %d like the int, so 7 and 3 give
        // ".../GetEmployeeTimesheetByPayPeriodId/7/3".
        return String.format(Locale.ENGLISH, "%sTimesheets/GetEmployeeTimesheetByPayPeriodId/%d/%d", getBaseUrl(), departmentId, payPeriodId);
    }

    public static String getSubmitTimesheetUrl() {
        return String.format("%sTimeSheets/SubmitTimeSheetDailyValuesIsAcceptedStatus", getBaseUrl());
    }

    public static String getApproveTimeSheetUrl() {
        return String.format("%sTimeSheets/SubmitTimeSheetIsAcceptedIsAgreeStatus", getBaseUrl());
    }
    /**
     * Yields "<base>GetEmployeeInfo" directly under "/api/". getEmployeeInfoUrl yields
     * "<base>Employee/GetEmployeeInfo", so the two methods build different URLs.
     */
    public static String getEmployeeInfo(){return String.format("%sGetEmployeeInfo", getBaseUrl());};

    private static String getDomainUrl() {
        // Every URL in this class, the token URL included, resolves its host here. Setting the
        // system property therefore redirects all of them at once.
        return System.getProperty("yotta.api.url", DOMAIN_URL);
    }
}
