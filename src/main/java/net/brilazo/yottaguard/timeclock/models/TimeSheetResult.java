/*
 * Holds the sites and the employee pay periods returned together as one result.
 */
package net.brilazo.yottaguard.timeclock.models;

import java.util.List;

public class TimeSheetResult {
    public List<Site> sites;
    public List<PayPeriod> emppayperiods;
}
