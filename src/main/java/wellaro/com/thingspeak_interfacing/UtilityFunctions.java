/*
 * Helpers for a pump controller app that keep their configuration and logs as files in a
 * smart_drip folder under the public Downloads directory. They also build the pump command text
 * written through a Bluetooth connection thread, and turn ThingspeakChannel values into ThingSpeak
 * update URLs and JSON log entries. The channel configuration file holds a JSON array of channel
 * objects. Each zone's log file holds a JSON object with a write_api_key and an updates array that
 * grows by one entry per write. Toasts, system services, permission requests and settings calls go
 * through the stored Activity and Context, so those methods need the two-argument constructor.
 * Many I/O failures are caught and printed, and the method then returns null or its default value
 * instead of throwing.
 */
package wellaro.com.thingspeak_interfacing;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityFunctions{
    /**
     * Target for toasts, permission requests, finish() and content resolver access; null when the
     * no-argument constructor is used.
     */
    private Activity mActivity;
    /**
     * Used for system services, startActivity and permission checks; null when the no-argument
     * constructor is used.
     */
    private Context mContext;
    public final static int REQUEST_DESIRED_PERMISSIONS_ID = 1;
    /**
     * Storage permissions checked by hasPermissions and requested together by requestPermissions.
     */
    public static String[] MY_MANIFEST_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String config_folder_name = "smart_drip";
    public static String bluetooth_config_file_name = "bluetooth_config.csv";
    /**
     * Holds the JSON array of all channel configurations, read whole and rewritten whole.
     */
    public static String thingspeak_config_file_name = "smart_drip_config.txt";
    /**
     * Template name only: get_logfile_name inserts the zone number before the extension, so no
     * file with this exact name is written by the log methods.
     */
    public static String log_config_file_name = "log_data.txt";
    public static String thingspeak_server = "https://api.thingspeak.com";

    /**
     * Static, so it is shared by every instance; it must stay at or below the eight names in
     * my_zone_names, or the command loops index past that array.
     */
    private static Integer current_arduino_zones = 3; // number of zones sent in each pump command
    /**
     * Letter prefixes for each zone in a pump command: zone index 0 is A, 1 is B, and so on.
     */
    String[] my_zone_names = new String[]{"A","B","C","D","E","F","G","H"};

    public UtilityFunctions() {
    }

    public UtilityFunctions(Activity myActivity, Context myContext) {
        mActivity = myActivity;
        mContext = myContext;
    }

    /**
     * Returns the parsed configuration array, or null when the file is missing (after a toast) or
     * cannot be read; malformed JSON throws JSONException to the caller.
     */
    public JSONArray  read_thingspeak_configuration_data() throws JSONException {
        JSONArray input_config_array = null;
        File config_path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator +  this.config_folder_name);
        File config_file = new File(config_path, this.thingspeak_config_file_name);
        Boolean config_file_exists_flag = config_file.exists();
        String json;
        if (config_file_exists_flag){
            try {
                InputStream  is = new FileInputStream(config_file);
                // Sizes the buffer from available() and fills it with a single read, so the whole
                // file is taken in one pass.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer, "UTF-8");
                input_config_array = new JSONArray(json);
            }catch(IOException ex) {
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(this.mActivity, "Can't read config file.", Toast.LENGTH_SHORT).show();
        }
        return input_config_array;

    }

    /**
     * Overwrites the Bluetooth config file with the given address as its entire content, creating
     * the folder first if needed.
     */
    public void write_bluetooth_config_to_file(String address) {

        this.verifyStoragePermissions();
        File config_path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator +  this.config_folder_name);

        //Now create the file in the above directory and write the contents into it
        boolean appdir_flag = true;
        if (!config_path.exists()) {
            // mkdirs returns false on failure, and then nothing is written and the user is told by
            // a toast.
            appdir_flag = config_path.mkdirs();
        }

        Log.d("mkdirs flag : ", String.valueOf(appdir_flag));
        if (appdir_flag) {
            File filePath = new File(config_path.toString(),this.bluetooth_config_file_name);

            Log.d("appdir path: ", config_path.getPath());
            Log.d("filepath: ", filePath.toString());
            try {
                FileWriter fWriter = new FileWriter(filePath);
                fWriter.write(address);
                fWriter.flush();
                fWriter.close();
                Toast.makeText(this.mActivity, " Bluetooth config saved.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("debug", "Bluetooth config could not be created.");
            Toast.makeText(mActivity, "Bluetooth config could not be created.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first line of the Bluetooth config file, normally the address saved by
     * write_bluetooth_config_to_file, or null if the file is missing or unreadable, because the
     * IOException is swallowed.
     */
    public String read_bluetooth_configuration_data() {

        this.verifyStoragePermissions();
        String my_address = null;
        File config_file = get_file_full_path(this.bluetooth_config_file_name);
        try {
            BufferedReader br = new BufferedReader(new FileReader(config_file));
            my_address = br.readLine();
            br.close();
        }catch (IOException ex){
        }
        return my_address;
    }

    /**
     * True only when there is an active network and it reports itself connected; no active network
     * gives null and so false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Pulls field1 to field8 out of a ThingSpeak JSON object into an eight-slot array, keeping
     * "-1" for any field that is empty or null.
     */
    public String[] fcn_parseJSON(String strJSON) {
        String field_key;
        //Initialize to whatever your limit is, here it is 8.
        String[] fieldDataOut = new String[]{"-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1"};
        try {
            JSONObject parentObject = new JSONObject(strJSON);
            //Initialize to whatever your limit is, here it is 8.
            for (int iField = 0; iField < 8; iField++) {
                field_key = "field" + String.valueOf(iField + 1);
                // getString throws JSONException for a missing key, which ends the loop, so that
                // field and every later one stay "-1".
                if (parentObject.getString(field_key) != null){
                    if (!parentObject.getString(field_key).isEmpty()
                            && !(parentObject.getString(field_key).equals("null"))) {
                        fieldDataOut[iField] = parentObject.getString(field_key);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fieldDataOut;
    }

    private void sendMessageOverBluetooth(separateClassThreadConnected myThreadConnected,
                                          String btCommand) {
        byte[] bytesToSend = btCommand.getBytes();
        myThreadConnected.write(bytesToSend);
    }

    /**
     * Sends a start frame only when the stream is set up. For example, with three zones and
     * array_to_send {1, 0}, the loop builds A1B0C0, and the frame is <P1A1B0C0> followed by a
     * newline.
     */
    public void fcnStartPump(separateClassThreadConnected myThreadConnected,
                             Boolean btStreamSetupComplete, Integer[] array_to_send) {
        if(btStreamSetupComplete){

            String strSolenoidInfo = "";
            for (int j = 0; j< current_arduino_zones; j++) {
                // Zones beyond the supplied array are padded with 0, and entries past
                // current_arduino_zones are never sent.
                if (j<array_to_send.length) {
                    strSolenoidInfo = strSolenoidInfo + my_zone_names[j] + array_to_send[j];
                } else {
                    strSolenoidInfo = strSolenoidInfo + my_zone_names[j] + String.valueOf(0);
                }
            }

            String strCommand = "<P1" + strSolenoidInfo + ">\n";

            Toast.makeText(mContext, "BT Cmd Send:" + strCommand, Toast.LENGTH_SHORT)
                    .show();
            sendMessageOverBluetooth(myThreadConnected, strCommand);
        }
    }

    /**
     * Same framing as fcnStartPump, but prefixed P0. With {0, 1, 1} and three zones the frame is
     * <P0A0B1C1> followed by a newline.
     */
    public void fcnStopPump(separateClassThreadConnected myThreadConnected,
                            Boolean btStreamSetupComplete, Integer[] array_to_send) {
        if(btStreamSetupComplete){
            String strSolenoidInfo = "";
            for (int j = 0; j< current_arduino_zones; j++) {
                if (j<array_to_send.length) {
                    strSolenoidInfo = strSolenoidInfo + my_zone_names[j] + array_to_send[j];
                } else {
                    strSolenoidInfo = strSolenoidInfo + my_zone_names[j] + String.valueOf(0);
                }

            }
            String strCommand = "<P0" + strSolenoidInfo + ">\n";
            Toast.makeText(mContext, "BT Cmd Send:" + strCommand, Toast.LENGTH_SHORT)
                    .show();
            sendMessageOverBluetooth(myThreadConnected, strCommand);
        }
    }

    /**
     * Treats the mask as one bit per Calendar.DAY_OF_WEEK value, bit (day minus 1). For example,
     * mask 0x22 is true on Monday (day 2, bit 0x02) and Friday (day 6, bit 0x20) and false on
     * every other day.
     */
    public boolean fcn_CheckIfPumpShouldStartToday(Calendar cal, int intRepresentationOfSelectedDays) {
        //Test whether today's bit is set in the selected days mask.
        //Day of week, 1=Sunday, 2=Monday ...
        boolean flagCheckDaysOfWeek = true;

        int intTest_1 = (0X01 & intRepresentationOfSelectedDays);
        int intTest_2 = 0X02 & intRepresentationOfSelectedDays;
        int intTest_3 = 0X04 & intRepresentationOfSelectedDays;
        int intTest_4 = 0X08 & intRepresentationOfSelectedDays;
        int intTest_5 = 0X10 & intRepresentationOfSelectedDays;
        int intTest_6 = 0X20 & intRepresentationOfSelectedDays;
        int intTest_7 = 0X40 & intRepresentationOfSelectedDays;

        // Calendar.DAY_OF_WEEK is always 1 to 7, so the default branch is reached only for values
        // outside that range.
        int curDay = cal.get(Calendar.DAY_OF_WEEK);

        switch (curDay) {
            case 1:
                flagCheckDaysOfWeek = intTest_1 == 0X01;
                break;
            case 2:
                flagCheckDaysOfWeek = intTest_2 == 0X02;
                break;
            case 3:
                flagCheckDaysOfWeek = intTest_3 == 0X04;
                break;
            case 4:
                flagCheckDaysOfWeek = intTest_4 == 0X08;
                break;
            case 5:
                flagCheckDaysOfWeek = intTest_5 == 0X10;
                break;
            case 6:
                flagCheckDaysOfWeek = intTest_6 == 0X20;
                break;
            case 7:
                flagCheckDaysOfWeek = intTest_7 == 0X40;
                break;
            default:
                flagCheckDaysOfWeek = false;
        }
        return flagCheckDaysOfWeek;
    }

    /**
     * Always returns null in the shown code, so getUserAccounts below always yields "noName".
     */
    public static Account getAccount(AccountManager accountManager) {
        return null;
    }
    public String getUserAccounts() {
        AccountManager accountManager = AccountManager.get(mContext);
        Account account = getAccount(accountManager);

        String out_account_name;
        if (account == null) {
            out_account_name = "noName";
        } else {
            out_account_name = account.name;
        }
        return out_account_name;
    }

    // Check whether all permissions set in "my_manifest_permissions" have been granted
    public static boolean hasPermissions(Context context) {
        // A null context skips every check and the method reports true.
        if (context != null && MY_MANIFEST_PERMISSIONS != null) {
            for (String permission : MY_MANIFEST_PERMISSIONS) {
                // Stops at the first permission not granted; all of MY_MANIFEST_PERMISSIONS must
                // be granted for a true result.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only checks the permissions and does not request them; requestPermissions shows the request,
     * and the answer arrives in the activity's callback under REQUEST_DESIRED_PERMISSIONS_ID.
     */
    public boolean verifyStoragePermissions() {
        boolean permission_flag = hasPermissions(mContext);
        return permission_flag;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(mActivity, MY_MANIFEST_PERMISSIONS,REQUEST_DESIRED_PERMISSIONS_ID);
    }

    /**
     * With no adapter the hosting activity is finished. If Bluetooth is turned off, the system
     * enable-Bluetooth request is started and the method returns at once, without waiting for the
     * user.
     */
    public void checkBTState(BluetoothAdapter btAdapter) {
        Intent myIntent = new Intent(mContext, mActivity.getClass());
        // Check for Bluetooth support and then check to make sure it is turned on
        // Emulator doesn't support Bluetooth and will return null
        if (btAdapter == null) {
            Toast.makeText(mContext, "ERROR - Device does not support bluetooth", Toast.LENGTH_SHORT)
                    .show();
            mActivity.finish();
        } else {
            if (!btAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivity(enableBtIntent);
            }
        }
    }

    /**
     * Appends one entry to the zone's log file, or starts a new log that holds write_key, then
     * rewrites the whole file with the result.
     */
    public void write_logdata_to_file(JSONObject field_object, int zone_number, String write_key) throws JSONException {
        // Write the log from the current field data
        this.verifyStoragePermissions();
        String name_current_logfile = get_logfile_name(zone_number);
        // Null here means the log file is missing or is not valid JSON, and both cases start a
        // fresh log with only this entry.
        JSONObject root_json = read_json_data(name_current_logfile);
        JSONArray update_array;

        if (root_json != null){
            // A log object without an updates array makes getJSONArray throw, and the exception
            // propagates to the caller.
            update_array = root_json.getJSONArray("updates"); // read the updates array
            //found a json array. Append this entry
            update_array.put(field_object);
        } else {
            //need to create a new json object
            root_json = create_first_entry(field_object, write_key);
        }

        File config_path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator + this.config_folder_name);
        File logfile_path = get_file_full_path(name_current_logfile);
        boolean flag_exist_config_folder = false;

        if (config_path.exists()) {
            flag_exist_config_folder = true;
        } else {
            // The folder is made only when the log has to be written; if mkdirs fails, the
            // in-memory update is lost.
            flag_exist_config_folder = config_path.mkdirs();
        }

        if (flag_exist_config_folder) {
            try {
                FileWriter fWriter = new FileWriter(logfile_path);
                fWriter.write(root_json.toString());
                fWriter.flush();
                fWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("debug", "logfile path cant be created.");
            Toast.makeText(mActivity, "logfile path cant be created.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits on a literal dot and uses the first two parts. For zone 2, "log_data.txt" becomes
     * ["log_data", "txt"], giving "log_data2.txt".
     */
    public String get_logfile_name(int zone_number) {
        String temp_name;
        String[] temp_array = this.log_config_file_name.split("\\.");
        temp_name = temp_array[0] + String.valueOf(zone_number) + "." +temp_array[1];
        return temp_name;
    }

    /**
     * Resolves a name inside Downloads/smart_drip without checking that the file or folder exists.
     */
    public File get_file_full_path(String file_name) {
        File config_path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator +  this.config_folder_name);
        File file_path = new File(config_path.toString(), file_name);
        return file_path;
    }

    /**
     * Builds the initial log object with write_api_key and an updates array holding the first
     * entry.
     */
    private JSONObject create_first_entry(JSONObject field_object, String write_key) throws JSONException {
        JSONObject root_json = new JSONObject();
        try {
            root_json.put("write_api_key", write_key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray my_array = new JSONArray();
        my_array.put(field_object);
        root_json.put("updates", my_array);
        return root_json;
    }

    /**
     * Builds one log entry from the channel. created_at is the calendar's time in the device's
     * default zone, and field1 to field8 are string forms of the channel getters.
     */
    public JSONObject create_json_field_data(Calendar cal, ThingspeakChannel current_channel) throws JSONException {
        JSONObject field_data = new JSONObject();
        //Set the date to the current date
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String formattedDate = df.format(cal.getTime());

        //Make the caclulation using time zone and day light saving
        //Create a Calendar with current time in the desired timezone
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        // The formatter uses the device's default zone, not the GMT calendar's, so the appended
        // offset, such as +0530, matches the zone used for formattedDate just above.
        String timeZone = new SimpleDateFormat("Z").format(calendar.getTime());

        field_data.put("created_at", formattedDate + timeZone);
        field_data.put("field1" ,   String.valueOf(current_channel.getField1_pump_state()));
        field_data.put("field2" ,   String.valueOf(current_channel.getField2_battery_soc()));
        field_data.put("field3" ,   String.valueOf(current_channel.getField3_temp_f()));
        field_data.put("field4" ,   String.valueOf(current_channel.getField4_user_command()));
        field_data.put("field5" ,   String.valueOf(current_channel.getField5_time_hhmm()));
        field_data.put("field6" ,   String.valueOf(current_channel.getField6_dayofweek()));
        field_data.put("field7" ,   String.valueOf(current_channel.getField7_duration_mins()));
        field_data.put("field8" ,   String.valueOf(current_channel.getField8_who_updated()));
        return field_data;
    }

    /**
     * Joins all lines without separators before parsing, then returns null when the file is
     * missing, unreadable or not a JSON object.
     */
    public JSONObject read_json_data(String file_name) {
        JSONObject my_json_object = null;
        File config_path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator + this.config_folder_name);
        File logfile_path = new File(config_path.toString(),file_name);
        if (logfile_path.exists()){
            try {
                StringBuilder jsonIn = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(logfile_path));


                String line;
                while ((line = br.readLine()) != null) {
                    jsonIn.append(line);
                }
                br.close();
                my_json_object = new JSONObject(jsonIn.toString());
            } catch(IOException ex){
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return my_json_object;
    }

    /**
     * A missing file makes delete() return false, so it is only logged as NOT deleted, with no
     * exception.
     */
    public void delete_file(String current_file_name) {
        File config_path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator +  this.config_folder_name);
        File current_file = new File(config_path, current_file_name);
        Boolean success = current_file.delete();
        if (success) {
            Log.d("adb-delete", current_file.toString() + "deleted");
        } else {
            Log.d("adb-delete", current_file.toString() + "NOT deleted");
        }

    }

    public String fcn_CreateStandardThingspeakWriteString(ThingspeakChannel current_channel) {
        String requestString = thingspeak_server + "/update.html?api_key="
                + current_channel.getWrite_api() + "&field1=" + current_channel.getField1_pump_state()+
                "&field2=" + current_channel.getField2_battery_soc() +"&field3=" +
                current_channel.getField3_temp_f() +"&field4=" + current_channel.getField4_user_command()+ "&field5=" +
                current_channel.getField5_time_hhmm() + "&field6=" + current_channel.getField6_dayofweek() + "&field7=" +
                current_channel.getField7_duration_mins() +"&field8=" + current_channel.getField8_who_updated();
        return requestString;
    }

    /**
     * Replaces the whole configuration file with the given array; unlike
     * write_bluetooth_config_to_file, it does not create the folder first.
     */
    public void write_json_array_config_data(JSONArray input_config_array) {
        File config_path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator +  this.config_folder_name);
        File config_file = new File(config_path, this.thingspeak_config_file_name);
        try {
            FileWriter fWriter = new FileWriter(config_file);
            fWriter.write(input_config_array.toString());
            fWriter.flush();
            fWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps channel order, so array index i holds all_channels[i] converted by convert_to_json.
     */
    public JSONArray create_json_array(ThingspeakChannel[] all_channels) throws JSONException {
        ThingspeakChannel current_channel;
        JSONArray input_config_array = new JSONArray();
        for (int i = 0; i< all_channels.length; i++) {
            current_channel = all_channels[i];
            JSONObject channel_obj = current_channel.convert_to_json();
            input_config_array.put(channel_obj);

        }
        return input_config_array;
    }

    /**
     * Adds only the first element of input_config_array to the stored configuration, then rewrites
     * the file with the combined array.
     */
    public void append_json_array_config_data(JSONArray input_config_array){
        File config_path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + File.separator +  this.config_folder_name);
        File config_file = new File(config_path, this.thingspeak_config_file_name);
        try {
            // A missing file shows the "Can't read config file." toast and returns null, which is
            // then replaced by an empty array so the first channel can still be saved.
            JSONArray prev_config_data = read_thingspeak_configuration_data();
            if (prev_config_data == null) {
                prev_config_data = new JSONArray();
            }
            // An empty input makes get(0) throw, and the catch below means nothing is written.
            prev_config_data.put(input_config_array.get(0));
            FileWriter fWriter = new FileWriter(config_file);
            fWriter.write(prev_config_data.toString());
            fWriter.flush();
            fWriter.close();
            Toast.makeText(mActivity, "Added config data.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver, so no
     * receiver stays registered. Level 45 of scale 100 gives 45.
     */
    public int getBatteryPercentage(Context context) {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // The float division keeps the fraction until the cast, which truncates. Level 2 of scale
        // 3 gives 66.67, returned as 66.
        float batteryPct = level * 100 / (float) scale;

        return (int) batteryPct;
    }

    /**
     * Clamps the value to the 0 to 255 range that SCREEN_BRIGHTNESS takes, so 300 becomes 255 and
     * -5 becomes 0.
     */
    public void set_brightness(int brightness){

        if (brightness < 0) {
            brightness = 0;
        }
        else if (brightness > 255) {
            brightness = 255;
        }

        // From Android M, writing system settings needs the user-granted write-settings
        // permission, which is checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(mContext)) {
                try {
                    ContentResolver cResolver = mActivity.getContentResolver();
                    // Switches to manual mode before writing the level, so that automatic
                    // brightness does not override it.
                    Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,
                            brightness);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without the permission, this opens the system screen to grant it for this
                // package, and the requested brightness is not applied in this call.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                // NEW_TASK lets the settings screen be started from mContext even when it is not
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } else {
            try {
                ContentResolver cResolver = mActivity.getContentResolver();
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,
                        brightness);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
