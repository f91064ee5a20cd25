/*
 * Holds one inspection's metadata and its question categories, and keeps their answer state.
 * setInspectionModel fills timestamps and defaults from an InspectionModel, copies each category
 * through Utils.deepCopy, and then seeds rows for static-table questions from their label columns.
 * Weightage totals are summed per category, with rules that depend on the question type. Follow-up
 * handling shows or hides the questions named by a PossibleAnswer. Hiding also resets their
 * answers, codes and attachments, deletes their local media files, and works through chained
 * multiple-choice follow-ups recursively. deleteFilesForInspections removes the local media,
 * signature and table-row files the inspection references.
 */
package net.brilazo.yottaguard.inspection.model;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.brilazo.yottaguard.db.DbEntity;
import net.brilazo.yottaguard.enums.InspectionState;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.model.Attachments;
import net.brilazo.yottaguard.model.Audio;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.QuestionCategory;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.Video;
import net.brilazo.yottaguard.projectInspections.model.ProjectModel;
import net.brilazo.yottaguard.utils.Utils;
import net.brilazo.yottaguard.utils.YLog;

public class Inspection implements DbEntity<Object> {
    public int inspectionId, parentInspectionId;
    public String accountInspectionModelId, description, accountInspectionModel, notes, siteInchargeLocalUrl, projectInspectionId, projectTitle;
    private String inspectionTypeId;
    public boolean isSignatureRequired, isLocal, keepSignAfterModification, isSubmissionInProcess, isHavingFailedQuestions;
    public InspectionState inspectionState = InspectionState.NEW;
    public String siteInchargeName, siteInchargeSignature;
    public String site, siteId, zoneId, zone, createdByName, inspectionName, timeOut;
    private String createdDate, timeIn, dateOfInspection, lastSubmittedDate;
    public int createdBy, lastSubmittedBy, flag = 0, modelWorkFlowStepId, weightageTypeId = 0;
    private int inspectionStateType;
    public List<ProjectModel> projectModels;
    public ArrayList<QuestionCategory> accountQuestionCategories;
    public float inspectionScore;
    public String fromDevice = "ANDROID";

    /**
     * Shallow copy through Object.clone, so lists such as accountQuestionCategories are shared
     * with the original. If CloneNotSupportedException is thrown, the error is logged and null is
     * returned.
     */
    @Override
    protected Inspection clone() {
        Inspection inspection = null;
        try {
            inspection = (Inspection) super.clone();
        } catch (CloneNotSupportedException e) {
            YLog.e(Inspection.class.getSimpleName(), e.getLocalizedMessage());
        }
        return inspection;
    }

    /**
     * Initialises the inspection from a template. dateOfInspection, createdDate and
     * lastSubmittedDate all take the same current time. Any categories held before are replaced by
     * fresh copies of the model's categories. Precondition:
     * inspectionModel.accountQuestionCategories is non-null.
     */
    public void setInspectionModel(InspectionModel inspectionModel) {
        this.accountInspectionModelId = inspectionModel.accountInspectionModelId;
        this.accountInspectionModel = inspectionModel.description;
        inspectionStateType = 1;
        // Only set when empty, so a timeIn assigned earlier survives re-initialisation.
        if (TextUtils.isEmpty(timeIn))
            timeIn = Utils.getCurrentTime();
        dateOfInspection = Utils.getCurrentTime();
        createdDate = dateOfInspection;
        lastSubmittedDate = createdDate;
        inspectionTypeId = "1";
        notes = "";
        // Placeholder description: the current epoch milliseconds rendered as digits.
        description = System.currentTimeMillis() + "";
        accountQuestionCategories = new ArrayList<>();
        weightageTypeId = inspectionModel.weightageTypeId;
        isSignatureRequired = inspectionModel.isSignatureRequired;
        keepSignAfterModification = inspectionModel.keepSignAfterModification;
        for (QuestionCategory questionCategory : inspectionModel.accountQuestionCategories) {
            QuestionCategory category = (QuestionCategory) Utils.deepCopy(questionCategory, QuestionCategory.class);
            accountQuestionCategories.add(category);
        }
        // Second pass runs only after every category is copied, so rows are added to this
        // inspection's copies rather than to the model's objects.
        for (QuestionCategory category : accountQuestionCategories) {
            createRowsForStaticTable(category);
        }
    }

    /**
     * Only STATIC questions whose tableViewRows is still null get rows, so calling this again on
     * the same categories adds no duplicate rows.
     */
    private void createRowsForStaticTable(QuestionCategory category) {
        for (Question question : category.accountQuestions) {
            if (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                YLog.d("Inspection meta data", "Static Table");
                if (question.tableViewRows == null) {
                    createRows(question);
                }
            }
        }
    }

