/*
 * Callbacks for updating or clearing the follow-up questions tied to a possible answer, refreshing
 * the UI, saving the inspection and clearing the signature.
 */
package net.brilazo.yottaguard.inspection.listeners;

import net.brilazo.yottaguard.inspection.model.PossibleAnswer;

public interface InspectionUpdateListener
{
  boolean updateFollowupQuestions(PossibleAnswer possibleAnswer);

  void refreshInspectionUI();

  boolean clearFollowupQuestions(PossibleAnswer possibleAnswer);

  void saveInspection();

  void clearSignature();
}
