/*
 * Robolectric tests drive the requester's submit flow from start to end. Each test opens the home
 * screen as "two.requester", loads it, creates or opens an order, picks the submit entry from the
 * options menu and confirms. It then runs SubmitTemplateWOService by hand, so the sending happens
 * inside the test. Each test waits for the local store to drop the order, then checks the order
 * JSON that Flow.reaches returns and the state history that Flow.history reports. The helpers
 * question and answer find a question by its account template question id, question in the
 * in-memory model and answer in that JSON; fetch reads back the size of an uploaded file.
 */
package net.brilazo.yottaguard.templatewo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.templatewo.activities.TemplateWorkOrderActivity;
import net.brilazo.yottaguard.templatewo.activities.WoHomeActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.TemplateQuestion;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.services.SubmitTemplateWOService;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/**
 * The requester submits a new order with its media, and submits a returned one again.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void requesterSubmitsANewOrderWithItsMediaUploadedFirst() throws IOException {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity draft = Steps.newDraft(home, "Cracked pane in unit 4", 0);
        Flow.answerFirstText(draft, "Pane cracked");
        // The test keeps this reference and reads submittedDate from it after the submit, so it
        // relies on getCurrentWO handing back the object the activity submits.
        WorkOrder order = ((YottaApplication) draft.getApplication()).getCurrentWO();
        // One photo goes on the order's own before images and one on question 7119's attachments,
        // so both upload paths are checked after the submit.
        Flow.photo(order.media.images.before, "Crack");
        Flow.photo(question(order, 7119).questionAttachments.images.before, "Lease");

        Flow.menu(draft, R.id.action_submit_wo);
        Flow.yes();
        // stamped as the list reads dates (yyyy-MM-dd'T'HH:mm:ss)
        assertTrue(order.submittedDate, order.submittedDate.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        // The submit is carried out by SubmitTemplateWOService, which the test runs explicitly
        // before looking at the server.
        Flow.run(SubmitTemplateWOService.class);

        // An empty NEW list in the local store is taken as the sign that the submit has finished.
        TestApp.waitUntil(() -> new WOController(home).getAllWorkOrders(WorkOrderState.NEW).isEmpty());
        // The assertions below read this JSON for its submitter, the first text answer and the two
        // uploaded attachments.
        JsonObject sent = Flow.reaches("9012", 1);
        assertEquals(120, sent.get("submittedBy").getAsInt());
        assertEquals("Pane cracked", answer(sent, 7101).get("answer").getAsString());
        JsonObject photo = sent.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("Crack", photo.get("attachmentName").getAsString());
        // A non-empty body at the URL shows the photo was uploaded and not merely named in the
        // order.
        assertTrue(fetch(photo.get("uploadedAttachment").getAsString()) > 0);
        String lease = answer(sent, 7119).getAsJsonObject("questionAttachments").getAsJsonObject("images")
                .getAsJsonArray("before").get(0).getAsJsonObject().get("uploadedAttachment").getAsString();
        assertTrue(fetch(lease) > 0);
        // A new order moves from Draft straight to Open, leaving exactly one history entry.
        assertEquals(Arrays.asList("Draft > Open"), Flow.history("9012"));
    }

    @Test
    public void requesterSubmitsAReturnedOrderAgain() {
        WoHomeActivity home = Steps.open("two.requester");
        Steps.load(home);
        TemplateWorkOrderActivity returned = Flow.open(home, R.id.nav_returned, "TWO-9003");

        // A returned order is sent again through the re-submit menu entry, not the submit entry.
        Flow.menu(returned, R.id.action_re_submit_wo);
        Flow.yes();
        Flow.run(SubmitTemplateWOService.class);

        Flow.reaches("9003", 1);
        assertEquals(Arrays.asList("Returned > Open"), Flow.history("9003"));
        // Once resubmitted, the order is gone from the local store, so the lookup returns null.
        TestApp.waitUntil(() -> new WOController(home).getWorkOrderForWorkOrderId("9003") == null);
    }

    /**
     * Walks every category's questions in order and returns the first one with the id. It throws
     * an AssertionError rather than returning null, so a missing question fails at the lookup.
     */
    static TemplateQuestion question(WorkOrder order, int questionId) {
        for (net.brilazo.yottaguard.templatewo.model.TemplateQuestionCategory category : order.questionCategories) {
            for (TemplateQuestion question : category.questions) {
                if (question.accountTemplateQuestionId == questionId) {
                    return question;
                }
            }
        }
        throw new AssertionError("no question " + questionId);
    }

    /**
     * Same search over the questionCategories and questions arrays of the JSON. For example,
     * answer(sent, 7101) gives the object whose "answer" field holds the typed text.
     */
    static JsonObject answer(JsonObject order, int questionId) {
        for (JsonElement category : order.getAsJsonArray("questionCategories")) {
            for (JsonElement question : category.getAsJsonObject().getAsJsonArray("questions")) {
                if (question.getAsJsonObject().get("accountTemplateQuestionId").getAsInt() == questionId) {
                    return question.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no question " + questionId);
    }

    /** The size of the file the S3 stand-in serves at the URL. */
    private static int fetch(String url) throws IOException {
        // try-with-resources closes the stream even if reading fails; the whole body is read, so
        // an empty file yields 0.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes().length;
        }
    }
}