    /**
     * Builds one row per possible answer of each LABEL column. Example: one LABEL column with
     * answers A and B, plus two input columns, yields two rows of three cells each, labelled A and
     * B. Rows from several LABEL columns go into the same list. tableViewRows stays null if no
     * LABEL column has any answers, because the list is created on the first row.
     */
    private void createRows(Question question) {
        List<TableViewColoumns> tableViewColumns = question.tableViewColumns;
        for (TableViewColoumns tableViewColoumns : tableViewColumns) {
            if (tableViewColoumns.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
                for (TableViewPossibleAnswers tableViewPossibleAnswers : tableViewColoumns.tableViewPossibleAnswers) {
                    if (question.tableViewRows == null) {
                        question.tableViewRows = new ArrayList<>();
                    }
                    TableViewRows rows = addRowToTable(tableViewPossibleAnswers, tableViewColumns);
                    question.tableViewRows.add(rows);
                    YLog.d("Inspection meta data", "Added Table Row");
                }
            }
        }
    }

    /**
     * Creates one cell per column, in column order. Every LABEL cell gets this answer's
     * description; the other cells carry only their column id.
     */
    private TableViewRows addRowToTable(TableViewPossibleAnswers tableViewPossibleAnswers,
                                        List<TableViewColoumns> columns) {
        TableViewRows rows = new TableViewRows();
        for (TableViewColoumns coloumn : columns) {
            TableViewAnswers answer = new TableViewAnswers(coloumn);
            if (coloumn.questionTypeId == QuestionTypes.LABEL.getQuestionTypeId()) {
                answer.answer = tableViewPossibleAnswers.description;
            }
            rows.tableViewAnswers.add(answer);
        }
        return rows;
    }

    /**
     * Ignores inspectionModel and only records the user's id as creator and last submitter; the
     * template itself is applied by the one-argument overload.
     */
    public void setInspectionModel(InspectionModel inspectionModel, UserProfile user) {
        this.createdBy = user.userId;
        this.lastSubmittedBy = user.userId;
    }

    /**
     * Maximum achievable weightage: the sum of the category totals. Precondition:
     * accountQuestionCategories is non-null.
     */
    public int getTotalWeightage() {
        int totalWeightage = 0;
        for (QuestionCategory category : accountQuestionCategories) {
            totalWeightage += getTotalForCategory(category);
        }
        return totalWeightage;
    }

