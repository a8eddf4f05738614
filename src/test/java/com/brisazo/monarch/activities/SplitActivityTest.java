package com.brisazo.monarch.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brisazo.monarch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.fragments.DriverDetailsFragment;
import app.fragments.DriverListFragment;
import standin.host.Host;

/** The tablet's split view (J5): a list and the item it opened side by side, in landscape. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SplitActivityTest {

    private static View rowShowing(View root, String text) {
        View view = Host.withText(root, text);
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void aDriverOpensBesideTheListAndBackClosesIt() throws Exception {
        DownloadingActivity main = (DownloadingActivity) Host.start("admin", "admin123");
        View left = main.findViewById(R.id.fragment_container);
        View right = main.findViewById(R.id.fragment_container_children);
        int width = main.getWindow().getDecorView().getWidth();

        main.findViewById(R.id.toolbar_drivers).performClick();
        Host.elapse(1000);
        assertTrue(main.currentFragment instanceof DriverListFragment);
        assertTrue(Host.runUntil(() -> rowShowing(left, "Anna Kowalski") != null, 10000));

        rowShowing(left, "Anna Kowalski").performClick();
        Host.elapse(1000);
        assertTrue(main.currentFragment instanceof DriverListFragment);
        assertTrue(main.secondaryFragment instanceof DriverDetailsFragment);
        assertEquals(0, (int) left.getTranslationX());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(width, (int) right.getTranslationX() + right.getLayoutParams().width);
        assertTrue(right.getTranslationX() < left.getLayoutParams().width);

        main.onBackPressed();
        Host.elapse(1000);
        assertTrue(main.currentFragment instanceof DriverListFragment);
        assertNull(main.secondaryFragment);
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(width / 2, (int) left.getTranslationX() + left.getLayoutParams().width / 2);
    }
}
