/*
 * Holds process-wide static references that let one screen hand the question view or table row it
 * is working on to the screen it opens, which reads them back through the getters. Nothing here
 * clears them, so a getter returns whatever was set last, or null if nothing was ever set.
 */
package net.brilazo.yottaguard;

import net.brilazo.yottaguard.inspection.model.TableViewRows;
import net.brilazo.yottaguard.inspection.views.BaseQuestionView;
import net.brilazo.yottaguard.templatewo.views.WoBaseQuestionView;

/**
 * Hands the question view (and table row) in use over to the screens it opens: maps, signature,
 * media, table rows and item picking read it back from here.
 */
public class Session {

    private static BaseQuestionView currentQuestion;
    private static WoBaseQuestionView currentWoQuestion;
    private static TableViewRows inspectionTableRow;
    /**
     * Written fully qualified because the imported name TableViewRows already refers to the
     * inspection package's type.
     */
    private static net.brilazo.yottaguard.templatewo.model.TableViewRows woTableRow;

    public static BaseQuestionView getCurrentQuestion() {
        return currentQuestion;
    }

    public static void setCurrentQuestion(BaseQuestionView question) {
        currentQuestion = question;
    }

    public static WoBaseQuestionView getCurrentWoQuestion() {
        return currentWoQuestion;
    }

    /**
     * Despite its name, this sets the same field that getCurrentWoQuestion returns.
     */
    public static void setCurrentTemplateQuestion(WoBaseQuestionView question) {
        currentWoQuestion = question;
    }

    public static TableViewRows getInspectionTableRow() {
        return inspectionTableRow;
    }

    public static void setInspectionTableRow(TableViewRows row) {
        inspectionTableRow = row;
    }

    public static net.brilazo.yottaguard.templatewo.model.TableViewRows getWoTableRow() {
        return woTableRow;
    }

    public static void setWoTableRow(net.brilazo.yottaguard.templatewo.model.TableViewRows row) {
        woTableRow = row;
    }
}
