/*
 * Shows a time picker dialog that opens at the current time, and when a time is chosen writes the
 * hour and minute into text views of the host activity. onCreateDialog registers this fragment as
 * the dialog's listener, so the dialog calls onTimeSet with the selection.
 */
package wellaro.com.thingspeak_interfacing;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    TextView tvHourView;
    TextView tvMinuteView;
    TextView tvAmPm;

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //dynamically captures current time
        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(getActivity(), TimePickerDialog.THEME_HOLO_LIGHT, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        tpd.setTitle("Select pump switch on time");
        return tpd;

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // Views are looked up in the host activity on each selection, so that activity's layout
        // must contain these ids.
        tvHourView = (TextView) getActivity().findViewById(R.id.tvHourView);
        tvMinuteView = (TextView) getActivity().findViewById(R.id.tvMinuteView);
        tvAmPm = (TextView) getActivity().findViewById(R.id.tvAmPm);


        // Values are shown as plain numbers, so 7:05 in the evening appears as 19 and 5 whatever
        // the 12 or 24 hour display setting.
        tvHourView.setText(String.valueOf(hourOfDay));

        tvMinuteView.setText(String.valueOf(minute));

    }
}
