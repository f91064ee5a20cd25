/*
 * One selectable answer of a question, with its weight, order, chosen state and any answer text,
 * notes, signature path or temperature entered.
 */
package net.brilazo.yottaguard.templatewo.model;

public class PossibleAnswer {

    public int accountTemplatePossibleAnswerId;

    public int accountTemplateQuestionId;

    public int templateWorkOrderAnswerId;

    public String description;

    public int displayOrder;

    public int weightage;

    public boolean value;

    public int templateWorkOrderQuestionId;

    public String answer;

    public String notes;

    public String signatureLocalUrl;

    public String temperatureAnswer;

    /**
     * Returns the description, so anything that renders this through toString shows it; an unset
     * description gives null.
     */
    @Override
    public String toString() {
        return this.description;
    }
}
