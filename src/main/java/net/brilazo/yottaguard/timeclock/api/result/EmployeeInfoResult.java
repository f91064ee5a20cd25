/*
 * API response that adds an EmployeeInfo payload to the shared BaseResult outcome fields.
 */
package net.brilazo.yottaguard.timeclock.api.result;

import net.brilazo.yottaguard.timeclock.models.EmployeeInfo;

public class EmployeeInfoResult extends BaseResult {
    public EmployeeInfo data;
}
