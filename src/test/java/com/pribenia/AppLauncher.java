/*
 * Boots the app under Robolectric as a device launcher would, then prints what the first screen
 * shows. start finds the launcher activity through the manifest and runs it through setup. It then
 * creates every service that startup queued and gives each one start command. Other test classes
 * call start so that they begin from this same launched state. launch prints the toolbar title,
 * the Bluetooth status line, each drawer item's title and the text of each visible fragment.
 */
package com.pribenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, as the launcher does, and prints what the screen then
 * shows. Not a test (surefire's patterns leave it out): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Starts the manifest's MAIN/LAUNCHER activity, then creates each service that it started, as
     * Android would.
     */
    public static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity from the manifest, and its
        // component names the class to build, so this needs no edit if the launcher activity
        // changes.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup();
        Intent service;
        // The startService calls made during setup are queued on the application shadow, and the
        // loop takes them off one at a time until the queue is empty; startCommand(0, 1) passes no
        // flags and start id 1.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        return controller;
    }

    @Test
    public void launch() throws Exception {
        Activity activity = start().get();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Status: "
                + ((TextView) activity.findViewById(R.id.bluetoothConnectedTv)).getText());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer item: " + menu.getItem(i).getTitle());
        }
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                System.out.println("Screen: " + fragment.getClass().getSimpleName() + " showing \""
                        + ((TextView) fragment.getView()).getText() + "\"");
            }
        }
    }
}
