/*
 * Mutable database record for one work order. It holds the server fields and display names, plus
 * local tracking: state, media, attachments, an in-progress sync flag and time slots.
 * getTotalDuration sums the durations of the time slots.
 */
package net.brilazo.yottaguard.workorder.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.db.DbEntity;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class WorkOrder implements DbEntity<Object> {

    public String workOrderId;
    public String workOrderNumber;
    public String requestedDate;
    public String submittedDate;
    public String requestedBy;
    public int assignedTo;
    public int submittedBy;
    public String problemDescription;
    public String entryNotes;
    public String entryPermission;
    public int workOrderCategoryId;
    public int workOrderPermissionId;
    public String laborHours;
    public int statusId;
    public int priorityId;
    public int departmentId;
    public String siteId;
    public String locationLine1;
    public String locationLine2;
    public String id;
    public String email;

    public String priorityName;
    public String departmentName;
    public boolean isLocal = false;
    /**
     * New work orders start as CREATED. The background service only looks at orders loaded in the
     * INPROGRESS state.
     */
    public WorkOrderState state = WorkOrderState.CREATED;
    public String categoryName;
    public String siteName;
    public WorkOrderMedia media = new WorkOrderMedia();
    public List<WorkOrderAttachments> attachments = new ArrayList<>();

    /**
     * Read by InProgressBackgroundSubmitService: false makes it start a sync for this order.
     */
    public boolean isUpdatedToProgress;

    public boolean isQuickWorkOrder = false;

    public List<WorkOrderTimeSlot> timeSlots = new ArrayList<>();

    /**
     * Sums each slot's duration as stored. An empty list gives 0, and slots of 30 and 45 give 75.
     */
    public int getTotalDuration() {
        int totalDuration = 0;
        for (final WorkOrderTimeSlot timeSlot : timeSlots) {
            totalDuration += timeSlot.duration;
        }
        return totalDuration;
    }
}
