/*
 * Drives MainActivity's Bluetooth link under Robolectric, playing the controller through the
 * shadow socket's streams. Bytes written to the input-stream feeder are what the app reads, and
 * the output-stream sink holds what the app sends. connect presses Connect with a valid address
 * and idles until the streams are open. stop tears the link down after each test so the connected
 * thread ends. The other tests cover frames, pump commands, refused addresses, a socket that can't
 * be made, and reconnecting after a loss only while the activity lives.
 */
package wellaro.com.thingspeak_interfacing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static wellaro.com.thingspeak_interfacing.MainActivityTest.idleUntil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPumpTest {
    static final String ADDRESS = "00:11:22:33:AA:BB";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // The controller's side of the link that MainActivity set up.
    BluetoothSocket connect() throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editTextBluetoothAddress)).setText(ADDRESS);
        activity.findViewById(R.id.buttonConnect).performClick();
        idleUntil(() -> activity.btStreamSetupComplete);
        // The socket is private to the connected thread, so it is read by reflection; its shadow
        // exposes the controller's ends of both streams.
        return ReflectionHelpers.getField(activity.connectedThread, "connectedBluetoothSocket");
    }

    @After
    public void stop() throws Exception {
        // Taken before destroy, because the thread must still be reachable to stop it once the
        // activity is gone.
        separateClassThreadConnected connected = activity.connectedThread;
        // link_lost_after_leaving_is_not_connected_again has already destroyed the activity
        // itself, so it is destroyed here only when that hasn't happened.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        if (connected != null) {
            BluetoothSocket socket = ReflectionHelpers.getField(connected, "connectedBluetoothSocket");
            // Closing the feeder ends the connected thread's blocked read, so the thread can
            // finish before the next test.
            shadowOf(socket).getInputStreamFeeder().close();
            // Waits at most five seconds and does not fail if the thread is still running.
            connected.join(5000);
        }
    }

    String temperature() {
        return ((TextView) activity.findViewById(R.id.textViewAirTemperature)).getText().toString();
    }

    @Test
    public void connect_saves_address_and_opens_streams() throws Exception {
        connect();

        // The handler hid the reconnect notice when it got the streams-open report.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewBluetoothReconnectStatus).getVisibility());
        // A second activity reads back the address that Connect saved to the config file.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ADDRESS, ((EditText) next.findViewById(R.id.editTextBluetoothAddress)).getText().toString());
    }

    @Test
    public void frames_show_air_temperature_in_celsius() throws Exception {
        OutputStream controllerOut = shadowOf(connect()).getInputStreamFeeder();

        // One read takes a whole frame and the start of the next.
        controllerOut.write("<S77F40><S9".getBytes());
        // "<S77F40>" must show as 25. The "<S9" tail must be held until the next write completes
        // it as "<S95F40>", shown as 35. Both pairs fit Fahrenheit to Celsius: (77 − 32) × 5 / 9 =
        // 25 and (95 − 32) × 5 / 9 = 35.
        idleUntil(() -> temperature().equals("25"));
        controllerOut.write("5F40>".getBytes());
        idleUntil(() -> temperature().equals("35"));
    }

    @Test
    public void pump_buttons_send_commands_for_checked_zones_once_linked() throws Exception {
        activity.findViewById(R.id.buttonPumpOn).performClick();
        // Before any link, the press gives no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        InputStream controllerIn = shadowOf(connect()).getOutputStreamSink();
        ((CheckBox) activity.findViewById(R.id.checkBoxZoneA)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBoxZoneC)).setChecked(true);
        activity.findViewById(R.id.buttonPumpOn).performClick();
        // Zones A and C checked give A1 B0 C1, with P1 for on and P0 for off, each line ended by a
        // newline. Reading available() bytes works because the command is written during the
        // click, before the assert.
        assertEquals("<P1A1B0C1>\n", new String(controllerIn.readNBytes(controllerIn.available())));
        activity.findViewById(R.id.buttonPumpOff).performClick();
        assertEquals("<P0A1B0C1>\n", new String(controllerIn.readNBytes(controllerIn.available())));
    }

    @Test
    public void bad_address_is_refused() {
        ((EditText) activity.findViewById(R.id.editTextBluetoothAddress)).setText("00:11:22");
        activity.findViewById(R.id.buttonConnect).performClick();

        assertEquals("Not a Bluetooth address: 00:11:22", ShadowToast.getTextOfLatestToast());
        // The refused address starts no connect thread and saves nothing, so the config read gives
        // null.
        assertNull(activity.connectThread);
        assertNull(activity.utilityFunctions.read_bluetooth_configuration_data());
    }

    // A device whose socket can't be made, as when Bluetooth is off.
    @Implements(BluetoothDevice.class)
    public static class ShadowSocketlessDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The connect thread has to turn this IOException into the failure toast.
            throw new IOException("no socket");
        }
    }

    @Test
    @Config(shadows = ShadowSocketlessDevice.class)
    public void connect_without_socket_fails() throws Exception {
        ((EditText) activity.findViewById(R.id.editTextBluetoothAddress)).setText(ADDRESS);
        activity.findViewById(R.id.buttonConnect).performClick();

        // The toast comes from the connect thread, so the main looper is idled until it shows.
        idleUntil(() -> "FAILED to connect".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void lost_link_starts_a_new_connect() throws Exception {
        BluetoothSocket first = connect();
        // Kept to tell when the handler has started a new connect thread after the loss.
        separateClassConnectThread firstConnect = activity.connectThread;

        // The controller sends one frame and goes away: its writer thread ends, and the read fails.
        Thread controller = new Thread(() -> {
            try {
                shadowOf(first).getInputStreamFeeder().write("<S77F40>".getBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        controller.start();
        // join makes sure the frame was written and the writer thread is gone before waiting.
        controller.join();
        idleUntil(() -> activity.connectThread != firstConnect);

        // The loss cleared the ready flag, and the reconnect notice shows while the new connect
        // runs.
        assertFalse(activity.btStreamSetupComplete);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewBluetoothReconnectStatus).getVisibility());
    }

    @Test
    public void link_lost_after_leaving_is_not_connected_again() throws Exception {
        connect();
        separateClassConnectThread firstConnect = activity.connectThread;
        controller.destroy();

        // On a device, onDestroy's close fails the blocked read, and the thread reports the loss.
        activity.handler.sendMessage(new Message());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.btStreamSetupComplete);
        // The destroyed activity started no new connect thread.
        assertSame(firstConnect, activity.connectThread);
    }
}
