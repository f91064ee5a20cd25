/*
 * Plain record linking an employee id to a pay period id and label.
 */
package net.brilazo.yottaguard.timeclock.models;

public class PayPeriod {
        public String employeeId;

        public long accountPayPeriodId;
        public String payPeriod;

}
