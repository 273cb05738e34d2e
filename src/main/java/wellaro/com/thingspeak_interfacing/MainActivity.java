/*
 * Runs the pump controller's screen. A Connect press checks and saves the Bluetooth address, then
 * connect starts a connect thread that reports back through handler. The handler starts the
 * connected thread on the socket it receives and marks the link ready when the streams open. On a
 * loss it connects again to the saved address, unless the activity is destroyed. The pump buttons
 * hand the connected thread, the ready flag and the checked zones to UtilityFunctions. Create
 * channel runs ThingspeakMaster_AsyncTask with this activity as delegate, so processFinish saves
 * the new channel.
 */
package wellaro.com.thingspeak_interfacing;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pump controller's screen: picks the pump time, connects to the controller over Bluetooth,
 * sends pump commands and creates ThingSpeak channels.
 */
public class MainActivity extends Activity implements AsyncResponse {
    // serial port profile, the controller's Bluetooth serial link
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    UtilityFunctions utilityFunctions;
    BluetoothAdapter bluetoothAdapter;
    separateClassConnectThread connectThread;
    separateClassThreadConnected connectedThread;
    /**
     * Set only by handler: true when a connected thread reports its streams open, false after a
     * loss, and passed to both pump commands.
     */
    boolean btStreamSetupComplete = false;

    EditText editTextBluetoothAddress;
    EditText editTextChannelName;
    CheckBox checkBoxZoneA;
    CheckBox checkBoxZoneB;
    CheckBox checkBoxZoneC;

    // Receives the connected socket (msg.obj), streams open (arg1 1) and link lost (arg1 0).
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The connect thread sends the socket; the connected thread gets this same handler so
            // its stream reports come back here.
            if (msg.obj instanceof BluetoothSocket) {
                connectedThread = new separateClassThreadConnected(MainActivity.this,
                        (BluetoothSocket) msg.obj, this);
                connectedThread.start();
            } else if (msg.arg1 == 1) {
                btStreamSetupComplete = true;
                findViewById(R.id.textViewBluetoothReconnectStatus).setVisibility(View.INVISIBLE);
            } else {
                // Any message that carries no socket and has an arg1 other than 1 counts as a lost
                // link, an empty Message included.
                btStreamSetupComplete = false;
                // A link that onDestroy closed is not connected again.
                if (!isDestroyed()) {
                    // Reconnects to the address read from the config file, which is the one last
                    // saved by Connect, not whatever the text field holds now.
                    connect(utilityFunctions.read_bluetooth_configuration_data());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        utilityFunctions = new UtilityFunctions(this, this);
        // Permissions are requested only when the check fails, so an app that already has them
        // asks nothing.
        if (!utilityFunctions.verifyStoragePermissions()) {
            utilityFunctions.requestPermissions();
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When the adapter is off, this leads to a request to turn Bluetooth on.
        utilityFunctions.checkBTState(bluetoothAdapter);
        // Creates the config folder under Downloads before any config read or write; mkdirs just
        // returns false when the folder already exists.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                UtilityFunctions.config_folder_name).mkdirs();

        editTextBluetoothAddress = (EditText) findViewById(R.id.editTextBluetoothAddress);
        editTextChannelName = (EditText) findViewById(R.id.editTextChannelName);
        checkBoxZoneA = (CheckBox) findViewById(R.id.checkBoxZoneA);
        checkBoxZoneB = (CheckBox) findViewById(R.id.checkBoxZoneB);
        checkBoxZoneC = (CheckBox) findViewById(R.id.checkBoxZoneC);
        // Fills the field with the saved address so a restart shows the last one used.
        editTextBluetoothAddress.setText(utilityFunctions.read_bluetooth_configuration_data());

        findViewById(R.id.buttonPickTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerFragment().show(getFragmentManager(), "timePicker");
            }
        });
        findViewById(R.id.buttonConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = editTextBluetoothAddress.getText().toString();
                // checkBluetoothAddress accepts only six colon-separated uppercase hex pairs, so
                // "00:11:22" or a lowercase address is refused before anything is saved or a
                // thread is started.
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    Toast.makeText(MainActivity.this, "Not a Bluetooth address: " + address,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saved before connecting so a reconnect after a later loss uses this same
                // address.
                utilityFunctions.write_bluetooth_config_to_file(address);
                connect(address);
            }
        });
        findViewById(R.id.buttonPumpOn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zones are read at the moment of the press, so boxes changed after connecting
                // still count.
                utilityFunctions.fcnStartPump(connectedThread, btStreamSetupComplete, selected_zones());
            }
        });
        findViewById(R.id.buttonPumpOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utilityFunctions.fcnStopPump(connectedThread, btStreamSetupComplete, selected_zones());
            }
        });
        findViewById(R.id.buttonCreateChannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the task starts, so with no network nothing is sent and nothing
                // is saved.
                if (!utilityFunctions.isNetworkAvailable()) {
                    Toast.makeText(MainActivity.this, "No network.", Toast.LENGTH_SHORT).show();
                    return;
                }
                ThingspeakMaster_AsyncTask task = new ThingspeakMaster_AsyncTask();
                task.delegate = MainActivity.this;
                // The task takes the channel name first and then the command; it reports back
                // through processFinish.
                task.execute(new String[]{editTextChannelName.getText().toString(), "create_channel"});
            }
        });
    }

    void connect(String address) {
        connectThread = new separateClassConnectThread(this, bluetoothAdapter.getRemoteDevice(address),
                MY_UUID, handler);
        connectThread.start();
    }

    // 1 or 0 for zones A, B and C, in the order of the pump command
    Integer[] selected_zones() {
        // For example, zones A and C checked give {1, 0, 1}.
        return new Integer[]{checkBoxZoneA.isChecked() ? 1 : 0, checkBoxZoneB.isChecked() ? 1 : 0,
                checkBoxZoneC.isChecked() ? 1 : 0};
    }

    // The new channel's id and keys are added to the config file.
    @Override
    public void processFinish(String[] output) {
        try {
            // output[0] is the server's JSON for the new channel, wrapped in a one-element array
            // because appending takes an array. Text that isn't JSON leaves the config unchanged.
            utilityFunctions.append_json_array_config_data(new JSONArray().put(new JSONObject(output[0])));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (connectThread != null) {
            // Null when Connect was never pressed. A loss reported after this close is handled on
            // the main looper once onDestroy returns, when isDestroyed is already true.
            connectThread.close_connection();
        }
        if (connectedThread != null) {
            connectedThread.close_connection();
        }
        super.onDestroy();
    }
}
