/*
 * Kinds of form question, each pairing a numeric id with a display description.
 */
package net.brilazo.yottaguard.enums;

public enum QuestionTypes {

	/**
	 * Ids run from 1 to 21 in declaration order, so each id equals ordinal() plus one; reordering
	 * the constants would break that.
	 */
	TEXT(1, "Text"), MULTI_LINE_TEXT(2, "Paragraph text"), MULTIPLE_CHOICE(3,
			"Multiple choice"), CHECK_BOXES(4,
			"Checkboxes"), SPINNER(5, "Choose from a list"), SCALE(6,
			"Scale"), DATE(7, "Date"), TIME(8,
			"Time"), TEMPERATURE_GRID(9, "Temperature Grid"), MULTI_TEXT(10,
			"Multi TextView"), TABLE_VIEW(11,
			"Table View"), SIGNATURE(12,"Signature"), IMAGE(
			13, "Image"), GEO_LOCATION(14,"Geo Location"), LIST(15,
			"List View"), MULTI_LOCATION(16,
			"Multi Location"), MBOOK(17,
			"MBook"), STATIC(18,
			"Static Table"), LABEL(19,"LABEL"), RATING(20,"RATING"), ATTACHMENTS(21,"ATTACHMENTS");

	private int questionTypeId;
	private String description;

	QuestionTypes(int questionTypeId, String description) {
		setQuestionTypeId(questionTypeId);
		setDescription(description);

	}

	public int getQuestionTypeId() {
		return questionTypeId;
	}

	/**
	 * Enum constants are single shared instances, so this setter changes the id seen everywhere
	 * that constant is used.
	 */
	public void setQuestionTypeId(int questionTypeId) {
		this.questionTypeId = questionTypeId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
