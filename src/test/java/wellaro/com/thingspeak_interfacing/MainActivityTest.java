/*
 * Checks MainActivity's start-up requests and the time picker. It also holds idleUntil, the wait
 * the other test classes use for work done on the app's own threads. Start-up must ask for storage
 * permissions and Bluetooth only when they are missing, and must create the config folder. A
 * picked time must show as separate hour and minute.
 */
package wellaro.com.thingspeak_interfacing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Idles the main looper until the condition holds, while the app's threads work. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Robolectric runs main-looper messages only when idled, so results posted by background
        // threads need this loop; it fails with "timed out" after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked right after each idle, so a condition made true by the last idle still
            // passes before the deadline check.
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the app's threads time to run between idles.
            Thread.sleep(10);
        }
    }

    @Test
    public void start_opens_screen_asks_for_storage_and_bluetooth() {
        // Bluetooth is off and no storage permission is granted, so both requests are expected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewBluetoothReconnectStatus).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewAirTemperature).getVisibility());
        assertArrayEquals(UtilityFunctions.MY_MANIFEST_PERMISSIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // get_file_full_path("") is the config folder itself, which onCreate created.
        assertTrue(new UtilityFunctions(activity, activity).get_file_full_path("").isDirectory());
    }

    @Test
    public void start_with_storage_granted_and_bluetooth_on_asks_nothing() {
        // Granted beforehand, so the permission check passes and no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UtilityFunctions.MY_MANIFEST_PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void picked_time_shows_hour_and_minute() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonPickTime).performClick();
        // Lets the dialog fragment opened by the button appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Hour and minute show without zero padding: 7 and 5, not 07 and 05.
        assertEquals("7", ((TextView) activity.findViewById(R.id.tvHourView)).getText().toString());
        assertEquals("5", ((TextView) activity.findViewById(R.id.tvMinuteView)).getText().toString());
    }
}
