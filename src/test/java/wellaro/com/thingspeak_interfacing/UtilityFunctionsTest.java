/*
 * Exercises UtilityFunctions against a live MainActivity. It covers the channel config file
 * written, read, rewritten from ThingspeakChannel objects and appended to. It also checks
 * feed-entry parsing, the update URL, per-zone log files and the weekday mask. Battery level,
 * screen brightness and the network check round it out. channel_json builds one config entry in
 * the shape the file holds, and most tests go through it.
 */
package wellaro.com.thingspeak_interfacing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilityFunctionsTest {
    MainActivity activity;
    UtilityFunctions util;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        util = new UtilityFunctions(activity, activity);
    }

    /**
     * Builds one config entry: the id, write key "W" plus id, read key "R" plus id, and eight data
     * fields, with the start time as hhmm text in field5 and the duration in minutes in field7.
     */
    static JSONObject channel_json(Object id, String hhmm, String duration) throws Exception {
        JSONObject data = new JSONObject().put("field1", "1").put("field2", "80").put("field3", "77.0")
                .put("field4", "2").put("field5", hhmm).put("field6", "62").put("field7", duration)
                .put("field8", "app");
        return new JSONObject().put("channel_id", id).put("write_api_key", "W" + id)
                .put("read_api_key", "R" + id).put("data", data);
    }

    @Test
    public void channel_config_round_trips_through_the_file() throws Exception {
        // The int id 1001 still reads back as the string "1001".
        util.write_json_array_config_data(new JSONArray().put(channel_json(1001, "1430", "20"))
                .put(channel_json("1002", "705", "45")));
        JSONArray config = util.read_thingspeak_configuration_data();
        ThingspeakChannel first = new ThingspeakChannel(0, config.getJSONObject(0));
        ThingspeakChannel second = new ThingspeakChannel(1, config.getJSONObject(1));

        assertEquals("1001", first.getChannel_id());
        // "1430" splits into hour 14 and minute 30, and "705" into 7 and 5, with no leading zero
        // needed.
        assertEquals(14, (int) first.getSaved_hour());
        assertEquals(30, (int) first.getSaved_minute());
        // The start is 14 × 3600 + 30 × 60 = 52200 seconds; the stop adds field7's 20 minutes,
        // 1200 seconds, giving 53400.
        assertEquals(52200, (int) first.getStart_time_sec());
        assertEquals(53400, (int) first.getStop_time_sec());
        assertEquals(7, (int) second.getSaved_hour());
        assertEquals(5, (int) second.getSaved_minute());

        first.setSaved_hour(6);
        first.setSaved_minute(15);
        // The hour and minute setters are followed by an explicit field5 update;
        // create_hhmm_string writes 6:15 as "615".
        first.setField5_time_hhmm(first.create_hhmm_string());
        assertEquals("615", first.getField5_time_hhmm());
        // create_json_array turns the channels back into the file's array, replacing its contents.
        util.write_json_array_config_data(util.create_json_array(new ThingspeakChannel[]{first, second}));
        ThingspeakChannel reloaded = new ThingspeakChannel(0, util.read_thingspeak_configuration_data().getJSONObject(0));
        assertEquals("W1001", reloaded.getWrite_api());
        // 6 × 3600 + 15 × 60 = 22500, and 22500 + 1200 = 23700.
        assertEquals(22500, (int) reloaded.getStart_time_sec());
        assertEquals(23700, (int) reloaded.getStop_time_sec());
        // field3 keeps 77.0 through the round trip.
        assertEquals(77.0, reloaded.getField3_temp_f(), 0);

        // Appending keeps the two saved entries and adds the third at index 2.
        util.append_json_array_config_data(new JSONArray().put(channel_json("1003", "600", "10")));
        config = util.read_thingspeak_configuration_data();
        assertEquals(3, config.length());
        assertEquals("1003", config.getJSONObject(2).getString("channel_id"));
    }

    @Test
    public void missing_config_file_gives_null() throws Exception {
        assertNull(util.read_thingspeak_configuration_data());
        // Besides returning null, a missing file is reported with a toast.
        assertEquals("Can't read config file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feed_entry_fields_parse_with_minus_one_for_gaps() {
        assertArrayEquals(new String[]{"1", "2", "3", "4", "5", "6", "7", "8"}, util.fcn_parseJSON(
                "{\"field1\":\"1\",\"field2\":\"2\",\"field3\":\"3\",\"field4\":\"4\",\"field5\":\"5\","
                        + "\"field6\":\"6\",\"field7\":\"7\",\"field8\":\"8\"}"));
        // field2 empty, field3 null, field5 missing: the fields from field5 on stay "-1"
        assertArrayEquals(new String[]{"1", "-1", "-1", "4", "-1", "-1", "-1", "-1"}, util.fcn_parseJSON(
                "{\"field1\":\"1\",\"field2\":\"\",\"field3\":null,\"field4\":\"4\",\"field6\":\"6\"}"));
        // Text that isn't JSON leaves all eight values at "-1".
        assertArrayEquals(new String[]{"-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1"}, util.fcn_parseJSON("no json"));
    }

    @Test
    public void update_request_goes_to_the_server_setting() throws Exception {
        String server = UtilityFunctions.thingspeak_server;
        // The server setting is static, so it is restored in finally to keep other tests
        // unaffected.
        UtilityFunctions.thingspeak_server = "http://localhost:3000";
        try {
            // The URL is the server, /update.html, the write key and fields 1 to 8 in order;
            // field4's "2" comes out as "2.0".
            assertEquals("http://localhost:3000/update.html?api_key=W7&field1=1&field2=80&field3=77.0&field4=2.0"
                            + "&field5=1430&field6=62&field7=20&field8=app",
                    util.fcn_CreateStandardThingspeakWriteString(new ThingspeakChannel(0, channel_json(7, "1430", "20"))));
        } finally {
            UtilityFunctions.thingspeak_server = server;
        }
    }

    @Test
    public void zone_log_grows_by_one_update_each_write() throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.DECEMBER, 18, 14, 5, 0);
        // Index 2 picks the zone's log file, log_data2.txt.
        JSONObject entry = util.create_json_field_data(cal, new ThingspeakChannel(2, channel_json(7, "1430", "20")));
        // created_at begins with the calendar's time in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(entry.getString("created_at").startsWith("2026-12-18 14:05:00"));
        assertEquals("1430", entry.getString("field5"));
        assertEquals("log_data2.txt", util.get_logfile_name(2));

        util.write_logdata_to_file(entry, 2, "W7");
        JSONObject log = util.read_json_data("log_data2.txt");
        assertEquals("W7", log.getString("write_api_key"));
        // The first write creates the file with the key and a one-element updates array; the next
        // write appends rather than replaces.
        assertEquals(1, log.getJSONArray("updates").length());
        util.write_logdata_to_file(entry, 2, "W7");
        assertEquals(2, util.read_json_data("log_data2.txt").getJSONArray("updates").length());
        // Each zone index has its own file, so zone 1's log doesn't exist.
        assertNull(util.read_json_data("log_data1.txt"));

        // After deletion, reading gives null, as for a file never written.
        util.delete_file("log_data2.txt");
        assertNull(util.read_json_data("log_data2.txt"));
    }

    @Test
    public void pump_starts_only_on_days_in_the_mask() {
        Calendar friday = Calendar.getInstance();
        friday.set(2026, Calendar.DECEMBER, 18);
        Calendar saturday = Calendar.getInstance();
        saturday.set(2026, Calendar.DECEMBER, 19);
        Calendar sunday = Calendar.getInstance();
        sunday.set(2026, Calendar.DECEMBER, 20);

        // The three calendars are a Friday, Saturday and Sunday in a row. Mask 0x41 admits the
        // Saturday and Sunday and refuses the Friday, while 0x3E admits the Friday.
        assertTrue(util.fcn_CheckIfPumpShouldStartToday(sunday, 0x41));
        assertTrue(util.fcn_CheckIfPumpShouldStartToday(saturday, 0x41));
        assertFalse(util.fcn_CheckIfPumpShouldStartToday(friday, 0x41));
        assertTrue(util.fcn_CheckIfPumpShouldStartToday(friday, 0x3E));
    }

    @Test
    public void battery_percentage_comes_from_the_sticky_broadcast() {
        // With no battery broadcast sent yet, the level reads as 100.
        assertEquals(100, util.getBatteryPercentage(activity));
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        // Level 3 on scale 4 gives 3 × 100 / 4 = 75.
        assertEquals(75, util.getBatteryPercentage(activity));
    }

    @Test
    public void brightness_is_clamped_and_written_only_with_the_grant() throws Exception {
        shadowOf(activity).clearNextStartedActivities();
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Without the write-settings grant, set_brightness opens the system settings page for this
        // package instead of writing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        util.set_brightness(100);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:wellaro.com.thingspeak_interfacing", asked.getDataString());
        // The default -1 shows that no brightness value was written.
        assertEquals(-1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With the grant, 300 is clamped to 255 and the brightness mode is set to manual.
        util.set_brightness(300);
        assertEquals(255, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Below the range, -5 is clamped to 0.
        util.set_brightness(-5);
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void network_is_available_only_with_a_connected_network() {
        // Robolectric's default connectivity has a connected active network.
        assertTrue(util.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(util.isNetworkAvailable());
    }
}
