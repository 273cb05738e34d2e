package wellaro.com.thingspeak_interfacing;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

/**
 * Connects the RFCOMM socket on a background thread, retrying every reconnectMilliSecondGap ms. On
 * success the socket is handed to mHandler as msg.obj.
 */
public class separateClassConnectThread extends Thread {
    private BluetoothSocket bluetoothSocket = null;
    private final BluetoothDevice bluetoothDevice;
    private Handler mHandler;
    private Activity activity_internal;
    int count = 1;
    int maxTries = 60;
    int reconnectMilliSecondGap = 2000;
    boolean keep_running;

    public separateClassConnectThread(Activity myActivity, BluetoothDevice device, UUID MY_UUID,
                                      Handler handler){
        activity_internal = myActivity;

        //to get access to the device class in the main activity
        // and also so i can use it later for certain functions
        bluetoothDevice = device;
        mHandler = handler;
        keep_running = true;

        try{
            bluetoothSocket = device
                    .createRfcommSocketToServiceRecord(MY_UUID);
        }catch(IOException e){/*do nothing*/}
    }

    @Override
    public void run() {

        /*
         * Make a boolean so it is easy to check if it succeeded or failed
         * in connecting.  try still tries until it connects or fails
         * and throws an IOException
         */
        boolean success = false;
        // keep_running is checked before each attempt, so close_connection stops further retries.
        // Without a socket there is nothing to connect, and the failure is shown below.
        while (!success && keep_running && bluetoothSocket != null) {
            try{
                Log.d("Bluetooth socketconn ", String.valueOf(bluetoothSocket));
                bluetoothSocket.connect();
                success = true;
                Log.d("Bluetooth socketconn ", "Success" + String.valueOf(success));

            } catch(IOException e){
                Log.d("Bluetooth socket fail", String.valueOf(count) );
                SystemClock.sleep(reconnectMilliSecondGap);
                // count starts at 1, so with maxTries 60 there are 60 failed attempts, each
                // followed by a 2 s sleep, about two minutes in total before giving up.
                if(count < maxTries){
                    //Now setup the runnable
                    count = count + 1;
                    // Views may only be touched on the UI thread.
                    activity_internal.runOnUiThread( new Runnable() {
                        public void run() {
                            TextView tvBluetoothReconnStatus =
                                    (TextView) activity_internal.
                                            findViewById(R.id.textViewBluetoothReconnectStatus);
                            tvBluetoothReconnStatus.
                                    setVisibility(View.VISIBLE);
                            tvBluetoothReconnStatus.
                                    setText("Reconnecting...");

                        }
                    });
                } else{
                    count = 0;
                    try {
                        bluetoothSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    break;
                }
            }
        }
        if(success) {
            // A connection that succeeds after close_connection was called is not passed on.
            if (keep_running) {
                String msgconnected = "connect successful:"
                        + "\nBluetoothSocket: " + bluetoothSocket
                        + "\nBluetoothDevice: " + bluetoothDevice;

                Log.d("Bluetooth Connected", msgconnected);
                Message msg = new Message();
                // The handler's receiver takes over the connected socket from here.
                msg.obj = bluetoothSocket;
                mHandler.sendMessage(msg);

                activity_internal.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        } else {
            // Shown after the retries run out, when no socket could be made, and when
            // keep_running was cleared before any connection succeeded.
            activity_internal.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity_internal, "FAILED to connect", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The flag is cleared before closing. Closing the socket makes a blocking connect() throw, and
     * the loop then exits instead of retrying.
     */
    public void close_connection() {
        try {
            keep_running = false;
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (IOException e) {
        }
    }
}
