/*
 * Exercises MapsActivity for picking and showing points, with MapRenderer installed before each
 * test so that every map the app creates is recorded and taps can be simulated on the newest one.
 * Location questions are put on screen through InspectionOnScreen after logging in; their pick
 * button opens MapsActivity, taps place markers, and the select_location menu item either writes
 * the chosen points into the question's possible answers or returns one point as the activity's
 * result. The last test opens the map in view-only mode and checks which of a question's images
 * become markers. The renderer is uninstalled after each test.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import net.brilazo.yottaguard.MapRenderer;
import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaguard.inspection.model.PossibleAnswer;
import net.brilazo.yottaguard.inspection.views.LocationQuestionView;
import net.brilazo.yottaguard.inspection.views.MultiLocationQuestionView;
import net.brilazo.yottaguard.inspection.views.TextQuestionView;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Question;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The map is Google's renderer, which the host here lacks: MapRenderer stands in for it, so the
 * app's own path from a tapped point to the answer runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /**
     * Fixed points; question answers store them as six-decimal strings, for example 39.799 becomes
     * "39.799000".
     */
    private static final LatLng RIVERSIDE = new LatLng(39.799, -89.644);
    private static final LatLng MAPLE = new LatLng(39.812, -89.65);
    private static final LatLng HARBOUR = new LatLng(39.782, -89.61);

    private MapRenderer renderer;
    private InspectionHomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        // Installed before login, so the maps created from here on are recorded.
        renderer = MapRenderer.install();
        home = TestApp.login("inspector@yottaguard.test", "inspect123", InspectionHomeActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        MapRenderer.uninstall();
    }

    @Test
    public void aPointPickedOnTheMapBecomesTheLocationQuestionsAnswer() throws Exception {
        Question question = question(QuestionTypes.GEO_LOCATION);
        LocationQuestionView view = InspectionOnScreen.show(home, question, LocationQuestionView.class);
        // Keeps the question view's own map, since newest will soon refer to the map in
        // MapsActivity.
        MapRenderer.Map questionMap = renderer.newest();

        view.findViewById(R.id.pick_location_btn).performClick();
        MapsActivity maps = TestApp.next(MapsActivity.class);
        // A single-location pick keeps only the last tap: after MAPLE then RIVERSIDE one marker
        // remains, at RIVERSIDE.
        renderer.newest().tap(MAPLE);
        renderer.newest().tap(RIVERSIDE);
        assertEquals(1, renderer.newest().markers.size());
        shadowOf(maps).clickMenuItem(R.id.select_location);

        assertTrue(maps.isFinishing());
        PossibleAnswer answer = question.accountPossibleAnswers.get(0);
        // The latitude lands in temperatureAnswer and the longitude in answer, each formatted with
        // six decimals.
        assertEquals("39.799000", answer.temperatureAnswer);
        assertEquals("-89.644000", answer.answer);
        // Back on the question, its own map shows a marker at the picked point.
        assertEquals(RIVERSIDE, questionMap.markers.get(0).getPosition());
        // The answer also reaches the stored inspection, read through its first category's first
        // question.
        assertEquals("-89.644000", new InspectionController(home).getAllInspections().get(0)
                .accountQuestionCategories.get(0).accountQuestions.get(0).accountPossibleAnswers.get(0).answer);
    }

    @Test
    public void aMultiLocationQuestionKeepsTheFirstAndTheLastPointAndNeedsTwo() throws Exception {
        Question question = question(QuestionTypes.MULTI_LOCATION);
        MultiLocationQuestionView view = InspectionOnScreen.show(home, question, MultiLocationQuestionView.class);
        view.findViewById(R.id.pick_location_btn).performClick();
        MapsActivity maps = TestApp.next(MapsActivity.class);

        renderer.newest().tap(RIVERSIDE);
        // Selecting with a single point is refused with multi_location_error and the screen stays
        // open.
        shadowOf(maps).clickMenuItem(R.id.select_location);
        assertEquals(maps.getString(R.string.multi_location_error), ShadowToast.getTextOfLatestToast());
        assertFalse(maps.isFinishing());
        renderer.newest().tap(MAPLE);
        renderer.newest().tap(HARBOUR);
        // Three taps leave two markers; the answers below show the first and last taps, RIVERSIDE
        // (39.799) and HARBOUR (39.782), with MAPLE dropped.
        assertEquals(2, renderer.newest().markers.size());
        shadowOf(maps).clickMenuItem(R.id.select_location);

        assertTrue(maps.isFinishing());
        List<PossibleAnswer> answers = question.accountPossibleAnswers;
        assertEquals(2, answers.size());
        assertEquals("39.799000", answers.get(0).temperatureAnswer);
        assertEquals("39.782000", answers.get(1).temperatureAnswer);
    }

    /** A table row's location column (AddTableRowActivity) asks for the point as a result. */
    @Test
    public void aTableRowGetsThePointAsTheResultOnceOneIsTapped() throws Exception {
        // Opened straight from an intent with selection mode on, as a table row's location column
        // does.
        MapsActivity maps = open(new Intent(home, MapsActivity.class).putExtra("MAP_SELECTION_MODE", true).putExtra("SERVICE_MODE", 1806));
        shadowOf(maps).clickMenuItem(R.id.select_location);
        // Selecting before any tap gives the no_location toast and returns nothing.
        assertEquals(maps.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());

        renderer.newest().tap(HARBOUR);
        shadowOf(maps).clickMenuItem(R.id.select_location);

        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        // The result carries raw doubles, compared with a delta of 0, unlike the formatted strings
        // of question answers.
        assertEquals(39.782, shadowOf(maps).getResultIntent().getDoubleExtra("LOCATION_LATITUDE", 0), 0);
        assertEquals(-89.61, shadowOf(maps).getResultIntent().getDoubleExtra("LOCATION_LONGITUDE", 0), 0);
    }

    /** A question's media screen (InspectionMediaFragment) shows where its images were taken. */
    @Test
    public void showsTheGeotaggedImagesOfTheQuestion() {
        Question question = question(QuestionTypes.TEXT);
        // Four images: named with a point, unnamed at 0,0, unnamed with a point, and named at
        // another point.
        question.attachments.images.add(image("gate", 39.8, 89.6));
        question.attachments.images.add(image(null, 0, 0));
        question.attachments.images.add(image(null, 39.81, 89.65));
        question.attachments.images.add(image("hydrant", 39.79, -89.64));
        // MapsActivity reads the images from the session's current question, so the view is
        // registered there first.
        Session.setCurrentQuestion(InspectionOnScreen.show(home, question, TextQuestionView.class));

        open(new Intent(home, MapsActivity.class).putExtra("MAP_SELECTION_MODE", false).putExtra("SERVICE_MODE", 1801));

        MapRenderer.Map map = renderer.newest();
        // The image at 0,0 gets no marker, so four images yield three.
        assertEquals(3, map.markers.size());
        assertEquals("gate", map.markers.get(0).getTitle());
        // The unnamed third image is titled from its position in the list, "img 3".
        assertEquals("img 3", map.markers.get(1).getTitle());
        assertEquals("hydrant", map.markers.get(2).getTitle());
        // The camera ends on the last marker's position.
        assertEquals(new LatLng(39.79, -89.64), map.camera);
    }

    /**
     * Builds and fully sets up MapsActivity with the given intent, without going through a
     * question view.
     */
    private MapsActivity open(Intent intent) {
        return Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
    }

    /**
     * A bare question of the given type, enough for the view classes to show it.
     */
    private static Question question(QuestionTypes type) {
        Question question = new Question();
        question.questionTypeId = type.getQuestionTypeId();
        return question;
    }

    private static Image image(String name, double latitude, double longitude) {
        Image image = new Image();
        image.attachmentName = name;
        image.latitude = latitude;
        image.longitude = longitude;
        return image;
    }
}
