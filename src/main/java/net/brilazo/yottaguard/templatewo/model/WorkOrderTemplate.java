/*
 * Describes a work order template: identity, category, account, sharing and active flags, audit
 * fields and its question categories, which WorkOrder.setWorkOrderTemplate copies.
 * getSampleTemplate builds a filled-in instance through getSampleQuestionData and
 * getSampleQuestions.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderTemplate {

    public String accountTemplateId;
    public String description;
    public String templateType;
    public int templateStatusId;
    public String accountTemplateCategoryId;
    public String accountTemplateCategory;
    public String accountId;
    public int displayOrder;
    public boolean isShared;
    public boolean isActive;
    public int createdBy;
    public String createdDate;
    public int lastUpdatedBy;
    public String lastUpdatedDate;

    public List<TemplateQuestionCategory> questionCategories = new ArrayList<>();

    /**
     * Sets the id to i as text and adds the current milliseconds to the description, so calls made
     * at different moments get different names; i of 7 gives id "7".
     */
    public static WorkOrderTemplate getSampleTemplate(int i) {
        WorkOrderTemplate workOrderTemplate = new WorkOrderTemplate();
        workOrderTemplate.description = "WO Name " + System.currentTimeMillis();
        workOrderTemplate.accountTemplateId = "" + i;
        workOrderTemplate.questionCategories = getSampleQuestionData();
        return workOrderTemplate;
    }

    private static List<TemplateQuestionCategory> getSampleQuestionData() {
        List<TemplateQuestionCategory> categories = new ArrayList<>();
        // The bound is inclusive, so this makes six categories, 0 through 5, each with its own
        // questions list.
        for (int i = 0; i <= 5; i++) {
            TemplateQuestionCategory category = new TemplateQuestionCategory();
            category.description = "Dummay Sample Category " + i;
            category.questions = getSampleQuestions();
            categories.add(category);
        }
        return categories;
    }

    private static List<TemplateQuestion> getSampleQuestions() {
        List<TemplateQuestion> questions = new ArrayList<>();

        return questions;
    }
}
