/*
 * Drives the inspection screens end to end under Robolectric against the test server that TestApp
 * starts, then reads back what the server store and the local InspectionController hold. Each test
 * logs in through Inspector, moves a new draft or a listed inspection through toolbar menus and
 * dialogs, and runs SubmitInspectionService itself with runSubmission wherever the app hands work
 * to that service. The private helpers rely on one order of steps. menu rebuilds and settles the
 * toolbar before tapping, and answer presses a button of the latest dialog. refreshed waits for
 * the home list's progress view to hide before a list is read.
 */
package net.brilazo.yottaguard.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.activities.LoginActivity;
import net.brilazo.yottaguard.activities.SendEmailActivity;
import net.brilazo.yottaguard.activities.SignatureActivity;
import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.activities.InspectionDetailsActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaguard.inspection.activities.InspectionMetaDataActivity;
import net.brilazo.yottaguard.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaguard.inspection.fragments.SendInspectionFragment;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.views.BaseQuestionView;
import net.brilazo.yottaguard.inspection.views.InspectionView;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.services.SubmitInspectionService;
import net.brilazo.yottaguard.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The inspection workflow after the answers are in, from the launcher against the API server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionWorkflowTest {

    /**
     * Starts the test server before each test; the tests then look up records already in its
     * store, such as inspections 502, 503, 504 and 506 and the supervisor account.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    /**
     * Saving a new draft must ask for confirmation and hand the upload to the submission service;
     * the stored record must then carry flag 5 and show in the in-progress list.
     */
    @Test
    public void aDraftSavedToTheServerIsListedInProgress() {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity draft = Inspector.newDraft(home, "Boiler check");

        // menu rebuilds the toolbar first, so the save action is checked as visible before it is
        // tapped.
        menu(draft, R.id.action_update_inspection);
        assertEquals("Save this inspection and its media to the server?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The app only starts SubmitInspectionService; runSubmission creates it and runs it until
        // it stops itself, so the store is read after the upload has finished.
        runSubmission();

        JsonObject saved = TestApp.server.store().find("inspections", "inspectionName", "Boiler check");
        assertEquals(5, saved.get("flag").getAsInt());
        // Waits for the home list to finish reloading after the submission before the drawer list
        // is read.
        refreshed(home);
        assertTrue(Inspector.names(Inspector.showList(home, R.id.nav_insp_inprogress)).contains("Boiler check"));
    }

    /**
     * The first submit leaves question 103 open and must toast the mandatory message and scroll to
     * it; the second submit, after the media and signature are attached, must upload every file
     * and send the inspection.
     */
    @Test
    public void submittingPointsAtAMissingAnswerThenUploadsTheMediaAndSendsTheInspection() throws IOException {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity draft = Inspector.newDraft(home, "Riverside April check");
        type(Inspector.question(draft, 101), "Mr Jones");

        menu(draft, R.id.action_submit_inspection);
        assertEquals(draft.getString(R.string.mandatory_string), ShadowToast.getTextOfLatestToast());
        BaseQuestionView missing = Inspector.question(draft, 103);
        InspectionView form = draft.findViewById(R.id.inspection);
        // The furthest the form can scroll is its content height minus its own height; for
        // example, content 3000 and a form of 800 give 2200, so a question at y 2500 is scrolled
        // to 2200 and one at y 900 to 900.
        int bottom = form.getChildAt(0).getHeight() - form.getHeight();
        // Both values must be positive; otherwise the check below could pass at a scroll of zero
        // without proving any scrolling.
        assertTrue(missing.getY() > 0 && bottom > 0);
        assertEquals(Math.min((int) missing.getY(), bottom), form.getScrollY());

        choose(missing, "Yes");
        type(Inspector.question(draft, 112), "1234");
        // the question's media screen hands the files it took back to the question
        BaseQuestionView entrance = Inspector.question(draft, 102);
        entrance.findViewById(R.id.inspection_picture_action).performClick();
        // Tapping the picture action must start InspectionMediaActivity; the test does not run
        // that screen but calls the question's attach callbacks with files it wrote itself.
        assertEquals(InspectionMediaActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        entrance.onPictureAttached(picture("front.jpg").getPath(), null, "front", false);
        entrance.onVoiceAttached(file("note.m4a", "voice").getPath(), "note");
        entrance.onVideoAttached(file("walk.mp4", "video").getPath(), "walk");
        // The signature question opens SignatureActivity, and sign draws a stroke there and saves
        // it.
        Inspector.question(draft, 115).findViewById(R.id.question_signature).performClick();
        sign(TestApp.next(SignatureActivity.class));

        menu(draft, R.id.action_submit_inspection);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A confirmed submit closes the draft screen at once and leaves the upload to the service
        // that runs next.
        assertTrue(draft.isFinishing());
        runSubmission();

        JsonObject sent = TestApp.server.store().find("inspections", "inspectionName", "Riverside April check");
        // After a submit the record carries flag 2, whereas a plain save in the first test leaves
        // 5.
        assertEquals(2, sent.get("flag").getAsInt());
        JsonObject media = question(sent, 102).getAsJsonObject("attachments");
        // Each of the three media kinds must have an awsPath on its first entry that names a
        // stored object.
        for (String kind : new String[]{"images", "audios", "videos"}) {
            assertStored(media.getAsJsonArray(kind).get(0).getAsJsonObject().get("awsPath").getAsString());
            // the device's copy is gone after the upload: the server keeps no path to it
            assertFalse(media.getAsJsonArray(kind).get(0).getAsJsonObject().has("localPath"));
        }
        // The signature answer of question 115 must also be the URL of an uploaded file.
        assertStored(question(sent, 115).getAsJsonArray("accountPossibleAnswers").get(0).getAsJsonObject().get("answer").getAsString());
        refreshed(home);
        assertTrue(Inspector.names(Inspector.showList(home, R.id.nav_insp_submitted)).contains("Riverside April check"));
    }

    /**
     * Submitting a draft of the "Quick walk-through" model must open SendInspectionFragment, which
     * asks for the site in-charge's name and signature before the inspection is sent.
     */
    @Test
    public void aModelThatNeedsTheSiteSignatureAsksForItBeforeSending() {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity draft = newDraft(home, "Maple Court walk", "Quick walk-through");
        type(Inspector.question(draft, 201), "All clear");

        menu(draft, R.id.action_submit_inspection);
        // This fragment is looked up in the platform fragment manager, not in the support manager
        // that the notes dialogs use.
        SendInspectionFragment send = (SendInspectionFragment) draft.getFragmentManager().findFragmentByTag("NoticeDialogFragment");
        // The message carries the latest toast and the title, so a failure shows what appeared
        // instead of the dialog.
        assertNotNull(ShadowToast.getTextOfLatestToast() + " " + draft.getTitle(), send);
        android.app.AlertDialog dialog = (android.app.AlertDialog) send.getDialog();
        dialog.findViewById(R.id.inspection_signature).performClick();
        // While the in-charge name is still empty, the signature pad is refused with the
        // incharge_empty toast.
        assertEquals(draft.getString(R.string.incharge_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.inspection_notes)).setText("Checked with the caretaker");
        ((EditText) dialog.findViewById(R.id.inspection_acc)).setText("Ann Keeper");
        dialog.findViewById(R.id.inspection_signature).performClick();
        // The dialog starts the pad for a result; the test builds the pad from that intent and
        // feeds its result back to the draft, as Android would after the pad finishes.
        ShadowActivity.IntentForResult asked = shadowOf(draft).getNextStartedActivityForResult();
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, asked.intent).setup().get();
        sign(pad);
        shadowOf(draft).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the dialog's send action run on the main looper before runSubmission looks
        // for the started service.
        TestApp.settle();
        runSubmission();

        JsonObject sent = TestApp.server.store().find("inspections", "inspectionName", "Maple Court walk");
        // The in-charge name typed in the dialog must reach the record, and the signature must be
        // an uploaded file.
        assertEquals("Ann Keeper", sent.get("siteInchargeName").getAsString());
        assertStored(sent.get("siteInchargeSignature").getAsString());
    }

    /**
     * The supervisor answers the open question of pending inspection 502 and approves it; the
     * store must then hold flag 4, the notes and the new answer.
     */
    @Test
    public void theApproverAnswersWhatIsLeftAndApprovesWithNotes() {
        InspectionHomeActivity home = Inspector.home("supervisor@yottaguard.test", "super123");
        NewInspectionActivity pending = open(home, R.id.nav_insp_pending, "Maple Court walk-through");
        type(Inspector.question(pending, 201), "Doors checked");

        menu(pending, R.id.action_approve_inspection);
        // The approve action's notes dialog is the support fragment tagged ApproveDialogFragment;
        // notes fills it and presses its positive button.
        notes(pending, "ApproveDialogFragment", "Fine work");
        runSubmission();

        JsonObject approved = TestApp.server.store().find("inspections", "inspectionId", "502");
        assertEquals(4, approved.get("flag").getAsInt());
        assertEquals("Fine work", approved.get("notes").getAsString());
        assertEquals("Doors checked", question(approved, 201).get("answer").getAsString());
    }

    /**
     * These two actions are not run through runSubmission; the test waits for the screen to finish
     * before it reads the store.
     */
    @Test
    public void theApproverSendsOneBackForReInspectionAndReturnsAnother() {
        InspectionHomeActivity home = Inspector.home("supervisor@yottaguard.test", "super123");
        NewInspectionActivity pending = open(home, R.id.nav_insp_pending, "Harbour Tower check");
        menu(pending, R.id.action_re_inspection);
        notes(pending, "Re-InspectionDialogFragment", "Photos of the exits are missing");
        TestApp.waitUntil(pending::isFinishing);
        // Inspection 503 must move to flag 3 after the re-inspection request.
        assertEquals(3, TestApp.server.store().find("inspections", "inspectionId", "503").get("flag").getAsInt());

        // The same home screen is reused, so the second inspection is opened from the same pending
        // list.
        pending = open(home, R.id.nav_insp_pending, "Maple Court walk-through");
        menu(pending, R.id.action_return_inspection);
        notes(pending, "ReturnDialogFragment", "Wrong site, please correct");
        TestApp.waitUntil(pending::isFinishing);
        JsonObject returned = TestApp.server.store().find("inspections", "inspectionId", "502");
        assertEquals(5, returned.get("flag").getAsInt());
        assertEquals("Wrong site, please correct", returned.get("notes").getAsString());
    }

    /**
     * Notes made only of spaces must raise lbl_notes_invalid, keep the screen open and leave
     * inspection 503 at flag 2 on the server.
     */
    @Test
    public void blankNotesAreRefused() {
        InspectionHomeActivity home = Inspector.home("supervisor@yottaguard.test", "super123");
        NewInspectionActivity pending = open(home, R.id.nav_insp_pending, "Harbour Tower check");

        menu(pending, R.id.action_return_inspection);
        notes(pending, "ReturnDialogFragment", "   ");

        // The expected text comes from the logged-in profile's literals, not from the string
        // resources.
        assertEquals(new ProfileController(pending).getProfile().literals.lbl_notes_invalid, ShadowToast.getTextOfLatestToast());
        assertFalse(pending.isFinishing());
        assertEquals(2, TestApp.server.store().find("inspections", "inspectionId", "503").get("flag").getAsInt());
    }

    /**
     * Starting a re-inspection of 504 must create a local draft that copies its name, points back
     * to it through parentInspectionId and starts at flag 0.
     */
    @Test
    public void aReInspectionStartsAsADraftOfTheSameInspection() {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity rejected = open(home, R.id.nav_insp_reinspection, "Riverside February check");

        menu(rejected, R.id.action_start_reinspection);
        answer(DialogInterface.BUTTON_POSITIVE);
        NewInspectionActivity draft = Inspector.opened(NewInspectionActivity.class);

        // The copy is read from YottaApplication's current inspection, not from the server.
        Inspection copy = ((YottaApplication) draft.getApplication()).getCurrentInspection();
        assertEquals(504, copy.parentInspectionId);
        assertEquals(0, copy.flag);
        assertEquals("Riverside February check", copy.inspectionName);
        assertTrue(Inspector.names(Inspector.showList(home, R.id.nav_insp_drafts)).contains("Riverside February check"));

        // a second one is refused while the first is kept
        rejected = open(home, R.id.nav_insp_reinspection, "Riverside February check");
        menu(rejected, R.id.action_start_reinspection);
        // The refusal text also comes from the profile literals.
        assertEquals(profile(home).literals.lbl_reinspection_started, ShadowToast.getTextOfLatestToast());
        // The local store must still hold exactly one inspection, the first copy.
        assertEquals(1, new InspectionController(home).getAllInspections().size());
    }

    /**
     * Inspection 506 is edited locally; reload must bring back the server's empty answer, and
     * delete must remove the inspection from both the server store and the local
     * InspectionController.
     */
    @Test
    public void reloadDropsTheLocalChangesAndDeleteRemovesTheInspectionEverywhere() {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity inProgress = open(home, R.id.nav_insp_inprogress, "Riverside boiler room");
        type(Inspector.question(inProgress, 201), "Local only");

        menu(inProgress, R.id.reload_inspection);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The screen finishes after a reload, so opening it again reads the inspection afresh.
        TestApp.waitUntil(inProgress::isFinishing);
        inProgress = open(home, R.id.nav_insp_inprogress, "Riverside boiler room");
        assertEquals("", Inspector.find(Inspector.question(inProgress, 201), EditText.class).getText().toString());

        menu(inProgress, R.id.delete_inspection);
        answer(DialogInterface.BUTTON_POSITIVE);
        TestApp.waitUntil(inProgress::isFinishing);
        assertNull(TestApp.server.store().find("inspections", "inspectionId", "506"));
        assertNull(new InspectionController(home).getInspection(506));
    }

    /**
     * Saves a draft with question 101 marked failed and reopens it from the in-progress list; it
     * then sends one mail about the whole inspection to the chosen groups and one mail about the
     * failed questions only.
     */
    @Test
    public void theInspectionAndItsFailedQuestionsAreMailedToChosenUsersAndGroups() throws Exception {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity draft = Inspector.newDraft(home, "Riverside boiler");
        failQuestion(Inspector.question(draft, 101));
        menu(draft, R.id.action_update_inspection);
        answer(DialogInterface.BUTTON_POSITIVE);
        runSubmission();
        refreshed(home);
        NewInspectionActivity saved = open(home, R.id.nav_insp_inprogress, "Riverside boiler");
        // The id that the saved inspection now has is read from the reopened screen, so it can be
        // compared with the mail record.
        int id = ((YottaApplication) saved.getApplication()).getCurrentInspection().inspectionId;

        menu(saved, R.id.action_inspection_email);
        SendEmailActivity mail = mailScreen();
        ListView groups = mail.findViewById(R.id.email_groups);
        // getView builds row 1 of the group list and clicks it; after this click the stored
        // groupIds are expected to hold the ids 1 and 2.
        groups.getAdapter().getView(1, null, groups).performClick();
        sendMail(mail, "Please check the boiler room");
        menu(saved, R.id.action_inspection_email_failed);
        sendMail(mailScreen(), "Failed items");

        // The test relies on sentEmails keeping the order in which mails were sent: index 0 is the
        // inspection mail and index 1 the failed-questions mail.
        JsonArray sent = TestApp.server.store().list("sentEmails");
        JsonObject inspectionMail = sent.get(0).getAsJsonObject();
        assertEquals("inspection", inspectionMail.get("kind").getAsString());
        assertEquals(id, inspectionMail.get("inspectionId").getAsInt());
        assertEquals("[\"1\",\"2\"]", inspectionMail.get("groupIds").toString());
        assertEquals("failedQuestions", sent.get(1).getAsJsonObject().get("kind").getAsString());
    }

    /**
     * The history of an approved inspection must list one row per recorded step with who recorded
     * it, and the second row must show its notes and recorded date.
     */
    @Test
    public void theHistoryListsEachStepWithWhoRecordedItAndTheNotes() {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity approved = open(home, R.id.nav_insp_all, "Maple Court January check");

        menu(approved, R.id.action_inspection_details);
        InspectionDetailsActivity history = TestApp.next(InspectionDetailsActivity.class);
        RecyclerView steps = history.findViewById(R.id.workorder_activity_list);
        // The test waits for the adapter to appear before it lays out and reads the rows.
        TestApp.waitUntil(() -> steps.getAdapter() != null);

        assertEquals(Arrays.asList("Irene M Inspector", "Sam Supervisor"), texts(steps, R.id.inspection_recorded_by_name));
        // The notes label from the string resources is joined to the notes text by one space.
        assertEquals(history.getString(R.string.notes) + " Well done", texts(steps, R.id.inspection_status_notes).get(1));
        assertEquals("22-Jan-2024", texts(steps, R.id.inspection_status_recorded_date).get(1));
    }

    /**
     * Changing the site reuses the support fragment tagged ApproveDialogFragment; the site spinner
     * is filled later, so the test waits for its adapter.
     */
    @Test
    public void theSiteOfAPendingInspectionIsChanged() {
        InspectionHomeActivity home = Inspector.home("supervisor@yottaguard.test", "super123");
        NewInspectionActivity pending = open(home, R.id.nav_insp_pending, "Maple Court walk-through");

        menu(pending, R.id.action_update_site);
        View dialog = ((DialogFragment) pending.getSupportFragmentManager().findFragmentByTag("ApproveDialogFragment")).getView();
        Spinner sites = dialog.findViewById(R.id.inspection_site);
        TestApp.waitUntil(() -> sites.getAdapter() != null);
        // Every entry that matches is selected in turn; if none matches, the spinner keeps its
        // current selection.
        for (int i = 0; i < sites.getCount(); i++) {
            if ("Riverside Apartments".equals(sites.getItemAtPosition(i).toString())) {
                sites.setSelection(i);
            }
        }
        dialog.findViewById(R.id.update_site).performClick();
        TestApp.waitUntil(pending::isFinishing);

        JsonObject moved = TestApp.server.store().find("inspections", "inspectionId", "502");
        // The store keeps both the site id and its name, and both must change.
        assertEquals("11", moved.get("siteId").getAsString());
        assertEquals("Riverside Apartments", moved.get("site").getAsString());
    }

    /**
     * With the server stopped before the save, the service must post notification 103 titled
     * lbl_submit_inspection_failed and leave the draft at flag 0, not marked as being sent.
     */
    @Test
    public void aFailedSubmissionKeepsTheDraftAndSaysSo() {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity draft = Inspector.newDraft(home, "Boiler check");
        TestApp.server.stop();

        menu(draft, R.id.action_update_inspection);
        answer(DialogInterface.BUTTON_POSITIVE);
        runSubmission();

        Notification failed = shadowOf(notifications()).getNotification(103);
        assertEquals(profile(home).literals.lbl_submit_inspection_failed, shadowOf(failed).getContentTitle().toString());
        Inspection kept = new InspectionController(home).getAllInspections().get(0);
        assertEquals("Boiler check", kept.inspectionName);
        assertEquals(0, kept.flag);
        assertFalse(kept.isSubmissionInProcess);
    }

    /**
     * The saved login gets a token the server does not accept; the service must post notification
     * 104 with a re-login action, and sending that action must open LoginActivity and store
     * IS_LOGGED_IN as false.
     */
    @Test
    public void aSubmissionRefusedForAnExpiredSessionOffersToLogInAgain() throws Exception {
        InspectionHomeActivity home = Inspector.home();
        NewInspectionActivity draft = Inspector.newDraft(home, "Boiler check");
        // the session ran out meanwhile: the server no longer knows its token
        LoginController logins = new LoginController(home);
        LoginResult session = logins.getLoginResult();
        session.access_token = "expired";
        session.tokenExpires = "Mon, 01 Jan 2024 00:00:00 GMT";
        // saveLogin writes the changed session back, so the submission reads the bad token.
        logins.saveLogin(session);

        menu(draft, R.id.action_update_inspection);
        answer(DialogInterface.BUTTON_POSITIVE);
        runSubmission();

        // Waits until notification 104 is posted before reading it.
        TestApp.waitUntil(() -> shadowOf(notifications()).getNotification(104) != null);
        Notification offer = shadowOf(notifications()).getNotification(104);
        assertEquals(home.getString(R.string.action_re_login), offer.actions[0].title.toString());
        // The draft must stay at flag 0 locally.
        assertEquals(0, new InspectionController(home).getAllInspections().get(0).flag);
        // Android 12 and later let a notification action open a screen only through an activity intent
        assertTrue(shadowOf(offer.actions[0].actionIntent).isActivityIntent());
        offer.actions[0].actionIntent.send();
        TestApp.next(LoginActivity.class);
        // With a default of true, this only passes if IS_LOGGED_IN is stored as false; if the key
        // is missing the check fails.
        assertFalse(PrefManager.getBool(home, "IS_LOGGED_IN", true));
    }

    /** Fails the question from its "+" menu. */
    private static void failQuestion(BaseQuestionView question) {
        // The "+" button opens a pop-up menu; choosing the fail item asks for confirmation, which
        // answer accepts.
        question.findViewById(R.id.inspection_add_content).performClick();
        Inspector.choosePopupItem(question.getContext().getString(R.string.fail_question));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(question.getQuestion().isFailedQuestion);
    }

    /** The e-mail screen the inspection's menu opened, once its users and groups are in. */
    private static SendEmailActivity mailScreen() {
        // The menu action only starts the mail screen, so the screen is built here from the
        // started intent.
        Intent intent = TestApp.nextStarted();
        SendEmailActivity mail = Robolectric.buildActivity(SendEmailActivity.class, intent).setup().get();
        ListView groups = mail.findViewById(R.id.email_groups);
        // The test waits for the group list's adapter, which is set once the users and groups have
        // loaded.
        TestApp.waitUntil(() -> groups.getAdapter() != null);
        return mail;
    }

    /** Sends the mail with the comment written in the notes dialog. */
    private static void sendMail(SendEmailActivity mail, String comment) {
        // The send action opens a platform AlertDialog for the comment; settle lets the dialog
        // show before it is looked up.
        shadowOf(mail).clickMenuItem(R.id.action_send_email);
        TestApp.settle();
        android.app.AlertDialog notes = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.inspection_notes)).setText(comment);
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The mail screen finishes once the send call is done.
        TestApp.waitUntil(mail::isFinishing);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Gives the profile whose literals hold the expected toast and notification texts.
     */
    private static UserProfile profile(Activity screen) {
        return new ProfileController(screen).getProfile();
    }

    /** The texts of one view of each row of a list. */
    private static List<String> texts(RecyclerView list, int view) {
        // A RecyclerView creates row views only when it is laid out, so it is measured and laid
        // out at 480 by 800 first; only rows that fit in that area are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        // getChildCount counts the rows laid out on screen, not the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(view)).getText().toString());
        }
        return texts;
    }

    /** Opens the inspection of this name from a drawer entry's list. */
    private static NewInspectionActivity open(InspectionHomeActivity home, int drawerItem, String name) {
        // showList opens the drawer entry and waits for its list, tap touches the named row, and
        // opened waits for the inspection's questions.
        Inspector.tap(Inspector.showList(home, drawerItem), name);
        return Inspector.opened(NewInspectionActivity.class);
    }

    /** Types the notes into the notes dialog and presses its first button. */
    private static void notes(NewInspectionActivity screen, String dialog, String text) {
        // The tag picks which notes dialog to use: approve, re-inspection or return; each is a
        // support DialogFragment whose dialog is a platform AlertDialog.
        DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(dialog);
        android.app.AlertDialog alert = (android.app.AlertDialog) shown.getDialog();
        ((EditText) alert.findViewById(R.id.inspection_notes)).setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the button's action and any toast run before the caller checks the results.
        TestApp.settle();
    }

    /** Starts a new inspection of the model from the add button. */
    private static NewInspectionActivity newDraft(InspectionHomeActivity home, String name, String model) {
        // Works like Inspector.newDraft, but also picks the model from the type spinner.
        home.findViewById(R.id.inspection_add).performClick();
        InspectionMetaDataActivity form = TestApp.next(InspectionMetaDataActivity.class);
        TestApp.waitUntil(() -> form.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.inspection_name)).setText(name);
        Spinner models = form.findViewById(R.id.inspection_type);
        // If several entries match, the last one stays selected; if none matches, the spinner's
        // current model is used.
        for (int i = 0; i < models.getCount(); i++) {
            if (model.equals(models.getItemAtPosition(i).toString())) {
                models.setSelection(i);
            }
        }
        // settle lets the spinner's selection callback run before OK is pressed.
        TestApp.settle();
        form.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        return Inspector.opened(NewInspectionActivity.class);
    }

    /** Types into a question's (first) text box and leaves it. */
    private static void type(BaseQuestionView question, String text) {
        // Only the first EditText in the question's view tree is filled.
        EditText box = Inspector.find(question, EditText.class);
        Inspector.type(box, text);
        // Inspector.type already calls the focus listener; clearFocus also takes the real focus
        // away from the box.
        box.clearFocus();
    }

    /** Taps the option of a choice question showing this text. */
    private static void choose(BaseQuestionView question, String option) {
        RadioGroup group = Inspector.find(question, RadioGroup.class);
        for (int i = 0; i < group.getChildCount(); i++) {
            // contentEquals compares the option with the button's CharSequence text, which need
            // not be a String.
            if (option.contentEquals(((RadioButton) group.getChildAt(i)).getText())) {
                group.getChildAt(i).performClick();
                return;
            }
        }
        // An option that is not offered fails the test instead of doing nothing.
        throw new AssertionError(option + " is not offered");
    }

    /** Draws a stroke on the signature pad and saves it. */
    private static void sign(SignatureActivity pad) {
        // The drawing view is the first child of the pad's holder; the down, move and up events
        // draw one stroke from (10,10) through (60,40) to (90,30) over 40 ms.
        View canvas = ((ViewGroup) pad.findViewById(R.id.signature_pad_holder)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 90, 30, 0));
        pad.findViewById(R.id.signature_save).performClick();
        // Saving must finish the pad; the caller then passes its result back.
        assertTrue(pad.isFinishing());
    }

    /** A photo file as the camera leaves it. */
    private static File picture(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 6 ARGB bitmap compressed to JPEG at quality 90 gives a real image file for
            // the question to attach.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File file(String name, String content) throws IOException {
        // Writes the text as UTF-8 bytes into the app's files directory, so the path exists when
        // the question attaches it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The question of a stored inspection. */
    private static JsonObject question(JsonObject inspection, int accountQuestionId) {
        // Walks every category and its questions and returns the first question with the id; an id
        // that is not found fails the test.
        for (JsonElement category : inspection.getAsJsonArray("accountQuestionCategories")) {
            for (JsonElement question : category.getAsJsonObject().getAsJsonArray("accountQuestions")) {
                if (question.getAsJsonObject().get("accountQuestionId").getAsInt() == accountQuestionId) {
                    return question.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no question " + accountQuestionId);
    }

    /** The S3 stand-in holds the file of this URL. */
    private static void assertStored(String url) {
        // The URL path loses its leading slash, then splits at the next slash into a bucket and a
        // key; for example, the path /media/a/b.jpg gives the bucket media and the key a/b.jpg.
        String path = URI.create(url).getPath().substring(1);
        int slash = path.indexOf('/');
        assertNotNull(url, TestApp.server.store().object(path.substring(0, slash), path.substring(slash + 1)));
    }

    /** Taps a visible item of the screen's toolbar menu. */
    private static void menu(Activity screen, int item) {
        // invalidateOptionsMenu and settle rebuild the menu, so an item's visibility matches the
        // screen's current state; a hidden action fails the check instead of being tapped.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.invalidateOptionsMenu();
        TestApp.settle();
        assertTrue(toolbar.getMenu().findItem(item).isVisible());
        // performIdentifierAction runs the item's handler as a tap would, and settle lets any
        // dialog or started activity appear.
        toolbar.getMenu().performIdentifierAction(item, 0);
        TestApp.settle();
    }

    /** Presses a button of the dialog on top. */
    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an AppCompat AlertDialog or a platform one; both have getButton
        // but share no type that declares it, so each needs its own cast.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        TestApp.settle();
    }

    /** Runs the submission service the app started, as Android does, until it stops itself. */
    private static SubmitInspectionService runSubmission() {
        // Robolectric does not run a started service by itself, so the intent the app started is
        // taken and checked to target SubmitInspectionService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SubmitInspectionService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<SubmitInspectionService> controller = Robolectric.buildService(SubmitInspectionService.class, intent)
                .create().startCommand(0, 1);
        // The service stops itself when its work is done; waiting for that lets the store be read
        // after the work has finished.
        TestApp.waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        // destroy ends the service's lifecycle as the system does after the service stops itself.
        controller.destroy();
        return controller.get();
    }

    /** Waits until the home's list has taken the submission's change in. */
    private static void refreshed(InspectionHomeActivity home) {
        // settle comes first so the home's reload has begun; otherwise the progress view could
        // still be hidden from before and the wait would return at once.
        TestApp.settle();
        TestApp.waitUntil(() -> home.findViewById(R.id.progress).getVisibility() == View.GONE);
    }
}
