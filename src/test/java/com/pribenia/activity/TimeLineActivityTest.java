/*
 * Checks TimeLineActivity's navigation under Robolectric. launch starts the app through
 * AppLauncher and keeps the activity. choose opens the drawer and taps a menu item, and settle
 * runs the drawer's pending animation so that its open state is final. shownScreen asserts that at
 * most one fragment is visible and returns that fragment's class. The helpers all read the
 * activity field, so launch must run first, and after a recreate the field must be set again.
 */
package com.pribenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.pribenia.AppLauncher;
import com.pribenia.R;
import com.pribenia.fragment.BuyFragment;
import com.pribenia.fragment.HomeFragment;
import com.pribenia.fragment.MobileInfoFragment;
import com.pribenia.fragment.WebServerFragment;
import com.pribenia.utils.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeLineActivityTest {
    private TimeLineActivity activity;

    private ActivityController<? extends Activity> launch() throws Exception {
        ActivityController<? extends Activity> controller = AppLauncher.start();
        activity = (TimeLineActivity) controller.get();
        return controller;
    }

    /** Opens the drawer and taps an item, as a user would, then lets the drawer settle. */
    private void choose(int itemId) {
        // Opened without animation so that the tap acts on a drawer that is already open; the
        // close that follows the tap still animates, which is why settle runs afterwards.
        drawer().openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(itemId, 0);
        settle();
    }

    /** Robolectric draws no frames: run the drawer's last animation frame by hand. */
    private void settle() {
        // Moving the clock on one second runs the close animation's posted work, computeScroll
        // then applies the final drawer position, and the last idle runs whatever that posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer().computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** The one screen visible in contentContainer. */
    private Class<?> shownScreen() {
        Class<?> shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // Fails as soon as a second visible fragment turns up, which catches a screen left
                // behind by a replace or a recreate.
                assertNull("two screens visible", shown);
                shown = fragment.getClass();
            }
        }
        // null when no fragment is visible.
        return shown;
    }

    @Test
    public void startShowsHomeAndStoresDefaultCredentials() throws Exception {
        launch();
        assertEquals(HomeFragment.class, shownScreen());
        // With nothing stored beforehand, the first launch writes these defaults.
        assertEquals("user@example.com", SharedPref.read("username", null));
        assertEquals("123", SharedPref.read("password", null));
    }

    @Test
    public void storedUsernameLeavesBothKeysUntouched() throws Exception {
        // init must run before write; only username is stored first, and the asserts show that
        // launch then writes neither key, so password stays absent.
        SharedPref.init(RuntimeEnvironment.getApplication());
        SharedPref.write("username", "me@example.com");
        launch();
        assertEquals("me@example.com", SharedPref.read("username", null));
        assertNull(SharedPref.read("password", null));
    }

    @Test
    public void eachDrawerItemShowsItsScreenAndClosesTheDrawer() throws Exception {
        launch();
        // nav_mobile_info comes first and last, which checks that a screen shown earlier can be
        // shown again after the others.
        int[] items = {R.id.nav_mobile_info, R.id.nav_we_server, R.id.nav_buy, R.id.nav_home,
                R.id.nav_mobile_info};
        Class<?>[] screens = {MobileInfoFragment.class, WebServerFragment.class,
                BuyFragment.class, HomeFragment.class, MobileInfoFragment.class};
        for (int i = 0; i < items.length; i++) {
            choose(items[i]);
            assertEquals(screens[i], shownScreen());
            assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        }
    }

    @Test
    public void backClosesTheDrawerThenReturnsHomeThenLeaves() throws Exception {
        launch();
        // For each non-home screen the first back only closes the open drawer, and the second back
        // returns to Home.
        for (int item : new int[] {R.id.nav_mobile_info, R.id.nav_we_server, R.id.nav_buy}) {
            choose(item);
            drawer().openDrawer(GravityCompat.START, false);
            activity.onBackPressed();
            settle();
            assertFalse(drawer().isDrawerOpen(GravityCompat.START));
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HomeFragment.class, shownScreen());
        }
        // A screen left by back can be chosen again.
        choose(R.id.nav_buy);
        assertEquals(BuyFragment.class, shownScreen());
        choose(R.id.nav_home);
        // With Home shown and the drawer closed, back finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityShowsOneScreenAndBackStillReturnsHome() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        choose(R.id.nav_mobile_info);
        // recreate builds a new activity instance, and the field is set again so that the helpers
        // read the new instance's views and fragments.
        activity = (TimeLineActivity) controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation Home is shown even though Mobile Info was chosen before, and no second
        // fragment stays visible.
        assertEquals(HomeFragment.class, shownScreen());
        choose(R.id.nav_mobile_info);
        // Back still returns to Home, so the back handling survives recreation.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeFragment.class, shownScreen());
    }

    @Test
    public void logoutNoDismissesAndYesLeavesFromHome() throws Exception {
        launch();
        // Logout shows a confirmation dialog; the negative button dismisses it and leaves the
        // activity running.
        choose(R.id.nav_logiut);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The positive button confirms the logout and finishes the activity.
        choose(R.id.nav_logiut);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void howItWorksOpensTheStorePage() throws Exception {
        launch();
        choose(R.id.nav_works);
        // The item starts an external VIEW intent for the store page rather than a screen of the
        // app; getNextStartedActivity returns that intent without running it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://store.example/wireless-charger/"), started.getData());
    }
}
