/*
 * Runs as a background thread that owns a connected Bluetooth socket and reads text frames of the
 * form "<S...F...>". The value between S and F is converted from Fahrenheit to whole Celsius
 * degrees and shown in a TextView on the activity's UI thread. The constructor gets both socket
 * streams and posts a Handler message with arg1 1 when that succeeds. run() keeps adding incoming
 * bytes to a shared buffer until a complete frame is present, and stops once either flag is
 * cleared by close_connection() or by a read failure. write() sends bytes out on the same socket.
 */
package wellaro.com.thingspeak_interfacing;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class separateClassThreadConnected extends Thread {
    private final BluetoothSocket connectedBluetoothSocket;
    private final InputStream connectedInputStream;
    private final OutputStream connectedOutputStream;

    /**
     * Posted once by the constructor, with arg1 1, to report that both streams were obtained.
     */
    Message msg1 = new Message();
    /**
     * Holds received text across reads so a frame split over several reads is still parsed whole.
     * It is seeded with "<" so text that arrives before the first real '<' counts as the start of
     * a frame.
     */
    StringBuffer strReceived = new StringBuffer(25);
    boolean isConnected;
    boolean keep_running;
    private Handler mmHandler;
    private Activity activity;
    //The constructor. Opens the streams of the connected socket
    public separateClassThreadConnected(Activity myActivity, BluetoothSocket socket, Handler handler) {
        connectedBluetoothSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        activity = myActivity;
        mmHandler = handler;
        isConnected = false;
        keep_running = true;
        strReceived.append("<");

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = connectedBluetoothSocket.getInputStream();
            Log.d("Bluetooth InStream", String.valueOf(tmpIn));
            tmpOut = connectedBluetoothSocket.getOutputStream();

            msg1.arg1 = 1;
            mmHandler.sendMessage(msg1);
            // Reached only if both stream calls succeed. Otherwise the flag stays false and run()
            // exits at once without touching the null streams.
            isConnected = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Bluetooth Stream", "In/Out stream err");
        }
        connectedInputStream = tmpIn;
        connectedOutputStream = tmpOut;
    }

    //This runs in the background
    public void run() {
        byte[] buffer = new byte[64];
        int numbytes;
        int intStart, intEnd;
        String temp = "";
        String subString;
        String strTemperature;
        String strMoisture;
        int intIndexofS, intIndexofF, intIndexofEnd;

        // Keep listening to the InputStream while connected
        while (isConnected && keep_running) {
            try {
                // Read from the InputStream
                try {
                    // Blocks until data arrives and fills at most the 64-byte buffer, so one frame
                    // may take several passes.
                    numbytes = connectedInputStream.read(buffer);
                    temp = new String(buffer, 0, numbytes);
                } catch (IOException e) {
                    // Nothing new was read.
                    temp = "";
                    // Closing the connection clears both flags, so the loop ends after this pass.
                    // Because temp is empty, that pass only rechecks text already buffered.
                    close_connection();
                    connectedInputStream.close();
                    connectedOutputStream.close();
                    isConnected = false;

                    Message msg = new Message();
                    // arg1 0 tells the Handler the link was lost, the counterpart of the 1 sent by
                    // the constructor.
                    msg.arg1 = 0;
                    mmHandler.sendMessage(msg);

                    e.printStackTrace();
                    Log.d("Bluetooth Lost Conn Err", "Connection error");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tvBluetoothReconnStatus = (TextView) activity.findViewById(R.id.textViewBluetoothReconnectStatus);
                            tvBluetoothReconnStatus.setVisibility(View.VISIBLE);
                            tvBluetoothReconnStatus.setText("Reconnecting...");
                        }
                    });
                }


                strReceived.append(temp);
                intStart = strReceived.indexOf("<");
                intEnd = strReceived.indexOf(">");
                // Example: buffer "<S75F40>" gives S at 1, F at 4 and '>' at 7, so temperature is
                // "75" and moisture "40". Then (75-32)*5/9 is 23.88, which intValue() truncates to
                // 23.
                if (intEnd != -1 && intStart != -1) {
                    try {
                        subString = strReceived.substring(intStart, intEnd + 1);         //get complete string (start to end)
                        intIndexofS = subString.indexOf("S");
                        intIndexofF = subString.indexOf("F");
                        intIndexofEnd = subString.indexOf(">");
                        strTemperature = subString.substring(intIndexofS + 1, intIndexofF);           //get Temperature from S to F
                        strMoisture = subString.substring(intIndexofF + 1, intIndexofEnd);             //get Moisture From F to Angle bracket
                        Log.d("Bluetooth moisture", strTemperature);
                        Double fTemp = Double.valueOf(strTemperature);
                        fTemp = (fTemp - 32) * 5 / 9;
                        Integer iTemp = fTemp.intValue();
                        final String finalTemperature = String.valueOf(iTemp);
                        // Views may only be changed on the UI thread. The value is copied to a
                        // final local so the Runnable can capture it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView tvSetAirTemperature = (TextView) activity.findViewById(R.id.textViewAirTemperature);
                                tvSetAirTemperature.setText(finalTemperature);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Bluetooth FAIL", "fail");

                    }
                    try {
                        // Only the first frame is cleared. Bytes received after its '>' stay for
                        // the next pass.
                        strReceived.delete(0, intEnd + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Bluetooth delete failed", strReceived.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Msg Connection Error",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    //Sends data to the remote device
    public void write(byte[] buffer) {
        // Called from outside the reader thread. flush pushes the bytes out now, and an
        // IOException is only printed.
        try {
            connectedOutputStream.write(buffer);
            connectedOutputStream.flush();
            activity.runOnUiThread(new Runnable() {
                public void run()
                {

                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close_connection() {
        // Clearing both flags ends run() after its current pass. Closing the socket aborts a read
        // blocked in run(), which then takes the lost-connection path.
        try {
            keep_running = false;
            isConnected = false;
            connectedBluetoothSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
