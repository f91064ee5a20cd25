/*
 * Models one inspection form question: its text, answer, notes, possible answers, validation
 * settings, follow-up links, table and multi-textbox layouts, attachments and permissions. The
 * constructor gives answer and notes empty strings and creates an empty Attachments and a default
 * QuestionPermissions, so all four are non-null on a new object. Most of the other lists stay null
 * until assigned. getSampleCodes reads accountQuestionCodeReviews and, if that list is null or
 * empty, stores in the field a fixed list of 22 codes built by getdummyCodes.
 */
package net.brilazo.yottaguard.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.inspection.model.InspectionCodes;
import net.brilazo.yottaguard.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.inspection.model.PossibleInspectedAnswer;
import net.brilazo.yottaguard.inspection.model.QuestionPermissions;
import net.brilazo.yottaguard.inspection.model.TableViewColoumns;
import net.brilazo.yottaguard.inspection.model.TableViewRows;

/**
 * contains the information about a question present in the inspection form
 */
public class Question {

    public int inspectionQuestionId;
    public int accountInspectionModelId;
    public int accountQuestionId;
    public String description;
    public String answer;
    public String notes;
    public String helpText;
    /**
     * This field may be null. Once getSampleCodes has run, it holds at least the fallback codes.
     */
    public List<InspectionCodes> accountQuestionCodeReviews;
    public List<PossibleAnswer> accountPossibleAnswers;
    public List<PossibleInspectedAnswer> inspectionAnswersModel;
    public int weightage;
    public boolean isRequired;
    public int questionTypeId;
    /**
     * The scale bounds and their text labels are stored separately. Nothing here checks that the
     * from value is below the to value.
     */
    public int scaleFromValue;
    public int scaleToValue;
    public String scaleFromText;
    public String scaleToText;
    public String categoryName;
    public boolean isQuestionVisible;
    public boolean isFollowUpQuestion;
    /**
     * Like the other unset int fields, this defaults to 0 when no value is assigned.
     */
    public int followUpPossibleAnswerId;
    public int followUpQuestionId;

    /**
     * Unlike tableViewColumns and tableViewRows, this list starts empty, so it can be appended to
     * without a null check.
     */
    public List<InspectionMultiTextBox> multiTextBoxes = new ArrayList<>();
    public List<TableViewColoumns> tableViewColumns;
    public List<TableViewRows> tableViewRows;
    public int textValidationId;
    public int paragraphTextValidationId;
    public int dataValidationId;
    public int numberValidationId;
    public int validationNumber;
    public int paragraphValidationNumber;
    public String validationPattern;
    public String validationText;
    public String customErrorText;
    public boolean isDataValidationRequired;
    public int validationNumberTo;
    public int regularExpressionValidationId;
    public int displayOrder;
    public boolean isFailedQuestion;
    public boolean isSignatureNameRequired;
    public Attachments attachments;
    /**
     * Together these defaults mark a new question as valid and unanswered, with an editable
     * location, and with neither a time part nor a year part.
     */
    public boolean isAnswerValid = true;
    public boolean isIncludeTime = false;
    public boolean isIncludeYear = false;
    public int selectedAnswerPositon;
    public boolean isAnswered = false;
    public boolean isLocationEditable = true;
    public QuestionPermissions questionPermissions;


    public Question() {

        this.answer = "";
        this.notes = "";
        this.attachments = new Attachments();
        this.questionPermissions = new QuestionPermissions();
    }

    /**
     * Returns the list object held in the field itself, so any change a caller makes to it also
     * changes this question. Example: with the field null, the first call builds and stores a list
     * of 22 codes. A second call finds size 22 and returns that same list without rebuilding it.
     */
    public List<InspectionCodes> getSampleCodes() {
        // The null test runs first, so size() is never called on a null list.
        if (accountQuestionCodeReviews == null || accountQuestionCodeReviews.size() == 0) {
            // A fresh list is created even when the field already held an empty list, replacing
            // that list instead of filling it.
            accountQuestionCodeReviews = new ArrayList<>();
            accountQuestionCodeReviews.addAll(getdummyCodes());
        }
        return accountQuestionCodeReviews;
    }