    /**
     * Checkbox questions add all their positive weightages, while multiple-choice and spinner
     * questions add only their largest positive weightage; other question types add nothing.
     * Example: answers weighted 5, 3 and -2 contribute 8 as checkboxes and 5 as multiple choice.
     */
    public int getTotalForCategory(QuestionCategory category) {
        int weightage = 0;
        for (Question question : category.accountQuestions) {
            if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId())
                weightage += getWeightageForCheckBoxes(question);
            else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId() ||
                    question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId())
                weightage += getWeightageForMultiChoice(question);
        }
        return weightage;
    }

    private int getWeightageForCheckBoxes(Question question) {
        int weightage = 0;
        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            // Zero and negative weightages are skipped, so they never lower the total.
            if (possibleAnswer.weightage > 0)
                weightage += possibleAnswer.weightage;
        }
        return weightage;
    }

    private int getWeightageForMultiChoice(Question question) {
        int weightage = 0;
        for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
            // Starts at 0, so a question with no positive weightage contributes 0.
            if (possibleAnswer.weightage > 0 && weightage < possibleAnswer.weightage)
                weightage = possibleAnswer.weightage;
        }
        return weightage;
    }

    /**
     * Builds a detached inspection with fixed ids, flag 4 and no categories. description is
     * assigned twice, and the second value is the one kept.
     */
    public static Inspection getSampleInspection() {
        Inspection inspection = new Inspection();
        inspection.accountInspectionModelId = "1";
        inspection.accountInspectionModel = "Test Description";
        inspection.inspectionStateType = 1;
        inspection.createdBy = 8;
        inspection.flag = 4;
        inspection.dateOfInspection = Utils.getCurrentTime();
        inspection.createdDate = inspection.dateOfInspection;
        inspection.lastSubmittedDate = inspection.createdDate;
        inspection.inspectionTypeId = "1";
        inspection.lastSubmittedBy = 8;
        inspection.notes = "";
        inspection.description = System.currentTimeMillis() + "";
        inspection.accountQuestionCategories = new ArrayList<>();
        inspection.description = "Test Inspection for check";
        inspection.inspectionName = "Test Insp" + inspection.dateOfInspection;
        return inspection;
    }

    /**
     * Makes each listed follow-up question visible, finding it by accountQuestionId across all
     * categories. Ids that are not found, or that match a question not flagged isFollowUpQuestion,
     * are skipped. Returns true whenever the answer has at least one follow-up entry, even if none
     * matched, and false for a null or empty list.
     */
    public boolean checkAndUpdateFollowups(PossibleAnswer possibleAnswer) {
        if (possibleAnswer.followUpQuestions != null && possibleAnswer.followUpQuestions.size() > 0) {
            for (FollowUpQuestionDetails followUpQuestionDetails : possibleAnswer.followUpQuestions) {
                Question question = getQuestionInInspection(followUpQuestionDetails.accountQuestionId);
                if (question != null && question.isFollowUpQuestion) {
                    question.isQuestionVisible = true;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Linear search returning the first question with the id, or null; categories whose question
     * list is null are skipped.
     */
    private Question getQuestionInInspection(int accountQuestionId) {
        if (accountQuestionCategories != null) {
            for (QuestionCategory category : accountQuestionCategories) {
                if (category.accountQuestions != null)
                    for (Question question : category.accountQuestions) {
                        if (accountQuestionId == question.accountQuestionId)
                            return question;
                    }
            }
        }
        return null;
    }

    /**
     * Hides each follow-up question of the answer and resets it to unanswered. For a
     * multiple-choice follow-up, each selected answer is deselected and its own follow-ups are
     * cleared recursively, so a chain A to B to C is cleared in one call. Other types are reset by
     * clearAnswersForOthers. Returns true for any non-null list, including an empty one, whereas
     * checkAndUpdateFollowups needs a non-empty list.
     */
    public boolean checkAndClearFollowups(PossibleAnswer possibleAnswer) {
        if (possibleAnswer.followUpQuestions != null) {
            for (FollowUpQuestionDetails followUpQuestionDetails : possibleAnswer.followUpQuestions) {
                Question question = getQuestionInInspection(followUpQuestionDetails.accountQuestionId);
                if (question != null && question.isFollowUpQuestion) {
                    question.isQuestionVisible = false;
                    if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId()) {
                        if (question.accountPossibleAnswers != null) {
                            for (PossibleAnswer answer : question.accountPossibleAnswers) {
                                if (answer.value) {
                                    answer.value = false;
                                    checkAndClearFollowups(answer);
                                    YLog.d("Inspection", "Clear Questions");
                                }
                            }
                        }
                    } else {
                        clearAnswersForOthers(question);
                    }
                    question.isAnswered = false;
                    question.selectedAnswerPositon = 0;
                    question.isFailedQuestion = false;
                    question.notes = null;
                    // Codes are unticked in place rather than removed. Media files are deleted
                    // before attachments is replaced, because the new Attachments object no longer
                    // holds their paths.
                    clearQuestionCodes(question.accountQuestionCodeReviews);
                    deleteQuestionMedia(question);
                    question.attachments = new Attachments();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Unticks each code; a null or empty list is left alone.
     */
    private void clearQuestionCodes(List<InspectionCodes> codes) {
        if (codes != null && codes.size() > 0) {
            for (InspectionCodes inspectionCodes : codes) {
                inspectionCodes.value = false;
            }
        }
    }

    /**
     * Resets the answer of a follow-up question that is not multiple choice, by type. Checkbox and
     * spinner choices are unticked but kept. Scale, rating, date, time, temperature-grid and
     * location questions lose every entry of accountPossibleAnswers. Text answers become null, and
     * each multi-text box is blanked. Types not listed here keep their answer.
     */
    private void clearAnswersForOthers(Question question) {
        if (question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
            for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
                possibleAnswer.value = false;
            }
        } else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.RATING.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.MULTI_LOCATION.getQuestionTypeId()) {
            if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0)
                question.accountPossibleAnswers.clear();
        } else if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId() ||
                question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()) {
            question.answer = null;
        } else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
            for (InspectionMultiTextBox textBox : question.multiTextBoxes) {
                textBox.value = null;
                textBox.isAnswered = false;
            }
        } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()) {
            if (question.tableViewRows != null) {
                for (TableViewRows tableViewRows : question.tableViewRows) {
                    deleteTableRowMedia(tableViewRows);
                }
                // Media is deleted before clear(), because afterwards the rows and their file
                // paths are gone.
                question.tableViewRows.clear();
            }
        } else if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
            // Only the signature files are deleted here; signatureLocalUrl and the possible
            // answers stay in place.
            if (question.accountPossibleAnswers != null) {
                for (PossibleAnswer possibleAnswer : question.accountPossibleAnswers) {
                    Utils.deleteFile(possibleAnswer.signatureLocalUrl);
                }
            }
        } else if (question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
            // Static-table rows are kept, since createRows built them from label columns; only
            // their entered cells are reset.
            clearDataInStaticRow(question);
        }
        YLog.d("Inspection", "Clear Questions others");
    }

    /**
     * Deletes each image's local file. Entries with a null or empty localPath are skipped, and the
     * list itself is not changed.
     */
    private void deleteImages(List<Image> images) {
        if (images != null) {
            for (Image image : images) {
                if (!TextUtils.isEmpty(image.localPath))
                    Utils.deleteFile(image.localPath);
            }
        }
    }

    private void deleteVideos(List<Video> videos) {
        if (videos != null) {
            for (Video video : videos) {
                if (!TextUtils.isEmpty(video.localPath))
                    Utils.deleteFile(video.localPath);
            }
        }
    }

    private void deleteAudios(List<Audio> audios) {
        if (audios != null) {
            for (Audio audio : audios) {
                if (!TextUtils.isEmpty(audio.localPath))
                    Utils.deleteFile(audio.localPath);
            }
        }
    }

    /**
     * Deletes the local files for every question's attachments, the signature file of the first
     * answer of each signature question, the media of table-view and static rows, and the file at
     * siteInchargeLocalUrl. Fields keep the deleted paths, except siteInchargeLocalUrl.
     * Precondition: accountQuestionCategories, each accountQuestions and each signature question's
     * accountPossibleAnswers are non-null.
     */
    public void deleteFilesForInspections() {
        for (QuestionCategory category : accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                deleteQuestionMedia(question);
                if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                    if (question.accountPossibleAnswers.size() > 0) {
                        PossibleAnswer answer = question.accountPossibleAnswers.get(0);
                        if (answer != null && answer.signatureLocalUrl != null) {
                            Utils.deleteFile(answer.signatureLocalUrl);
                        }
                    }
                } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                    if (question.tableViewRows != null) {
                        for (TableViewRows tableViewRows : question.tableViewRows) {
                            deleteTableRowMedia(tableViewRows);
                        }
                    }
                }
            }
        }
        // siteInchargeLocalUrl is cleared only if the file existed when checked; a missing file
        // leaves the path set.
        if (siteInchargeLocalUrl != null) {
            File file = new File(siteInchargeLocalUrl);
            if (file.exists()) {
                file.delete();
                siteInchargeLocalUrl = null;
            }
        }
    }

    /**
     * Resets every non-label cell of each row: answer text, chosen possible-answer id, item fields
     * and signature file. LABEL cells keep their description, so the row labels survive. Cells
     * whose column id matches no column are left as they are. Precondition: tableViewRows is
     * non-null.
     */
    private void clearDataInStaticRow(Question question) {
        for (TableViewRows tableViewRows : question.tableViewRows) {
            for (TableViewAnswers answers : tableViewRows.tableViewAnswers) {
                TableViewColoumns columnForAnswer = getColumnForAnswer(question.tableViewColumns,
                        answers.accountInspectionModelTableViewColumnId);
                if (columnForAnswer != null && columnForAnswer.questionTypeId != QuestionTypes.LABEL.getQuestionTypeId()) {
                    answers.answer = null;
                    answers.accountInspectionModelTableViewPossibleAnswerId = 0;
                    answers.itemId = null;
                    answers.itemName = null;
                    if (answers.signatureLocalUrl != null)
                        Utils.deleteFile(answers.signatureLocalUrl);
                    answers.signatureLocalUrl = null;
                }
            }
            deleteTableRowMedia(tableViewRows);
            tableViewRows.attachments = new Attachments();
        }
    }

    /**
     * Precondition: the row's attachments is non-null; null media lists inside it are skipped by
     * the delete helpers.
     */
    private void deleteTableRowMedia(TableViewRows tableViewRows) {
        deleteImages(tableViewRows.attachments.images);
        deleteAudios(tableViewRows.attachments.audios);
        deleteVideos(tableViewRows.attachments.videos);
    }

    /**
     * Same as deleteTableRowMedia, but for the question's own attachments, which must be non-null.
     */
    private void deleteQuestionMedia(Question question) {
        deleteImages(question.attachments.images);
        deleteVideos(question.attachments.videos);
        deleteAudios(question.attachments.audios);
    }

    /**
     * Linear lookup by column id, returning the first match or null.
     */
    private TableViewColoumns getColumnForAnswer(List<TableViewColoumns> coloumns, int id) {
        for (TableViewColoumns coloumn : coloumns) {
            if (coloumn.accountInspectionModelTableViewColumnId == id)
                return coloumn;
        }
        return null;
    }
}
