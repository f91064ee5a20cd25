/*
 * Timesheet search options: the available sites and the employee's pay periods, each as a list.
 */
package net.brilazo.yottaguard.timeclock.api.result;

import java.util.List;

import net.brilazo.yottaguard.timeclock.models.PayPeriod;
import net.brilazo.yottaguard.timeclock.models.Site;

public class TimeSheetSearchResult {

    public List<Site> sites;
    public List<PayPeriod> emppayperiods;
}
