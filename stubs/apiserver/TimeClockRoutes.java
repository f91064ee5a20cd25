// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * The time clock of an employee (the signed-in user's record in "employees"): the employee's sites,
 * geofences and work plans, clock-ins and clock-outs, pay periods and time sheets.
 * Seed: "employees" [{employeeId, userId, employeeName, profileId, sites: the app's timeclock Site
 * with geoFences and workPlans → shifts → jobTitles}], where a job's shift times given as a time of
 * day ("HH:mm:ss") are answered for today (an end before the start falls on the next day);
 * "payPeriods" [{accountPayPeriodId, accountId, startDate, endDate, payPeriod}], consecutive periods
 * of equal length (the period holding today is opened when first needed); "timeSheetDailyValues"
 * [{timeSheetDailyValueId, employeeId, timeSheetDate, siteLevelShiftId, jobTitleId, isAccepted,
 * employeeNotes, changedDate, clockInOuts [{clockInTime, clockOutTime}]}] (one per employee, day, shift
 * and job) and "timeSheetEmployees" [{timeSheetEmployeeId, employeeId, accountPayPeriodId, isAgree,
 * employeeNotes, answeredDate}] (the employee's answer for a whole period).
 * Written here: "timeClockReadings" (every clock as sent), daily values, periods and answers.
 */
final class TimeClockRoutes {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final int CLOCK_IN = 1;
    private static final int CLOCK_OUT = 2;

    private final Store store;

    TimeClockRoutes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.api("GET", "Employee/GetEmployeeInfo", request -> employeeInfo(employee(request)));
        router.api("POST", "Employee/AddClockInOuts", this::clock);
        router.api("POST", "Employee/AddClockInOutsList", this::clockList);
        router.api("GET", "Employee/GetEmployeeDBAsDepartments", this::searchChoices);
        router.api("GET", "Timesheets/GetEmployeeTimesheetByPayPeriodId/{payPeriodId}/{siteLevelShiftId}", this::timeSheet);
        router.api("POST", "TimeSheets/SubmitTimeSheetDailyValuesIsAcceptedStatus", this::submitEntries);
        router.api("POST", "TimeSheets/SubmitTimeSheetIsAcceptedIsAgreeStatus", this::answer);
    }

    private JsonObject employee(Request request) throws ApiException {
        JsonObject employee = store.find("employees", "userId", Integer.toString(request.userId()));
        if (employee == null) {
            throw new ApiException(403, "forbidden", "The user is not an employee.");
        }
        return employee;
    }

    /** The employee with today's shift times on every job. */
    private JsonObject employeeInfo(JsonObject employee) {
        JsonObject info = employee.deepCopy();
        info.remove("userId");
        LocalDate today = LocalDate.now();
        for (JsonObject job : all(info, "sites", "workPlans", "shifts", "jobTitles")) {
            LocalDateTime start = shiftTime(job, "shiftStartTime", today, null);
            job.addProperty("shiftStartTime", start.format(DATE_TIME));
            job.addProperty("shiftEndTime", shiftTime(job, "shiftEndTime", today, start).format(DATE_TIME));
            job.addProperty("shiftEndTimeAllowed", shiftTime(job, "shiftEndTimeAllowed", today, start).format(DATE_TIME));
        }
        return info;
    }

    private static LocalDateTime shiftTime(JsonObject job, String field, LocalDate today, LocalDateTime start) {
        String value = job.get(field).getAsString();
        if (value.contains("T")) {
            return LocalDateTime.parse(value, DATE_TIME);
        }
        LocalDateTime time = today.atTime(java.time.LocalTime.parse(value));
        return start != null && time.isBefore(start) ? time.plusDays(1) : time;
    }

    private Object clock(Request request) throws ApiException {
        JsonObject employee = employee(request);
        JsonObject sent = request.jsonObject();
        JsonObject job = check(employee, sent);
        apply(employee, sent);
        JsonObject result = new JsonObject();
        result.add("employeeId", sent.get("employeeId"));
        result.addProperty("shiftDate", day(sent).toString() + "T00:00:00");
        result.add("terminalId", sent.get("terminalId"));
        result.add("terminalTime", sent.get("utcDateTime"));
        result.add("timeClockReadingTypeId", sent.get("timeClockReadingTypeId"));
        result.add("managementCompanyDepartmentJobTitleId", job.get("jobTitleId"));
        result.add("siteLevelShiftId", sent.get("siteLevelShiftId"));
        result.addProperty("isDeleted", false);
        return result;
    }

    /** Clocks kept on the device while offline, in the order they were made; all are checked first. */
    private Object clockList(Request request) throws ApiException {
        JsonObject employee = employee(request);
        JsonElement sent = request.json();
        if (!sent.isJsonArray()) {
            throw new ApiException(400, "A list of clocks was expected.");
        }
        for (JsonElement clock : sent.getAsJsonArray()) {
            check(employee, clock.getAsJsonObject());
        }
        for (JsonElement clock : sent.getAsJsonArray()) {
            apply(employee, clock.getAsJsonObject());
        }
        return Reply.baseResult(sent.getAsJsonArray().size() + " clock(s) recorded.");
    }

    /** The job of the clock, which must be one of the employee's jobs on the sent shift; returns it. */
    private JsonObject check(JsonObject employee, JsonObject clock) throws ApiException {
        if (!employee.get("employeeId").getAsString().equals(text(clock, "employeeId"))) {
            throw new ApiException(400, "The clock is not for this employee.");
        }
        int type = clock.has("timeClockReadingTypeId") ? clock.get("timeClockReadingTypeId").getAsInt() : 0;
        if (type != CLOCK_IN && type != CLOCK_OUT) {
            throw new ApiException(400, "The reading type must be 1 (in) or 2 (out).");
        }
        day(clock);
        for (JsonObject shift : all(employee, "sites", "workPlans", "shifts")) {
            if (shift.get("siteLevelShiftId").getAsString().equals(text(clock, "siteLevelShiftId"))) {
                for (JsonElement job : shift.getAsJsonArray("jobTitles")) {
                    if (job.getAsJsonObject().get("jobTitleId").getAsString().equals(text(clock, "jobTitleId"))) {
                        return job.getAsJsonObject();
                    }
                }
            }
        }
        throw new ApiException(400, "The employee has no such job on this shift.");
    }

    /**
     * Records the reading; a clock-in opens a clock pair on that day's value of the shift and job,
     * a clock-out closes the latest open pair of the same shift and job.
     */
    private void apply(JsonObject employee, JsonObject clock) throws ApiException {
        String employeeId = employee.get("employeeId").getAsString();
        String time = text(clock, "utcDateTime");
        if (clock.get("timeClockReadingTypeId").getAsInt() == CLOCK_IN) {
            record(clock);
            String date = day(clock) + "T00:00:00";
            JsonObject value = null;
            for (JsonObject candidate : store.where("timeSheetDailyValues", "employeeId", employeeId)) {
                if (date.equals(text(candidate, "timeSheetDate")) && sameJob(candidate, clock)) {
                    value = candidate;
                }
            }
            if (value == null) {
                value = new JsonObject();
                value.addProperty("timeSheetDailyValueId", Integer.toString(store.nextId("timeSheetDailyValues", "timeSheetDailyValueId")));
                value.addProperty("employeeId", employeeId);
                value.addProperty("timeSheetDate", date);
                value.add("siteLevelShiftId", clock.get("siteLevelShiftId"));
                value.add("jobTitleId", clock.get("jobTitleId"));
                value.addProperty("isAccepted", false);
                value.add("clockInOuts", new JsonArray());
                store.list("timeSheetDailyValues").add(value);
            }
            JsonObject pair = new JsonObject();
            pair.addProperty("clockInTime", time);
            value.getAsJsonArray("clockInOuts").add(pair);
            return;
        }
        JsonObject open = null;
        for (JsonObject candidate : store.where("timeSheetDailyValues", "employeeId", employeeId)) {
            if (sameJob(candidate, clock)) {
                for (JsonElement pair : candidate.getAsJsonArray("clockInOuts")) {
                    if (!pair.getAsJsonObject().has("clockOutTime")) {
                        open = pair.getAsJsonObject();
                    }
                }
            }
        }
        if (open == null) {
            throw new ApiException(400, "There is no clock-in on this shift and job to clock out of.");
        }
        record(clock);
        open.addProperty("clockOutTime", time);
    }

    private void record(JsonObject clock) {
        JsonObject reading = clock.deepCopy();
        reading.addProperty("timeClockReadingId", store.nextId("timeClockReadings", "timeClockReadingId"));
        store.list("timeClockReadings").add(reading);
    }

    private static boolean sameJob(JsonObject value, JsonObject clock) {
        return text(value, "siteLevelShiftId").equals(text(clock, "siteLevelShiftId"))
                && text(value, "jobTitleId").equals(text(clock, "jobTitleId"));
    }

    private static LocalDate day(JsonObject clock) throws ApiException {
        try {
            return LocalDateTime.parse(text(clock, "utcDateTime"), DATE_TIME).toLocalDate();
        } catch (DateTimeParseException e) {
            throw new ApiException(400, "The clock time must read yyyy-MM-ddTHH:mm:ss.");
        }
    }

    /** The employee's sites with their departments and shifts, and the pay periods, newest first. */
    private Object searchChoices(Request request) throws ApiException {
        JsonObject employee = employee(request);
        JsonArray sites = new JsonArray();
        for (JsonElement element : employee.getAsJsonArray("sites")) {
            JsonObject site = element.getAsJsonObject();
            JsonArray departments = new JsonArray();
            for (JsonElement plan : site.getAsJsonArray("workPlans")) {
                JsonObject department = new JsonObject();
                department.add("departmentId", plan.getAsJsonObject().get("departmentId"));
                department.add("siteId", site.get("siteId"));
                department.add("employeeId", employee.get("employeeId"));
                department.add("departmentName", plan.getAsJsonObject().get("department"));
                department.add("shifts", plan.getAsJsonObject().get("shifts"));
                departments.add(department);
            }
            JsonObject choice = new JsonObject();
            choice.add("siteId", site.get("siteId"));
            choice.add("siteName", site.get("siteName"));
            choice.add("departments", departments);
            sites.add(choice);
        }
        currentPeriod(request.accountId());
        List<JsonObject> periods = store.where("payPeriods", "accountId", Integer.toString(request.accountId()));
        periods.sort((a, b) -> text(b, "startDate").compareTo(text(a, "startDate")));
        JsonArray payPeriods = new JsonArray();
        for (JsonObject period : periods) {
            JsonObject payPeriod = new JsonObject();
            payPeriod.add("employeeId", employee.get("employeeId"));
            payPeriod.add("accountPayPeriodId", period.get("accountPayPeriodId"));
            payPeriod.add("payPeriod", period.get("payPeriod"));
            payPeriods.add(payPeriod);
        }
        JsonObject result = new JsonObject();
        result.add("sites", sites);
        result.add("emppayperiods", payPeriods);
        return result;
    }

    /** Opens the period holding today, following the account's periods in steps of their length. */
    private void currentPeriod(int accountId) {
        List<JsonObject> periods = store.where("payPeriods", "accountId", Integer.toString(accountId));
        if (periods.isEmpty()) {
            return;
        }
        LocalDate first = LocalDate.parse(text(periods.get(0), "startDate"));
        long length = ChronoUnit.DAYS.between(first, LocalDate.parse(text(periods.get(0), "endDate"))) + 1;
        LocalDate start = first.plusDays(Math.floorDiv(ChronoUnit.DAYS.between(first, LocalDate.now()), length) * length);
        if (store.find("payPeriods", "startDate", start.toString()) == null) {
            LocalDate end = start.plusDays(length - 1);
            JsonObject period = new JsonObject();
            period.addProperty("accountPayPeriodId", store.nextId("payPeriods", "accountPayPeriodId"));
            period.addProperty("accountId", accountId);
            period.addProperty("startDate", start.toString());
            period.addProperty("endDate", end.toString());
            period.addProperty("payPeriod", start.format(LABEL) + " - " + end.format(LABEL));
            store.list("payPeriods").add(period);
        }
    }

    /**
     * The period's days up to today, each with the employee's entries on the shift; the approve
     * button is offered once the period has ended and the employee has not answered yet.
     */
    private Object timeSheet(Request request) throws ApiException {
        JsonObject employee = employee(request);
        JsonObject period = store.find("payPeriods", "accountPayPeriodId", request.var("payPeriodId"));
        if (period == null || period.get("accountId").getAsInt() != request.accountId()) {
            throw new ApiException(404, "No such pay period.");
        }
        LocalDate start = LocalDate.parse(text(period, "startDate"));
        LocalDate end = LocalDate.parse(text(period, "endDate"));
        JsonObject answer = timeSheetEmployee(employee, period);
        boolean isAgree = Store.isTrue(answer.get("isAgree"));
        JsonArray days = new JsonArray();
        for (LocalDate day = start; !day.isAfter(end) && !day.isAfter(LocalDate.now()); day = day.plusDays(1)) {
            String date = day + "T00:00:00";
            JsonArray entries = new JsonArray();
            long dayMinutes = 0;
            for (JsonObject value : store.where("timeSheetDailyValues", "employeeId", employee.get("employeeId").getAsString())) {
                if (date.equals(text(value, "timeSheetDate")) && request.var("siteLevelShiftId").equals(text(value, "siteLevelShiftId"))) {
                    JsonObject entry = entry(employee, value, isAgree);
                    dayMinutes += entry.get("hours").getAsLong() * 60 + entry.get("mins").getAsLong();
                    entries.add(entry);
                }
            }
            JsonObject listData = new JsonObject();
            listData.addProperty("timeSheetDate", date);
            listData.addProperty("hrsClocked", dayMinutes / 60);
            listData.addProperty("minsClocked", dayMinutes % 60);
            listData.add("employeeTimesheet", entries);
            days.add(listData);
        }
        JsonObject result = new JsonObject();
        result.addProperty("isShowApprovedButton", end.isBefore(LocalDate.now()) && !answer.has("answeredDate"));
        result.add("timeSheetEmployeeId", answer.get("timeSheetEmployeeId"));
        result.addProperty("isAgree", isAgree);
        result.add("timesheetDetails", days);
        return result;
    }

    private JsonObject entry(JsonObject employee, JsonObject value, boolean isAgree) {
        JsonObject job = null;
        for (JsonObject candidate : all(employee, "sites", "workPlans", "shifts", "jobTitles")) {
            if (text(candidate, "jobTitleId").equals(text(value, "jobTitleId"))) {
                job = candidate;
            }
        }
        long minutes = 0;
        JsonArray clockInOuts = new JsonArray();
        for (JsonElement element : value.getAsJsonArray("clockInOuts")) {
            JsonObject pair = element.getAsJsonObject().deepCopy();
            if (pair.has("clockOutTime")) {
                minutes += ChronoUnit.MINUTES.between(LocalDateTime.parse(text(pair, "clockInTime"), DATE_TIME),
                        LocalDateTime.parse(text(pair, "clockOutTime"), DATE_TIME));
            }
            pair.add("timeSheetDailyValueId", value.get("timeSheetDailyValueId"));
            pair.add("managementCompanyDepartmentJobTitleId", value.get("jobTitleId"));
            clockInOuts.add(pair);
        }
        JsonObject entry = new JsonObject();
        entry.add("timeSheetDailyValueId", value.get("timeSheetDailyValueId"));
        entry.add("employeeNotes", value.get("employeeNotes"));
        entry.add("jobTitle", job == null ? null : job.get("jobTitle"));
        entry.add("jobTitleCode", job == null ? null : job.get("jobTitleCode"));
        entry.addProperty("payCategoryCode", "REG");
        entry.addProperty("hours", minutes / 60);
        entry.addProperty("mins", minutes % 60);
        entry.add("managementCompanyDepartmentJobTitleId", value.get("jobTitleId"));
        entry.add("timeSheetDate", value.get("timeSheetDate"));
        entry.add("changedDate", value.get("changedDate"));
        entry.addProperty("timeInStringFormat", String.format("%02d:%02d", minutes / 60, minutes % 60));
        entry.addProperty("isAgree", isAgree);
        entry.addProperty("isAccepted", Store.isTrue(value.get("isAccepted")));
        entry.addProperty("isDataChanged", false);
        entry.add("clockInOuts", clockInOuts);
        return entry;
    }

    /** The employee's answer record for the period, made when first asked for. */
    private JsonObject timeSheetEmployee(JsonObject employee, JsonObject period) {
        String periodId = text(period, "accountPayPeriodId");
        for (JsonObject answer : store.where("timeSheetEmployees", "employeeId", employee.get("employeeId").getAsString())) {
            if (periodId.equals(text(answer, "accountPayPeriodId"))) {
                return answer;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("timeSheetEmployeeId", Integer.toString(store.nextId("timeSheetEmployees", "timeSheetEmployeeId")));
        answer.add("employeeId", employee.get("employeeId"));
        answer.add("accountPayPeriodId", period.get("accountPayPeriodId"));
        answer.addProperty("isAgree", false);
        store.list("timeSheetEmployees").add(answer);
        return answer;
    }

    /** Accepts or rejects the sent entries (a rejection carries the employee's note). */
    private Object submitEntries(Request request) throws ApiException {
        JsonObject employee = employee(request);
        JsonElement sent = request.json();
        if (!sent.isJsonArray()) {
            throw new ApiException(400, "A list of time sheet entries was expected.");
        }
        updateEntries(employee, sent.getAsJsonArray());
        return Reply.baseResult(sent.getAsJsonArray().size() + " time sheet entr(ies) updated.");
    }

    private void updateEntries(JsonObject employee, JsonArray entries) throws ApiException {
        List<JsonObject> values = new ArrayList<>();
        for (JsonElement element : entries) {
            JsonObject value = store.find("timeSheetDailyValues", "timeSheetDailyValueId", text(element.getAsJsonObject(), "timeSheetDailyValueId"));
            if (value == null || !text(value, "employeeId").equals(employee.get("employeeId").getAsString())) {
                throw new ApiException(404, "No such time sheet entry.");
            }
            JsonObject entry = element.getAsJsonObject();
            if (!Store.isTrue(entry.get("isAccepted")) && text(entry, "employeeNotes").trim().isEmpty()) {
                throw new ApiException(400, "A rejected entry needs a comment.");
            }
            values.add(value);
        }
        for (int i = 0; i < values.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            values.get(i).addProperty("isAccepted", Store.isTrue(entry.get("isAccepted")));
            values.get(i).add("employeeNotes", entry.get("employeeNotes"));
            values.get(i).add("changedDate", entry.get("changedDate"));
        }
    }

    /** The employee agrees or disagrees (with a comment) with the whole time sheet, with any changed entries. */
    private Object answer(Request request) throws ApiException {
        JsonObject employee = employee(request);
        JsonObject sent = request.jsonObject();
        JsonObject answer = store.find("timeSheetEmployees", "timeSheetEmployeeId", text(sent, "timeSheetEmployeeId"));
        if (answer == null || !text(answer, "employeeId").equals(employee.get("employeeId").getAsString())) {
            throw new ApiException(404, "No such time sheet.");
        }
        boolean agree = Store.isTrue(sent.get("isAgree"));
        if (!agree && text(sent, "employeeNotes").trim().isEmpty()) {
            throw new ApiException(400, "A disagreement needs a comment.");
        }
        if (sent.has("timeSheetValues") && sent.get("timeSheetValues").isJsonArray()) {
            updateEntries(employee, sent.getAsJsonArray("timeSheetValues"));
        }
        answer.addProperty("isAgree", agree);
        answer.add("employeeNotes", sent.get("employeeNotes"));
        answer.addProperty("answeredDate", LocalDateTime.now().format(DATE_TIME));
        return Reply.baseResult(agree ? "Time sheet agreed." : "Time sheet disagreed.");
    }

    /** The objects found by following the named arrays down from root. */
    private static List<JsonObject> all(JsonObject root, String... path) {
        List<JsonObject> level = new ArrayList<>();
        level.add(root);
        for (String name : path) {
            List<JsonObject> next = new ArrayList<>();
            for (JsonObject object : level) {
                if (object.has(name) && object.get(name).isJsonArray()) {
                    for (JsonElement element : object.getAsJsonArray(name)) {
                        next.add(element.getAsJsonObject());
                    }
                }
            }
            level = next;
        }
        return level;
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }
}
