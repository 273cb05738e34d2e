/*
 * Holds a ThingSpeak channel's id, write and read keys and its eight field values. They are parsed
 * from a JSON object with the keys in headers plus a nested "data" object, and convert_to_json
 * writes them back in the same shape. The hhmm time in field 5 is split into hour and minute and
 * turned into start and stop seconds of the day, and setField5_time_hhmm and
 * setField7_duration_mins keep these derived values in step. The stop time needs the duration, and
 * the duration setter needs the start time, so the constructor fills field 7 before it calls the
 * field 5 setter.
 */
package wellaro.com.thingspeak_interfacing;

import org.json.JSONException;
import org.json.JSONObject;

public class ThingspeakChannel {
    private String channel_id;
    private String write_api;
    private String read_api;

    private Integer field1_pump_state;
    private Integer field2_battery_soc;
    private Double field3_temp_f;
    private Double field4_user_command;
    /**
     * hhmm text such as "1430" for 14:30; it is parsed as one whole integer, so it must hold
     * digits only.
     */
    private String field5_time_hhmm; //0-2359
    private Integer field6_dayofweek;
    private Integer field7_duration_mins;
    private String field8_who_updated;

    /**
     * Derived from field 5 by its setter; setting them directly changes neither field 5 nor the
     * start and stop seconds.
     */
    private Integer saved_hour;
    private Integer saved_minute;

    private Integer zone_number;
    /**
     * Seconds since midnight; the stop is the start plus the duration converted to seconds.
     */
    private Integer start_time_sec;
    private Integer stop_time_sec;

    private Boolean should_be_enabled_today;
    private Boolean activate_now;

    // headers to use for building JSON file
    String [] headers = {"channel_id", "write_api_key", "read_api_key"};

    public Integer calculate_saved_hour() {
    // Integer division drops the minutes, so "1430" gives 14 and "905" gives 9.
    int saved_hour_int =  Integer.valueOf(field5_time_hhmm) / 100;
        return saved_hour_int;
    }

    public Integer calculate_saved_minute() {
        // Subtracts the hundreds, so 1430 - 14 * 100 = 30.
        int saved_minute_int = Integer.valueOf(field5_time_hhmm) - calculate_saved_hour() * 100;
        return saved_minute_int;
    }

    public String create_hhmm_string() {
        // Rebuilds the hhmm number from the saved parts without zero padding, so 9:05 yields
        // "905", the same form that field 5 accepts.
        int hhmm_int = saved_hour * 100 + saved_minute;
        return String.valueOf(hhmm_int);
    }

    public Integer getSaved_hour() {
        return saved_hour;
    }

    public void setSaved_hour(Integer saved_hour) {
        this.saved_hour = saved_hour;
    }

    public Integer getSaved_minute() {
        return saved_minute;
    }

