package net.brilazo.yottaguard.model;

import java.util.List;

/**
 * contains the information about the questions categories present in the inspection form
 */
public class QuestionCategory {

    /**
     * A category and its questions; the ids are strings here, while Question uses ints.
     */
    public String description;
    public String accountInspectionModelId;
    public String accountQuestionCategoryId;
    public List<Question> accountQuestions;
}
