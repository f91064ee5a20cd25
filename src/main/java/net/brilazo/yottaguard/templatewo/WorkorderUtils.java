/*
 * Linear searches over table-view lists, each returning the first element whose id field equals
 * the given value, or null when nothing matches.
 */
package net.brilazo.yottaguard.templatewo;

import java.util.List;

import net.brilazo.yottaguard.templatewo.model.TableViewAnswers;
import net.brilazo.yottaguard.templatewo.model.TableViewColoumns;

public class WorkorderUtils {
    public TableViewColoumns getColumnForQuestiontype(List<TableViewColoumns> columns, int questionType){
        // List order decides among duplicates, and an empty list gives null; a null list throws
        // instead.
        for (TableViewColoumns coloumn:columns){
            if (coloumn.questionTypeId==questionType){
                return coloumn;
            }
        }
        return null;
    }
    public TableViewAnswers getAnswerForColumnInRow(List<TableViewAnswers> answers, int columnId){
        for (TableViewAnswers answer:answers){
            if (answer.accountTemplateTableViewColumnId==columnId){
                return answer;
            }
        }
        return null;
    }
}
