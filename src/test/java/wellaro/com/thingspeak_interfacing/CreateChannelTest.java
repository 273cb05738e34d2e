/*
 * Checks the Create channel flow against a local ThingSpeak server. Each test points the app's
 * static server address at a new server before building the activity, and stops the server
 * afterwards. Created channels must land in the config file in creation order, with the served id
 * and keys. A request the server rejects, and a missing network, must each leave no config file.
 */
package wellaro.com.thingspeak_interfacing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wellaro.com.thingspeak_interfacing.MainActivityTest.idleUntil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import thingspeak_standin.ThingSpeakServer;

@RunWith(RobolectricTestRunner.class)
public class CreateChannelTest {
    ThingSpeakServer server;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        server = new ThingSpeakServer(0);
        // Set before the activity is built so its requests go to this server.
        UtilityFunctions.thingspeak_server = server.url();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    void create(String name) {
        ((EditText) activity.findViewById(R.id.editTextChannelName)).setText(name);
        activity.findViewById(R.id.buttonCreateChannel).performClick();
    }

    int saved_channels() {
        try {
            JSONArray config = activity.utilityFunctions.read_thingspeak_configuration_data();
            // A missing config file reads as null, counted here as zero channels.
            return config == null ? 0 : config.length();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void created_channels_are_added_to_config() throws Exception {
        create("north beds");
        // Waiting for the first save before the second request keeps the two entries in creation
        // order.
        idleUntil(() -> saved_channels() == 1);
        create("south beds");
        idleUntil(() -> saved_channels() == 2);

        JSONArray config = activity.utilityFunctions.read_thingspeak_configuration_data();
        assertEquals("south beds", server.channels.get(1).getString("name"));
        for (int i = 0; i < 2; i++) {
            JSONObject served = server.channels.get(i);
            JSONObject saved = config.getJSONObject(i);
            // The served channel's id becomes channel_id, its first api key write_api_key and its
            // second read_api_key.
            assertEquals(served.getInt("id"), saved.getInt("channel_id"));
            assertEquals(served.getJSONArray("api_keys").getJSONObject(0).getString("api_key"),
                    saved.getString("write_api_key"));
            assertEquals(served.getJSONArray("api_keys").getJSONObject(1).getString("api_key"),
                    saved.getString("read_api_key"));
        }
    }

    @Test
    public void failed_request_saves_nothing() throws Exception {
        // The server answers 404 for this path.
        UtilityFunctions.thingspeak_server = server.url() + "/no-such-path";
        ThingspeakMaster_AsyncTask task = new ThingspeakMaster_AsyncTask();
        task.delegate = activity;
        // get() blocks until the background work ends; element 2 of the result echoes the command.
        assertEquals("create_channel", task.execute(new String[]{"north beds", "create_channel"}).get()[2]);
        // Runs the result delivery queued on the main looper, so any save would have happened by
        // now.
        shadowOf(Looper.getMainLooper()).idle();

        // The 404 answer must not create the config file.
        assertFalse(activity.utilityFunctions.get_file_full_path(UtilityFunctions.thingspeak_config_file_name).exists());
    }

    @Test
    public void no_network_posts_nothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes isNetworkAvailable false, so the press stops at the toast.
        shadowOf(manager).setActiveNetworkInfo(null);
        create("north beds");

        assertEquals("No network.", ShadowToast.getTextOfLatestToast());
        // Nothing reached the server and nothing was saved.
        assertTrue(server.channels.isEmpty());
        assertFalse(activity.utilityFunctions.get_file_full_path(UtilityFunctions.thingspeak_config_file_name).exists());
    }
}
