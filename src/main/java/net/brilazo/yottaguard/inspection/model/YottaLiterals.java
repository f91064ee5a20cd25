/*
 * Fixed English UI texts for the inspection screens, held as final String fields. They are
 * instance fields rather than static ones, so code reads them through a YottaLiterals object. Each
 * value is set here and cannot change. Several texts repeat under different names, so editing one
 * field leaves its twin unchanged.
 */
package net.brilazo.yottaguard.inspection.model;

public class YottaLiterals {
    public final String lbl_yotta_inspection = "Inspections";
    /**
     * The text ends with a trailing space, and that space stays in any string built from it.
     */
    public final String lbl_yotta_inspection_setup = "Installing Inspection Models ";
    public final String lbl_new_inspection = "New Inspection";
    public final String lbl_hint_inspection_name = "Inspection Name";
    public final String lbl_hint_inspection_type = "Inspection Type";
    public final String lbl_hint_inspection_site = "Inspection Site";
    public final String lbl_info_inspectied_in_current_qurter = "Inspected in current quarter";
    public final String lbl_submit_inspection = "Submit Inspection";
    public final String lbl_update_inspection = "Save/Update Inspection";
    public final String lbl_delete_inspection = "Delete Inspection";
    public final String lbl_reload_inspection = "Reload Inspection";
    public final String lbl_approve_inspection = "Approve Inspection";
    public final String lbl_re_inspection = "Re-Inspect";
    /**
     * Upper-case form of the re-inspection wording, kept separate from the mixed-case
     * lbl_re_inspection.
     */
    public final String lbl_re_inspection_title = "RE-INSPECTION";
    public final String lbl_return_inspection = "Return Inspection";
    public final String lbl_inspection_details = "Inspection details";
    public final String lbl_submit_inspection_inprogress = "Inspection submission In-progress";
    public final String lbl_submit_inspection_completed = "Inspection successfully submitted";
    public final String lbl_update_inspection_inporogress = "Save/Update submission In-progress";
    public final String lbl_update_inspection_completed = "Inspection successfully saved/updated";
    public final String lbl_submit_inspection_failed = "Inspection submission failed.";
    /**
     * Same text as lbl_submit_inspection, held in its own field.
     */
    public final String lbl_message_submit_inspection = "Submit Inspection";
    public final String lbl_message_change_inspection_modle = "Data will be lost on changing inspection model";
    /**
     * Same text as lbl_new_inspection; changing one of the two does not change the other.
     */
    public final String lbl_newInspections = "New Inspection";
    public final String lbl_error_multiple_inspection_submit = "Submission of other Inspection is in-progress.";
    public final String lbl_inspection_submit_text = "Do you want to submit the current Inspection?";
    public final String lbl_action_filter_inspection = "Filter Inspections";
    public final String lbl_send_inspection_email = "Inspection as Email";
    public final String lbl_send_inspection = "Send Inspection";
    public final String lbl_yotta_project_inspection = "Project Inspections";
    public final String lbl_reinspection_keep_answers = "Do you wish to start the re-inspection with the existing data?";
    public final String lbl_reinspection_model_missing = "Inspection Model of existing inspection is un-published. Please contact the administrator.";
    public final String lbl_insp_submission = "Selected Inspection is in submission process.";
    public final String lbl_no_failed_questions = "No Failed questions for this inspection.";
    /**
     * Same text as lbl_re_inspection, held separately.
     */
    public final String lbl_re_inspect = "Re-Inspect";
    public final String lbl_error_no_inspection_name = "Please enter valid inspection name";
    /**
     * The limit of 1000 is written only into this message text, so any change to the limit must
     * also be made here.
     */
    public final String lbl_error_inspection_name_length = "Inspection name should be less than 1000 characters";
    public final String lbl_error_no_inspection_type = "Please enter valid inspection type";
    public final String lbl_error_no_inspection_model = "Please select a valid inspection model";
    public final String lbl_error_no_inspection_site_address = "Please enter valid Inspection Address";
    public final String lbl_error_no_inspection_model_attached = "No Inspection Models are assigned to your credentials. Please contact Administrator";
    public final String lbl_inspection_name = "Inspection name";
    public final String lbl_start_reinspection = "Start Re-Inspection";
    public final String lbl_reinspection_started = "Re-inspection for this inspection is already started and in process.";
    /**
     * In Java source the doubled backslash leaves a single backslash before the apostrophe in the
     * actual string.
     */
    public final String lbl_edit_metadata_restricted = "Inspection\\'s Meta Data Cannot be edited as this is Re-Inspection";
    public final String lbl_notes_invalid = "Please provide valid notes to update the inspection state.";
    /**
     * The value is the single capitalised word REJECTED, unlike the sentence-style labels around
     * it.
     */
    public final String lbl_reinspections ="REJECTED";
    public final String lbl_delete_inprogress_data = "Do you wish to delete updated inspection?";
    public final String lbl_reload_data = "Local changes will be deleted and current inspection will be reloaded. Do you wish to continue?";
    public final String lbl_inspection_already_signed = "Incharge has signed the inspection.";
    public final String lbl_inspection_loading = "Loading Inspection. Please wait";
    public final String lbl_action_updateModels = "Update Models";
    public final String lbl_return_inspection_success = "Inspection successfully returned";
    /**
     * Placeholder text that lists the parts a name may hold, separated by slashes.
     */
    public final String lbl_InspectionName_PlaceHolder = "Name/Date/Property";
}
