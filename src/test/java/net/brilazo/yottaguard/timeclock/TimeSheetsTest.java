/*
 * Checks the self-approval search screen and the details it opens. Site, department, shift and
 * pay-period choices are counted. The ended period is then opened, and its header, its rows and
 * the hours of a single-clock day and a split day are checked. A second test empties the work
 * plans of the second site and confirms that submitting that site starts no details screen.
 * Without that check, the search could run with a shift left over from the site selected before
 * it. The helpers `getString` and `text` read the application's strings and a view's text.
 */
package net.brilazo.yottaguard.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;
import net.brilazo.yottaguard.timeclock.activities.TimeSheetsActivity;
import net.brilazo.yottaguard.timeclock.activities.TimeSheetsDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSheetsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void showsThePayPeriodOfTheChosenShiftWithItsClocks() {
        TimeSheetsActivity search = Clocking.timeSheets();
        // Two sites, two departments, two shifts and three pay periods come from the seeded
        // employee.
        assertEquals(2, ((Spinner) search.findViewById(R.id.timesheet_employee_sites)).getCount());
        assertEquals(2, ((Spinner) search.findViewById(R.id.timesheet_employee_departments)).getCount());
        assertEquals(2, ((Spinner) search.findViewById(R.id.timesheet_employee_shifts)).getCount());
        assertEquals(3, ((Spinner) search.findViewById(R.id.timesheet_employee_payperiod)).getCount());

        // Position 1 opens the ended period from 01/15/2024 to 01/28/2024.
        TimeSheetsDetailsActivity details = Clocking.details(search, 1);

        assertEquals("01/15/2024 - 01/28/2024", text(details.findViewById(R.id.pay_period)));
        assertEquals("Site: Riverside Apartments", text(details.findViewById(R.id.site_name)));
        assertEquals("Dept: Security", text(details.findViewById(R.id.dept_name)));
        LinearLayout rows = details.findViewById(R.id.timesheet_list_holder);
        // There are 14 rows, as many as the days from 01/15 through 01/28. The first row shows the
        // holiday text.
        assertEquals(14, rows.getChildCount());
        assertEquals(getString(R.string.holiday), text(rows.getChildAt(0).findViewById(R.id.timesheet_description)));
        View day = Clocking.row(details, "Guard / REG");
        // One clock pair from 08:00 AM to 04:30 PM gives 8 h 30 min, shown as "08:30".
        assertEquals("08:30", text(day.findViewById(R.id.clocked_hrs)));
        assertEquals("08:00 AM - 04:30 PM", text(((LinearLayout) day.findViewById(R.id.clock_details)).getChildAt(0)));
        View split = Clocking.row(details, "Patrol lead / REG");
        // The split entry has two clock pairs, and together they give 7 h 45 min.
        assertEquals("07:45", text(split.findViewById(R.id.clocked_hrs)));
        assertEquals(2, ((LinearLayout) split.findViewById(R.id.clock_details)).getChildCount());
        assertFalse(details.findViewById(R.id.submit_changes).isShown());
    }

    @Test
    public void aSiteWithoutDepartmentsIsNotSearchedWithTheShiftOfTheSiteBefore() {
        synchronized (TestApp.server.store()) {
            // The second site gets an empty work-plan list, so it has no departments or shifts to
            // search.
            TestApp.server.store().find("employees", "employeeId", "EMP-102").getAsJsonArray("sites")
                    .get(1).getAsJsonObject().add("workPlans", new JsonArray());
        }
        TimeSheetsActivity search = Clocking.timeSheets();
        ((Spinner) search.findViewById(R.id.timesheet_employee_sites)).setSelection(1);
        TestApp.settle();

        search.findViewById(R.id.timesheet_btn_employee_sites_submit).performClick();

        // The submit is refused: no details screen is started, rather than a search run with the
        // first site's shift.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    private static String getString(int id) {
        // Reads a resource string through the application, as no activity is needed.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(View view) {
        // Every view passed here is a TextView, and its text is returned as a String.
        return ((TextView) view).getText().toString();
    }
}
