package wellaro.com.thingspeak_interfacing;

/**
 * Receives the result of ThingspeakMaster_AsyncTask on the UI thread.
 */
public interface AsyncResponse {
    void processFinish(String[] output);
}
