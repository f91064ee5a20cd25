/*
 * Holds one project inspection record, including its attachments, linked project models,
 * inspections, dates and the users who created and last updated it, and also produces demo data.
 * getProjects builds local open projects and fills each one's attachment list from
 * getSampleAttachments. getSampleInspections is a separate helper that returns five sample
 * inspections. getProjects does not call it, so demo projects keep an empty inspections list.
 */
package net.brilazo.yottaguard.projectInspections.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.brilazo.yottaguard.db.DbEntity;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.projectInspections.enums.ProjectInspectionState;
import net.brilazo.yottaguard.utils.Utils;

public class ProjectInspection implements DbEntity<Object> {
    public String id;
    public String projectInspectionId;
    public String projectInspectionNumber;
    public String title;
    public String description;
    public int createdBy;
    public String createdByName;
    public int lastUpdatedBy;
    public String lastUpdatedByName;
    public String createdDate;
    public String lastUpdatedDate;
    public int accountId;
    /**
     * Status is held twice: getProjects sets statusId to this state's index, so the enum and the
     * number agree for demo projects.
     */
    public ProjectInspectionState state;
    /**
     * Starts empty, so a project the server sends without attachments shows none.
     */
    public List<Attachment> attachments = new ArrayList<>();
    public List<ProjectModel> projectModels;
    public boolean isLocal;
    public int statusId;
    public String submittedDate;
    /**
     * Starts empty like attachments, and getProjects adds nothing to it.
     */
    public List<Inspection> inspections = new ArrayList<>();
    public String projectOwner;
    public String projectApprovedBy;
    public String projectedCompletionDate;
    public String baselineStartDate;
    public String baselineEndDate;

    /**
     * Builds five open, local demo projects, each with 21 sample attachments.
     */
    public static ArrayList<ProjectInspection> getProjects(){
        ArrayList<ProjectInspection> projects = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ProjectInspection project = new ProjectInspection();
            // The id and the number are both the current clock time in milliseconds as text, so
            // projects built within the same millisecond get equal values.
            project.id = ""+System.currentTimeMillis();
            project.description = "DEMO Problem Description for Test";
            project.title = "Demo Summary for PWO";
            project.projectInspectionNumber = ""+System.currentTimeMillis();
            project.isLocal = true;
            project.state = ProjectInspectionState.OPEN;
            project.statusId = ProjectInspectionState.OPEN.getIndex();
            project.submittedDate = Utils.getCurrentTime();
            // Adds to the list the field initialiser already created, so no null check is needed.
            project.attachments.addAll(getSampleAttachments());
            projects.add(project);
        }
        return projects;
    }

    /**
     * Makes 21 attachments, because the counter runs from 0 through 20 inclusive. Each one takes a
     * random extension from the eleven in the array, and attachmentId is left unset.
     */
    private static List<Attachment> getSampleAttachments(){
        List<Attachment> attachments = new ArrayList<>();
        String[] extensions = {".xls", ".xlsx", ".doc", ".docx", ".ppt",".pptx", ".pdf", ".jpeg", ".png", ".mp3",".avi"};
        int imageCount = 0;
        while (imageCount <= 20){
            Attachment attachment = new Attachment();
            attachment.id = ""+System.currentTimeMillis();
            // A new Random is created on each pass, and nextInt(length) keeps the index within 0
            // to 10.
            String ext = extensions[new Random().nextInt(extensions.length)];
            attachment.uploadedAttachment  = "http://SomthingAtSomething.com/"+attachment.id+ext;
            // The counter is folded into the name: a pass with counter 2 that draws ".pdf" gives
            // "Randome 2.pdf", and its URL ends in the id followed by ".pdf".
            attachment.attachmentName  = "Randome "+imageCount+ext;
            imageCount++;
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Returns five entries, one from each call to Inspection.getSampleInspection.
     */
    public static List<Inspection> getSampleInspections(){
        List<Inspection> inspections = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            inspections.add(Inspection.getSampleInspection());
        }
        return inspections;
    }

}
