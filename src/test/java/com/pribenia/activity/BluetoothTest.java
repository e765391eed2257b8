/*
 * Drives the Bluetooth path end to end under Robolectric. setUp pairs a device named Charger on
 * the shadow adapter and launches the app through AppLauncher. pick then walks the add-device item
 * through DeviceListAct and back into TimeLineActivity, delivering the picker's result. The tests
 * check the status line's text and colour as the serial link's broadcasts reach the main looper,
 * and they check the Bluetooth-off dialogs through their buttons. The helpers share the
 * controller, the activity, the shadow adapter and the one socket Robolectric gives the charger.
 */
package com.pribenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.pribenia.AppLauncher;
import com.pribenia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private ActivityController<? extends Activity> controller;
    private TimeLineActivity activity;
    private BluetoothAdapter adapter;
    /** Robolectric hands out one socket for every device. */
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice charger = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(charger).setName("Charger");
        // Bonded before launch so that DeviceListAct lists exactly this device, at position 0,
        // which is the row pick taps.
        shadowOf(adapter).setBondedDevices(Collections.singleton(charger));
        // Starts enabled; the tests that need Bluetooth off turn it off after launch and then
        // cycle pause and resume.
        shadowOf(adapter).setEnabled(true);
        // The UUID does not matter: as the field's comment says, this device always yields the
        // same socket, so the service connects through the socket held here.
        socket = charger.createRfcommSocketToServiceRecord(UUID.randomUUID());
        controller = AppLauncher.start();
        activity = (TimeLineActivity) controller.get();
    }

    /**
     * Chooses "add device", answers the picker with a tap on the paired charger or with back,
     * and returns to the app as Android does: restart, start, the result, resume.
     */
    private void pick(boolean tap) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_add_bt, 0);
        // The activity's request for the picker is captured rather than run, and its intent is
        // used both to build the picker and to route the result back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        DeviceListAct picker = Robolectric.buildActivity(DeviceListAct.class, request.intent)
                .setup().get();
        if (tap) {
            // Position 0 is the only row, the charger bonded in setUp.
            shadowOf(picker.getListView()).performItemClick(0);
        } else {
            picker.onBackPressed();
        }
        // A caller returning from a result activity is stopped and restarted, and onActivityResult
        // comes before onResume, so the result is delivered between start and resume.
        controller.pause().stop().restart().start();
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        controller.resume();
    }

    /** Waits for the serial link's broadcast to reach the status line. */
    private TextView awaitStatus(String text) throws InterruptedException {
        TextView status = activity.findViewById(R.id.bluetoothConnectedTv);
        // Polls up to 100 times at 50 ms, about five seconds, because the link broadcasts from its
        // own thread; each pass idles the main looper so that pending broadcasts reach the
        // receiver.
        for (int i = 0; i < 100 && !text.contentEquals(status.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the wait runs out, this fails and shows the last text seen.
        assertEquals(text, status.getText().toString());
        return status;
    }

    private void assertBackground(int color, TextView status) {
        // Assumes the background is a ColorDrawable and compares resolved colour values, not
        // resource ids.
        assertEquals(activity.getColor(color), ((ColorDrawable) status.getBackground()).getColor());
    }

    private void assertDialog(int message) {
        assertEquals(activity.getString(message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void click(int button) {
        // Idling afterwards runs whatever work the button's handler posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedDeviceConnectsAndALostLinkTurnsRed() throws Exception {
        pick(true);
        assertBackground(R.color.Green, awaitStatus("Connected to Charger"));
        // Closing the feeder ends the socket's input stream, so the service's read loop reaches
        // end of stream and broadcasts the lost link.
        shadowOf(socket).getInputStreamFeeder().close();
        assertBackground(R.color.Red, awaitStatus("Device connection was lost"));
    }

    @Test
    public void failedConnectTurnsRed() throws Exception {
        socket.close(); // Robolectric's socket fails to connect only once closed.
        pick(true);
        assertBackground(R.color.Red, awaitStatus("Unable to connect device"));
    }

    @Test
    public void cancelledPickChangesNothing() throws Exception {
        pick(false);
        // Gives a connect thread that was wrongly started time to broadcast before the status is
        // checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle(); // deliver any broadcast a wrong connect sent
        awaitStatus("No device connected");
        // A cancelled pick must show no dialog of any kind.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bluetoothOffBeforeAnyPickAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        // The pause and resume cycle makes the activity check the adapter again.
        controller.pause().resume();
        assertDialog(R.string.alert_dialog_turn_on_bt);
    }

    @Test
    public void bluetoothOffAfterAPickAsksToTurnItOnUntilRefused() throws Exception {
        pick(true);
        shadowOf(adapter).setEnabled(false);
        controller.pause().resume();
        assertDialog(R.string.alert_dialog_turn_on_bt);
        // Refusing the turn-on request leads to the no-Bluetooth dialog instead of finishing the
        // activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertDialog(R.string.alert_dialog_no_bt);

        // The adapter is still off, so resuming asks again; this time the positive button starts
        // the system enable request.
        controller.pause().resume();
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The user declines the system prompt: RESULT_CANCELED with no data brings the
        // no-Bluetooth dialog back, and its positive button finishes the activity.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertDialog(R.string.alert_dialog_no_bt);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
