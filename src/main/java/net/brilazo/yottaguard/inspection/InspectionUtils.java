/*
 * Stateless helpers for inspection questions. Two linear lookups return the first table column or
 * row answer whose id matches, or null. Another helper deletes the local files behind a question's
 * image, video and audio attachments, and a last one resets the flag on each inspection code.
 */
package net.brilazo.yottaguard.inspection;

import android.text.TextUtils;

import java.util.List;

import net.brilazo.yottaguard.inspection.model.InspectionCodes;
import net.brilazo.yottaguard.inspection.model.TableViewAnswers;
import net.brilazo.yottaguard.inspection.model.TableViewColoumns;
import net.brilazo.yottaguard.model.Audio;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.Video;
import net.brilazo.yottaguard.utils.Utils;

public class InspectionUtils {

    /**
     * Returns the first column whose questionTypeId equals the argument. It returns null when
     * nothing matches or the list is empty, and the list itself must not be null.
     */
    public TableViewColoumns getColumnForQuestiontype(List<TableViewColoumns> list, int questionTypeId) {

        for (TableViewColoumns coloumns : list) {
            if (coloumns.questionTypeId == questionTypeId) {
                return coloumns;
            }
        }
        return null;
    }

    /**
     * Matches rows on accountInspectionModelTableViewColumnId and returns the first hit or null.
     * As with the column lookup, a null list is not accepted.
     */
    public TableViewAnswers getAnswerForColumnInRow(List<TableViewAnswers> list, int colId) {
        for (TableViewAnswers answers : list) {
            if (answers.accountInspectionModelTableViewColumnId == colId) {
                return answers;
            }
        }
        return null;
    }

    /**
     * question and its attachments object must not be null. Each media list may be null, and a
     * null list is skipped.
     */
    public void deleteQuestionMedia(Question question) {
        deleteImages(question.attachments.images);
        deleteVideos(question.attachments.videos);
        deleteAudios(question.attachments.audios);
    }

    private void deleteImages(List<Image> list) {
        if (list != null) {
            for (Image image : list) {
                // Entries whose localPath is null or empty are skipped, so only media with a path
                // on the device are handed to Utils.deleteFile.
                if (!TextUtils.isEmpty(image.localPath)) {
                    Utils.deleteFile(image.localPath);
                }
            }
        }
    }

    private void deleteVideos(List<Video> list) {
        if (list != null) {
            for (Video video : list) {
                if (!TextUtils.isEmpty(video.localPath)) {
                    Utils.deleteFile(video.localPath);
                }
            }
        }
    }

    private void deleteAudios(List<Audio> list) {
        if (list != null) {
            for (Audio audio : list) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    Utils.deleteFile(audio.localPath);
                }
            }
        }
    }

    /**
     * Sets value to false on every code. A null or empty list leaves nothing to reset.
     */
    public void clearQuestionCodes(List<InspectionCodes> list) {
        if (list != null && list.size() > 0) {
            for (InspectionCodes codes : list) {
                codes.value = false;
            }
        }
    }
}
