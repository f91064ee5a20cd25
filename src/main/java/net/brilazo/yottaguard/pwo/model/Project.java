/*
 * Plain data model for a project work order, stored through the DbEntity interface. Its public
 * fields hold ids, owner, budget, baseline and projected dates, audit details, state, attachments
 * and child work orders. Dates are kept as strings, and nothing here parses them.
 */
package net.brilazo.yottaguard.pwo.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.brilazo.yottaguard.db.DbEntity;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class Project implements DbEntity<Object> {

    public String id;

    public String projectWorkOrderId;

    public String projectWorkOrderNumber;

    public String projectOwner;

    public double budgetAllocated;

    public double budgetUsed;

    public String baselineStartDate;

    public String baselineEndDate;

    public String projectApprovedBy;

    public String description;

    /**
     * Project state uses the work order state type and is kept apart from the numeric statusId
     * below; nothing here keeps the two in step.
     */
    public WorkOrderState state;

    public int lastUpdatedBy;

    public String lastUpdatedByName;

    public String lastUpdatedDate;

    public int createdBy;

    public String createdByName;

    public String createdDate;

    public String submittedDate;

    public String title;

    public String projectedCompletionDate;

    /**
     * Starts as an empty list, so a freshly built Project can be iterated without a null check;
     * the same holds for workOrders.
     */
    public List<Attachment> attachments = new ArrayList<>();

    public int statusId;

    public int accountId;

    public List<WorkOrder> workOrders = new ArrayList<>();

    public boolean isLocal;


    private static List<Attachment> getSampleAttachments(){
        List<Attachment> attachments = new ArrayList<>();
        int limit = 20;
        String[] attachmentTypes = {".xls", ".xlsx", ".doc", ".docx", ".ppt", ".pptx", ".pdf", ".jpeg", ".png", ".mp3", ".avi"};
        for (int i = 0; i <= limit; i++){
            Attachment attachment = new Attachment();
            attachment.id = "" + System.currentTimeMillis();
            String attachmentType = attachmentTypes[new Random().nextInt(attachmentTypes.length)];
            attachment.uploadedAttachment = "http://SomthingAtSomething.com/"+attachment.id+attachmentType;
            attachment.attachmentName = "Randome "+ i + attachmentType;
            attachments.add(attachment);
        }

        return attachments;
    }
}
