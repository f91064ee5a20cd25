/*
 * Wraps a list of UserTimeSlot entries; the list starts empty rather than null.
 */
package net.brilazo.yottaguard.model;

import java.util.ArrayList;

public class UserTimeSlotsModel {
    public ArrayList<UserTimeSlot> timeSlots = new ArrayList<>();
}
