/*
 * Holds one work order's header data, time slots, technicians, media and its own copy of a
 * template's question categories. setWorkOrderTemplate fills the categories: it copies each
 * template category through Utils.deepCopy, then walks every question, and for each static-table
 * question without rows it calls createRows, which calls addRowToTable once per possible answer of
 * each label column. getTotalDuration separately sums the time slots. New instances start in
 * WorkOrderState.CREATED, with assignedTo 0, isLocal false and fromDevice "ANDROID".
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.db.DbEntity;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class WorkOrder implements DbEntity<Object> {
    public String id;
    public String accountTemplateId;
    public int statusId;
    public int submittedBy;
    public String submittedDate;
    public String siteId;
    public String zoneId;
    public String templateWorkOrderId;
    public String projectWorkOrderId;
    public String submittedByName;
    public String requestedBy;
    public String requestedDate;
    public String site;
    public String zone;
    public String workOrderSummary;
    public int assignedTo = 0;
    public String problemDescription;
    public String laborHours;
    public String notes;
    public int priorityId;
    public String itemTypeId;
    public int departmentId;
    public int workOrderCategoryId;
    public String priorityName;
    public String assignedToName;
    public String projectTitle;
    public int percentageOfWorkDone;
    public String initialStartDate;
    public String endDate;
    public int nextStepId;
    public int estimatedQuantity;
    public String workOrderNumber;
    public String email;
    public String fromDevice;
    public String workOrderCategory;
    public String department;
    public String accountTemplate;
    public double estimatedCost;
    public double rate;
    /**
     * Null until setWorkOrderTemplate runs, which replaces it with a fresh list rather than
     * appending to it.
     */
    public List<TemplateQuestionCategory> questionCategories;
    public boolean isLocal = false;
    public WorkOrderState state = WorkOrderState.CREATED;
    public WorkOrderMedia media = new WorkOrderMedia();
    public List<WorkOrderAttachments> attachments = new ArrayList<>();
    public boolean isWoInSubmission = false;
    public List<WorkOrderTimeSlot> timeSlots = new ArrayList<>();
    public List<Technician> technicians = new ArrayList<>();
    public boolean isUpdatedToProgress;

    {
        // Runs before any constructor body, so every instance carries this device value even if a
        // caller never sets it.
        fromDevice = "ANDROID";
    }

    /**
     * Adds up the duration of every time slot in int arithmetic; no slots gives 0, and slots of 30
     * and 45 give 75, in whatever unit the slots store.
     */
    public int getTotalDuration() {
        int duration = 0;
        for (WorkOrderTimeSlot timeSlot : timeSlots) {
            duration += timeSlot.duration;
        }
        return duration;
    }


    /**
     * Takes the template's id and description, then rebuilds questionCategories from scratch, so a
     * second call drops the previous categories and any answers they held.
     * template.questionCategories must be non-null or the loop throws.
     */
    public void setWorkOrderTemplate(WorkOrderTemplate template) {
        this.accountTemplateId = template.accountTemplateId;
        this.accountTemplate = template.description;
        this.questionCategories = new ArrayList<>();
        for (TemplateQuestionCategory templateQuestionCategory : template.questionCategories) {
            this.questionCategories.add((TemplateQuestionCategory) Utils.deepCopy(templateQuestionCategory, TemplateQuestionCategory.class));
        }
        // Rows are built only after every category has been copied, and only on the objects now
        // held in questionCategories.
        for (TemplateQuestionCategory category : this.questionCategories) {
            createRowsForStaticTable(category);
        }
    }

    /**
     * Only questions whose type id matches the static type are touched, and only while
     * tableViewRows is still null, so a question that already has rows keeps them instead of
     * getting duplicates.
     */
    private void createRowsForStaticTable(TemplateQuestionCategory category) {
        for (TemplateQuestion question : category.questions) {
            if (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                if (question.tableViewRows == null) {
                    createRows(question);
                }
            }
        }
    }

    // Builds one row per possible answer of each label column
    private void createRows(TemplateQuestion question) {
        // tableViewColumns must be non-null. The rows list is created only when the first row is
        // added, so a table with no label column or no choices leaves tableViewRows null. Example:
        // a label column with choices A and B in a three-column table yields two rows of three
        // cells each.
        List<TableViewColoumns> tableViewColoumnsList = question.tableViewColumns;
        for (TableViewColoumns viewColoumns : tableViewColoumnsList) {
            if (viewColoumns.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
                // Each label column's tableViewPossibleAnswers must be non-null; with two label
                // columns, the rows for the first are added before those for the second.
                for (TableViewPossibleAnswers tableViewPossibleAnswer : viewColoumns.tableViewPossibleAnswers) {
                    if (question.tableViewRows == null) {
                        question.tableViewRows = new ArrayList<>();
                    }
                    question.tableViewRows.add(addRowToTable(tableViewPossibleAnswer, tableViewColoumnsList));
                }
            }
        }
    }

    /**
     * Makes one cell per column, in column-list order, each tagged with its column id through the
     * TableViewAnswers constructor. Only label cells get text: every label cell in the row
     * receives this choice's description, and other cells keep a null answer.
     */
    private TableViewRows addRowToTable(TableViewPossibleAnswers tableViewPossibleAnswer, List<TableViewColoumns> tableViewColoumnsList) {
        TableViewRows row = new TableViewRows();
        for (TableViewColoumns tableViewColoumns : tableViewColoumnsList) {
            TableViewAnswers answers = new TableViewAnswers(tableViewColoumns);
            if (tableViewColoumns.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
                answers.answer = tableViewPossibleAnswer.description;
            }
            row.tableViewAnswers.add(answers);
        }
        return row;
    }
}
