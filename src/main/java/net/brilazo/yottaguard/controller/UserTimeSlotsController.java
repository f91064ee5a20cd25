/*
 * Stores UserTimeSlot records through the inherited dbService and picks out those whose isDataSync
 * flag is false. Both filter methods load every slot with getAllTimeSlots and select in memory,
 * returning a new list that is empty rather than null when nothing matches.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.model.UserTimeSlot;

public class UserTimeSlotsController extends DbController {

    public UserTimeSlotsController(Context mContext) {
        super(mContext);
    }

    public void saveTimeSlot(UserTimeSlot slot) {
        dbService.save(slot);
    }

    /**
     * Matches the given value against the id column, not a column named after the parameter.
     */
    public UserTimeSlot getTimeSlotsById(String accountUserTimeSlotId) {
        return dbService.getResultById(UserTimeSlot.class, "id", accountUserTimeSlotId);
    }

    public List<UserTimeSlot> getAllTimeSlots() {
        return dbService.getResults(UserTimeSlot.class);
    }

    /**
     * Collects every slot with isDataSync false. For example, three stored slots with flags true,
     * false and false give a two-element list.
     */
    public List<UserTimeSlot> getUnSyncedTimeSlots() {
        List<UserTimeSlot> unSynced = new ArrayList<>();
        List<UserTimeSlot> slots = getAllTimeSlots();
        if (slots != null && slots.size() > 0) {
            for (UserTimeSlot slot : slots) {
                if (!slot.isDataSync) {
                    unSynced.add(slot);
                }
            }
        }
        return unSynced;
    }

    /**
     * Keeps a slot only if it is unsynced and its siteId equals siteId. The comparison calls
     * equals on the slot's value and is case-sensitive.
     */
    public List<UserTimeSlot> getTimeSlotsForSite(String siteId) {
        List<UserTimeSlot> list = new ArrayList<>();
        List<UserTimeSlot> slots = getAllTimeSlots();
        if (slots != null && slots.size() > 0) {
            for (UserTimeSlot slot : slots) {
                if (!slot.isDataSync && slot.siteId.equals(siteId)) {
                    list.add(slot);
                }
            }
        }
        return list;
    }

    /**
     * Removes one slot object; deleteAllTimeSlots clears the whole table.
     */
    public void deleteTimeSlot(UserTimeSlot timeSlot) {
        dbService.deleteObject(timeSlot);
    }

    public void saveTimeSlots(List<UserTimeSlot> list) {
        dbService.save(list);
    }

    public void deleteAllTimeSlots() {
        dbService.delete(UserTimeSlot.class);
    }

}
