/*
 * Groups a template's questions under a described, ordered category; the initializer gives every
 * instance an empty questions list.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class TemplateQuestionCategory {

    public int accountTemplateQuestionCategoryId;

    public int accountTemplateId;

    public String description;

    public boolean isActive;

    public int displayOrder;

    public List<TemplateQuestion> questions;

    {
        questions = new ArrayList<>();
    }


}
