/*
 * Checks that the login screen's new-user link opens the introduction pager and that each of its
 * three pages shows the drawable at the same index of IntroductionActivity.resource.
 */
package net.brilazo.yottaguard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    @Test
    public void theLoginScreensNewToLinkShowsEachIntroductionPage() {
        Activity login = TestApp.launch();

        login.findViewById(R.id.login_layout_new_to_yotta).performClick();
        IntroductionActivity introduction = TestApp.next(IntroductionActivity.class);

        ViewPager pager = introduction.findViewById(R.id.introduction_pager);
        // The count is fixed at three, so the loop below covers every page; adding a page means
        // changing this check and the loop bound together.
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            TestApp.settle();
            // Pages are looked up by the tag format FragmentPagerAdapter gives its fragments, the
            // prefix plus the pager id and position; settling first lets the page's fragment
            // attach so getView has a view.
            ImageView shown = (ImageView) introduction.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.introduction_pager + ":" + page).getView();
            // Robolectric records the resource id a drawable was created from, so pages are
            // compared by resource, not by pixels.
            assertEquals(IntroductionActivity.resource[page], shadowOf(shown.getDrawable()).getCreatedFromResId());
        }
    }
}