    public void setSaved_minute(Integer saved_minute) {
        this.saved_minute = saved_minute;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public String getWrite_api() {
        return write_api;
    }

    public void setWrite_api(String write_api) {
        this.write_api = write_api;
    }

    public String getRead_api() {
        return read_api;
    }

    public void setRead_api(String read_api) {
        this.read_api = read_api;
    }

    public Integer getField1_pump_state() {
        return field1_pump_state;
    }

    public void setField1_pump_state(Integer field1_pump_state) {
        this.field1_pump_state = field1_pump_state;
    }

    public Integer getField2_battery_soc() {
        return field2_battery_soc;
    }

    public void setField2_battery_soc(Integer field2_battery_soc) {
        this.field2_battery_soc = field2_battery_soc;
    }

    public Double getField3_temp_f() {
        return field3_temp_f;
    }

    public void setField3_temp_f(Double field3_temp_f) {
        this.field3_temp_f = field3_temp_f;
    }

    public Double getField4_user_command() {
        return field4_user_command;
    }

    public void setField4_user_command(Double field4_user_command) {
        this.field4_user_command = field4_user_command;
    }

    public String getField5_time_hhmm() {
        return field5_time_hhmm;
    }

    public void setField5_time_hhmm(String field5_time_hhmm) {
        this.field5_time_hhmm = field5_time_hhmm;
        // whenever hhmm is updated, update hour and minute data
        this.saved_hour = calculate_saved_hour();
        this.saved_minute = calculate_saved_minute();

        // also update start and stop in sec, whenever start time is updated
        this.start_time_sec = 3600 * saved_hour + 60 * saved_minute;
        // field7_duration_mins must already be set, since unboxing a null duration throws. For
        // example, "1430" with 15 minutes gives a start of 3600*14 + 60*30 = 52200 and a stop of
        // 52200 + 900 = 53100.
        this.stop_time_sec = this.start_time_sec + 60 * field7_duration_mins;
    }

    public Integer getField6_dayofweek() {
        return field6_dayofweek;
    }

    public void setField6_dayofweek(Integer field6_dayofweek) {
        this.field6_dayofweek = field6_dayofweek;
    }

    public Integer getField7_duration_mins() {
        return field7_duration_mins;
    }

    /**
     * Recomputes only the stop time, from the current start_time_sec, which the field 5 setter or
     * setStart_time_sec must have set first; the start is left unchanged.
     */
    public void setField7_duration_mins(Integer field7_duration_mins) {
        this.field7_duration_mins = field7_duration_mins;
        // whenever duration is updated, also update stop time
        this.stop_time_sec = this.start_time_sec + 60 * this.field7_duration_mins;
    }

    public String getField8_who_updated() {
        return field8_who_updated;
    }

    public void setField8_who_updated(String field8_who_updated) {
        this.field8_who_updated = field8_who_updated;
    }

    public Integer getZone_number() {
        return zone_number;
    }

    public void setZone_number(Integer zone_number) {
        this.zone_number = zone_number;
    }

    public Integer getStart_time_sec() {
        return start_time_sec;
    }

    public void setStart_time_sec(Integer start_time_sec) {
        // Touches neither stop_time_sec nor field 5; a later setField7_duration_mins call derives
        // the stop from this value.
        this.start_time_sec = start_time_sec;
    }

    public Integer getStop_time_sec() {
        return stop_time_sec;
    }

    public void setStop_time_sec(Integer stop_time_sec) {
        this.stop_time_sec = stop_time_sec;
    }

    public Boolean getShould_be_enabled_today() {
        return should_be_enabled_today;
    }

    public void setShould_be_enabled_today(Boolean should_be_enabled_today) {
        this.should_be_enabled_today = should_be_enabled_today;
    }

    public Boolean getActivate_now() {
        return activate_now;
    }

    public void setActivate_now(Boolean activate_now) {
        this.activate_now = activate_now;
    }

    public ThingspeakChannel(Integer zone_number, JSONObject json_data) throws JSONException{
        this.zone_number = zone_number;
        // The three headers keys must exist or get throws JSONException; any double quotes in the
        // values are stripped.
        this.channel_id = String.valueOf(json_data.get(headers[0])).replace("\"", "");
        this.write_api = String.valueOf(json_data.get(headers[1])).replace("\"", "");
        this.read_api = String.valueOf(json_data.get(headers[2])).replace("\"", "");

        JSONObject field_data = json_data.getJSONObject("data");

        // Each field value is read as text and then parsed, so a missing key throws JSONException,
        // and text like "1.5" in an integer field throws NumberFormatException.
        this.field1_pump_state = Integer.valueOf(field_data.get("field1").toString());
        this.field2_battery_soc = Integer.valueOf(field_data.get("field2").toString());
        this.field3_temp_f = Double.valueOf(field_data.get("field3").toString());
        this.field4_user_command= Double.valueOf(field_data.get("field4").toString());
        this.field5_time_hhmm = field_data.get("field5").toString();
        this.field6_dayofweek = Integer.valueOf(field_data.get("field6").toString());
        this.field7_duration_mins = Integer.valueOf(field_data.get("field7").toString());
        this.field8_who_updated = field_data.get("field8").toString();

        // field 5 based things
        this.should_be_enabled_today = false;
        // Field 7 is assigned above, before this call, because the setter needs the duration to
        // work out the stop time.
        setField5_time_hhmm(field5_time_hhmm); // method has been built to auto-update remaining variables

        this.activate_now = false;
    }

    // method to convert this object into a JSON object
    public JSONObject convert_to_json() throws JSONException {
        // Uses the same keys and nested "data" layout that the constructor reads, with every field
        // value stored as a string, so while every field holds a value the result can be passed
        // back to the constructor.
        JSONObject channel_obj = new JSONObject();
        channel_obj.put(this.headers[0], getChannel_id());
        channel_obj.put(this.headers[1], getWrite_api());
        channel_obj.put(this.headers[2], getRead_api());

        JSONObject field_array = new JSONObject();
        field_array.put("field1", String.valueOf(getField1_pump_state()));
        field_array.put("field2", String.valueOf(getField2_battery_soc()));
        field_array.put("field3", String.valueOf(getField3_temp_f()));
        field_array.put("field4", String.valueOf(getField4_user_command()));
        field_array.put("field5", String.valueOf(getField5_time_hhmm()));
        field_array.put("field6", String.valueOf(getField6_dayofweek()));
        field_array.put("field7", String.valueOf(getField7_duration_mins()));
        field_array.put("field8", String.valueOf(getField8_who_updated()));

        channel_obj.put("data", field_array);

        return channel_obj;
    }

}
