/*
 * Keeps the stored EmployeeInfo profile through the inherited dbService. saveProfile wipes the
 * whole table before saving, so the store holds one profile. The no-argument getProfile relies on
 * that. The remaining methods look profiles up or remove them by their employeeId field.
 */
package net.brilazo.yottaguard.timeclock.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.timeclock.models.EmployeeInfo;

public class EmployeeInfoController extends DbController {


    public EmployeeInfoController(Context context) {
        super(context);
    }

    /**
     * Synchronized so two saves on this controller cannot interleave their clear and save steps
     * and leave two rows, which would make getProfile() return null.
     */
    public synchronized void saveProfile(EmployeeInfo employeeInfo) {
        clear();
        dbService.save(employeeInfo);
    }

    public EmployeeInfo getProfile(String employeeId) {
        return dbService.getResultById(EmployeeInfo.class, "employeeId", employeeId);
    }

    public EmployeeInfo getProfile() {
        List<EmployeeInfo> employeeInfoList = dbService.getResults(EmployeeInfo.class);
        // Zero rows and more than one row both give null; with two stored profiles this returns
        // null, not the first.
        if (employeeInfoList.size() == 1) {
            return employeeInfoList.get(0);
        }
        return null;
    }

    public void updateProfile(EmployeeInfo employeeInfo) {
        // The stored row with the same employeeId is removed before the new one is saved, so that
        // id is not stored twice.
        dbService.deleteObject(getProfile(employeeInfo.employeeId));
        dbService.save(employeeInfo);
    }

    public void deleteProfile(EmployeeInfo employeeInfo) {
        List<EmployeeInfo> tempList = dbService.getResultsById(EmployeeInfo.class, "employeeId", employeeInfo.employeeId);
        // Every row matching the id is deleted, not just the first.
        if (tempList != null && tempList.size() > 0) {
            for (EmployeeInfo userModel : tempList) {
                dbService.deleteObject(userModel);
            }
        }
    }

    public void deleteProfile(String employeeId) {
        List<EmployeeInfo> tmpList = dbService.getResultsById(EmployeeInfo.class, "employeeId", employeeId);

        for (EmployeeInfo tmpUser : tmpList)
            dbService.deleteObject(tmpUser);
    }


    public void clear() {
        dbService.delete(EmployeeInfo.class);
    }
}
