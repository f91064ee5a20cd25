/*
 * Tests the local store through the controllers that use it: a login, inspections, a profile and
 * work-order categories are saved, read back while the store is still open, and read again after
 * its database is closed. While the store is open, several checks expect the very objects that
 * were saved. After reopen, reads must come from what was written to the file. Every test shares
 * one Robolectric application context, and each one builds the controllers it needs fresh.
 */
package net.brilazo.yottaguard.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.controller.CategoryController;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.LoginController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.model.ApplicationEssentials;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.QuestionCategory;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.workorder.model.WorkOrderCategories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The local store as the controllers use it: kept in the app's database file, by object identity.
 */
@RunWith(RobolectricTestRunner.class)
public class DbServiceTest {

    /**
     * The Robolectric application, passed to every controller so they all reach the same store.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an inspection with one category holding one question with the given answer, so a test
     * can check that nested questions are saved and restored with their inspection.
     */
    private Inspection draft(String name, String answer) {
        Question question = new Question();
        question.answer = answer;
        QuestionCategory category = new QuestionCategory();
        category.accountQuestions = new ArrayList<>(Arrays.asList(question));
        Inspection inspection = new Inspection();
        inspection.inspectionName = name;
        inspection.accountQuestionCategories = new ArrayList<>(Arrays.asList(category));
        return inspection;
    }

    /**
     * A DbController is made only to reach its helper and close the database, so later reads
     * cannot be served from objects the open store still holds.
     */
    private void reopen() {
        DbController controller = new DbController(context);
        controller.dbStoreHelper.closeDb();
    }

    @Test
    public void aLoginAndADraftAreThereAfterTheStoreIsOpenedAnew() {
        LoginResult login = new LoginResult();
        login.userName = "inspector@yottaguard.test";
        login.access_token = "token-1";
        new LoginController(context).saveLogin(login);
        // Both writes happen before the close, so both must already be in the database file.
        new InspectionController(context).saveInspection(draft("Kitchen", "Clean"));

        reopen();

        assertEquals("token-1", new LoginController(context).getAccessToken());
        Inspection stored = new InspectionController(context).getInspectionByName("Kitchen");
        // The answer sits three levels down (inspection, category, question), which shows the
        // question graph was saved along with the inspection.
        assertEquals("Clean", stored.accountQuestionCategories.get(0).accountQuestions.get(0).answer);
    }

    @Test
    public void savingAStoredObjectAgainChangesItInPlace() {
        InspectionController controller = new InspectionController(context);
        Inspection inspection = draft("Lobby", "Dusty");
        controller.saveInspection(inspection);
        inspection.accountQuestionCategories.get(0).accountQuestions.get(0).answer = "Clean";
        // The same object is saved a second time after its answer changes.
        controller.saveInspection(inspection);

        // One inspection, not two: the second save updated the first row instead of adding
        // another.
        assertEquals(1, controller.getAllInspections().size());
        // While the store is open it returns the saved instance itself, not a copy.
        assertSame(inspection, controller.getAllInspections().get(0));
        reopen();
        assertEquals("Clean", new InspectionController(context).getAllInspections().get(0)
                .accountQuestionCategories.get(0).accountQuestions.get(0).answer);
    }

    @Test
    public void deletingAnInspectionTakesItsQuestionsAlongAndDeletingByClassEmptiesIt() {
        InspectionController controller = new InspectionController(context);
        Inspection kept = draft("Roof", "Sound");
        controller.saveInspection(kept);
        Inspection removed = draft("Cellar", "Damp");
        controller.saveInspection(removed);

        // Of the two inspections, only the "Cellar" one is deleted.
        controller.deleteInspection(removed);
        DbService store = new DbController(context).dbService;
        assertEquals(Arrays.asList(kept), controller.getAllInspections());
        // Two questions were stored, one per draft, and one is left, so deleting an inspection
        // also deleted its question.
        assertEquals(1, store.getResults(Question.class).size());

        // The delete-all is checked after reopening, so the empty result comes from the file.
        controller.deleteAllInspections();
        reopen();
        assertTrue(new InspectionController(context).getAllInspections().isEmpty());
    }

    @Test
    public void theEssentialsAreFoundThroughTheStoredProfile() {
        UserProfile profile = new UserProfile();
        profile.applicationEssentials = new ApplicationEssentials();
        profile.applicationEssentials.bucketName = "yottaguard-media";
        new ProfileController(context).saveProfile(profile);

        // The essentials come back as the same instance that hangs off the saved profile.
        assertSame(profile.applicationEssentials, new ProfileController(context).getEssentials());
        reopen();
        assertEquals("yottaguard-media", new ProfileController(context).getEssentials().bucketName);
    }

    @Test
    public void lookupsMatchTextAgainstNumberFieldsAndListsAreArrayLists() {
        WorkOrderCategories plumbing = new WorkOrderCategories();
        plumbing.workOrderCategoryId = 8;
        plumbing.departmentId = 3;
        CategoryController controller = new CategoryController(context);
        controller.saveCategories(Arrays.asList(plumbing));

        // The id is passed as the text "8" and still finds the category whose int id is 8, while
        // "9" matches nothing and gives null.
        assertSame(plumbing, controller.getCaterogy("8"));
        assertNull(controller.getCaterogy("9"));
        // List.equals compares elements in order, so this checks the single match for department
        // 3.
        assertEquals(Arrays.asList(plumbing), controller.getCateogiesByDepartment(3));
    }
}
