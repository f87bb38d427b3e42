package at.rtcmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * The Class TimeChooserFragment. This dialog shows the time picker for the
 * send-at-time mode. By clicking on OK, it sends the defined time to the
 * listener in the host activity.
 */
// Extend DialogFragment
public class TimeChooserFragment extends DialogFragment {

	/** The Interface NoticeDialogListener. */
	public interface NoticeDialogListener {

		/**
		 * On dialog positive click.
		 * 
		 * @param dialog
		 *            The Dialog
		 * @param hour
		 *            The hour
		 * @param minute
		 *            The minute
		 * @param second
		 *            The second
		 */
		public void onDialogPositiveClick(DialogFragment dialog, int hour, int minute, int second);
	}

	/** The Time Picker for the numbers of hour and minutes. */
	private TimePicker timepicker;

	/** The number picker for the number of seconds. */
	private NumberPicker numberpicker;

	/** The NoticeDialogListener (host activity) for the events. */
	NoticeDialogListener mListener;

	/** The View which contains the time picker. */
	private View dialog_timechooser;

	/**
	 * These are written only when the positive button is clicked, and then hold the values sent to
	 * the listener.
	 */
	private int hour, minute, second;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement NoticeDialogListener. Otherwise attaching fails with a
		// ClassCastException that names the activity.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate an NoticeDialogListener so we can send events to the host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog
		// layout
		dialog_timechooser = inflater.inflate(R.layout.dialog_timechooser, null);
		builder.setView(dialog_timechooser);
		// TimePicker Settings
		timepicker = (TimePicker) dialog_timechooser.findViewById(R.id.timePicker1);
		// The 24-hour view makes the displayed hour match the 0–23 value passed to the listener.
		timepicker.setIs24HourView(true);
		numberpicker = (NumberPicker) dialog_timechooser.findViewById(R.id.numberPicker1);
		// The seconds picker covers 0–59.
		numberpicker.setMaxValue(59);
		numberpicker.setMinValue(0);
		// All three pickers start at the current local time.
		Time mTime = new Time();
		mTime.setToNow();
		timepicker.setCurrentHour(mTime.hour);
		timepicker.setCurrentMinute(mTime.minute);
		numberpicker.setValue(mTime.second);

		// Add the buttons (Set)
		builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Get the values from the time picker
				hour = timepicker.getCurrentHour();
				minute = timepicker.getCurrentMinute();
				second = numberpicker.getValue();
				// Send the positive button event back to the host activity
				mListener.onDialogPositiveClick(TimeChooserFragment.this, hour, minute, second);
			}
		});

		// Add the buttons (Cancel)
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel closes the dialog without calling the listener. Only the positive button
				// reports a time.
				TimeChooserFragment.this.getDialog().cancel();
			}
		});

		// Return the created AlertDialog
		return builder.create();
	}
}
