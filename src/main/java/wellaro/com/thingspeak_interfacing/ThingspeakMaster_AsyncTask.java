package wellaro.com.thingspeak_interfacing;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a channel with a POST request. It hands the delegate an array: the config JSON (id and
 * keys), or "null" when the request or its parsing failed, "empty", and the second input passed
 * back unchanged.
 */
public class ThingspeakMaster_AsyncTask extends AsyncTask<String[], Void, String[]> {
    /**
     * This must be assigned before execute, because onPostExecute calls it without a check.
     */
    public AsyncResponse delegate = null;
    // do stuff in background
    @Override
    protected String[] doInBackground(String[]... inputData) {

        // output object
        JSONObject ts_config_data = null;

        // inputData[0] must hold at least two strings: the channel name and a value returned as
        // outArray[2].
        String channel_name = inputData[0][0].toString();
        String stringMyProcessResponse = inputData[0][1].toString();
        String request_address = UtilityFunctions.thingspeak_server + "/channels.json";

        // data to be passed in the post request (if available)
        JSONObject channel_data = new JSONObject();

        try {
            channel_data.put("api_key","YOUR_THINGSPEAK_USER_API_KEY");
            channel_data.put("description", "TerraceDrip Channel");
            channel_data.put("field1", "PumpState // 0 - 1"); //On or Off
            channel_data.put("field2", "Battery SOC// 0-100%"); //battery soc
            channel_data.put("field3", "Temp_Farenheit // 0 - 100"); //temp in farenheit
            channel_data.put("field4", "USer Command // 0,1,2"); //user command value (0 - I want off state, 1 - I want on state, 2 - whatever the state is right now)
            channel_data.put("field5", "HH:MM // 0000_2359"); //hhmm time of user command (4 digits)
            // there's only one hhmm for field 5, and it stores in it a = (hour * 100 + minute) value
            channel_data.put("field6", "S_Mo_Tu _W_T_Fr_Sa// 0 - 127"); //day of week (7 digits)
            channel_data.put("field7", "HowLong// 0 - 59"); //duration of water on
            channel_data.put("field8", "WhoChangedTheValue?");
            channel_data.put("name", channel_name);
            channel_data.put("public_flag", "false"); //public

            String data = channel_data.toString();

            try {
                URL url = new URL(request_address);

                try {
                    HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();

                    httpcon.setDoOutput(true);
                    httpcon.setRequestProperty("Content-Type", "application/json");
                    httpcon.setRequestProperty("Accept", "application/json");
                    httpcon.setRequestMethod("POST");
                    httpcon.connect();

                    //Write
                    OutputStream os = httpcon.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data);
                    // The request body is closed before the response is read, so the full body has
                    // been sent.
                    writer.close();
                    os.close();

                    //Read
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

                    String line = null;
                    StringBuilder sb = new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    br.close();
                    String result = sb.toString();

                    // A body that is not JSON throws JSONException, which the outer catch handles.
                    JSONObject out_data = new JSONObject(result);

                    // the response carries the channel's api keys, so only the id is logged
                    Log.d("adb-json_http_resp", String.valueOf(out_data.opt("id")));

                    // create and return the ts_config segment
                    String write_key = "";
                    String read_key = "";

                    // Any key whose write_flag is not "true" is taken as the read key. If there
                    // are several, the last one wins.
                    JSONArray keys_array = out_data.getJSONArray("api_keys");
                    for (int i = 0; i < keys_array.length(); i++) {
                        JSONObject api_obj = (JSONObject) keys_array.get(i);

                        if (api_obj.get("write_flag").toString().equals("true")) {
                            // then this is the write API, store it into write key
                            write_key = api_obj.get("api_key").toString();

                        } else {
                            // this is for read, store it into read key
                            read_key = api_obj.get("api_key").toString();
                        }
                    }

                    // build descriptor config data
                    ts_config_data = new JSONObject();

                    // headers to use
                    String [] headers = {"channel_id", "write_api_key", "read_api_key"};
                    // The id keeps whatever JSON type the response uses. ThingspeakChannel turns
                    // it into a string.
                    ts_config_data.put(headers[0], out_data.get("id"));
                    ts_config_data.put(headers[1], write_key);
                    ts_config_data.put(headers[2], read_key);


                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch(JSONException e) {
            e.printStackTrace();
        }

        //return
        String[] outArray = new String[3];
        // ts_config_data is non-null here only when the request and all parsing succeeded.
        outArray[0] = String.valueOf(ts_config_data);
        outArray[1] = "empty";
        outArray[2] = stringMyProcessResponse;

        return outArray;
    }

    // what to do with data in output
    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);
        // This runs on the UI thread with the array returned from doInBackground.
        delegate.processFinish(result);

    }
}