    //Dummy codes
    private List<InspectionCodes> getdummyCodes() {

        // Each call builds new InspectionCodes objects, so two questions that both fall back never
        // share entries.
        List<InspectionCodes> dummycodes = new ArrayList<>();

        // Each entry passes three strings to the InspectionCodes constructor: an id from "1" to
        // "22", a code reference and a description. Some references keep trailing spaces as
        // written.
        dummycodes.add(new InspectionCodes("1", "410, 201", "Not enough heat. (See page 8)"));
        dummycodes.add(new InspectionCodes("2", "410.200B, 202", "Improper venting or use of space heater or water heater."));
        dummycodes.add(new InspectionCodes("3", "410.354 ", "No electricity or gas."));
        dummycodes.add(new InspectionCodes("4", "410.250(B), 251(A), 253, 254 ", "No or inadequate electrical outlets or lighting in common areas."));
        dummycodes.add(new InspectionCodes("5", "410.750(C), 410.180 ", "Shut-off and/or failure to restore electricity, gas, or water."));
        dummycodes.add(new InspectionCodes("6", "410.180 ", "No safe water supply."));
        dummycodes.add(new InspectionCodes("7", "410.150(A)(1), 300  ", "No working toilet or sewage disposal system."));
        dummycodes.add(new InspectionCodes("8", "410.450-452  ", "Inadequate exits, including the obstruction of any exit, passageway, or common area through which you exit in an emergency."));
        dummycodes.add(new InspectionCodes("9", "410.480(D)", "No or inadequate locks for entry doors for either the apartment or building."));
        dummycodes.add(new InspectionCodes("10", "410.600, 601, 602  ", "Accumulation of garbage or filth that may provide food or shelter for rodents, insects, or other pests; or that may contribute to accidents or disease."));
        dummycodes.add(new InspectionCodes("11", "410.500", "Roof, foundation, or other structural defects that may expose you to fire, burns, shock, accident, or other danger."));
        dummycodes.add(new InspectionCodes("12", "410.351  ", "Improperly installed or maintained electrical, plumbing, or heating appliances or equipment that expose the occupant to fire, burns, shock, accident, or other dangers."));
        dummycodes.add(new InspectionCodes("13", "410.180, 190  ", "No or not enough hot or cold water (including amount, pressure, and temperature) for 24 hours or longer."));
        dummycodes.add(new InspectionCodes("14", "410.482", "No smoke detector or carbon monoxide alarm in good working order."));
        dummycodes.add(new InspectionCodes("15", "410.353", "Any defect in building materials that may lead to release of asbestos dust."));
        dummycodes.add(new InspectionCodes("16", "410.750(P)", "Any other violation of the Sanitary Code the inspector finds dangerous to health and safety."));
        dummycodes.add(new InspectionCodes("17", "410.100", "Kitchen sink is too small, or sink, stove, or oven is not in good working condition."));
        dummycodes.add(new InspectionCodes("18", "410.150(A)(2) and (3)", "Sink, tub, or shower in the bathroom not in good working condition."));
        dummycodes.add(new InspectionCodes("19", "410.503(A) and (B)", "No or unsafe handrails or protective railings on porches, roofs, stairways, or other similar places."));
        dummycodes.add(new InspectionCodes("20", "410.750(O)(3)", "Any defect in electrical, plumbing, or heating system that violates \u201cgenerally accepted standards\u201d but does not create an immediate hazard."));
        dummycodes.add(new InspectionCodes("21", "410.550", "Cockroach, insect, or rodent infestation in buildings with two or more units."));
        dummycodes.add(new InspectionCodes("22", "410.202", "Improper venting of space or water heater."));

        return dummycodes;
    }


}
