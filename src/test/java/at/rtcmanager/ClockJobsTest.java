package at.rtcmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClockJobsTest extends AppTestSupport {


	private TextView timeView() {
		return view(R.id.textViewTime);
	}

	/** Picks a day in the calendar as a tap on it does. */
	private void pickDay(int year, int month, int day) {
		CalendarView calendar = view(R.id.calendarViewRtc);
		Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
		CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
		listener.onSelectedDayChange(calendar, year, month, day);
	}

	private int messageCount() {
		return ((ListView) view(R.id.listViewMessage)).getAdapter().getCount();
	}

	@Test
	public void tabShowsTheTimeAndPickingADayStoresIt() {
		start();
		Time now = new Time();
		now.setToNow();
		assertEquals(String.format("%02d:%02d", now.hour, now.minute), timeView().getText().toString().substring(0, 5));
		assertTrue(timeView().getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(Calendar.MONDAY, ((CalendarView) view(R.id.calendarViewRtc)).getFirstDayOfWeek());

		pickDay(2026, Calendar.DECEMBER, 15); // a Tuesday
		assertArrayEquals(new Integer[] { 15, 12, 2026, 349, 1 }, new Integer[] { RtcFragment.time[RtcFragment.DAYOFMONTH],
				RtcFragment.time[RtcFragment.MONTH], RtcFragment.time[RtcFragment.YEAR],
				RtcFragment.time[RtcFragment.DAYOFYEAR], RtcFragment.time[RtcFragment.DAYOFWEEK] });
		pickDay(2026, Calendar.DECEMBER, 13); // a Sunday
		assertEquals(6, (int) RtcFragment.time[RtcFragment.DAYOFWEEK]);
		pickDay(2026, Calendar.DECEMBER, 14); // a Monday
		assertEquals(0, (int) RtcFragment.time[RtcFragment.DAYOFWEEK]);
	}

	private String shownTime() {
		return String.format("%02d:%02d:%02d", RtcFragment.time[RtcFragment.HOUR], RtcFragment.time[RtcFragment.MINUTE],
				RtcFragment.time[RtcFragment.SECOND]);
	}

	@Test
	public void getTimeShowsAndAutosendsTheTime() throws Exception {
		startConnected();
		activity.onDialogPositiveClick(null, 1, 2, 3);
		assertEquals("01:02:03", timeView().getText().toString());
		view(R.id.buttonGetTime).performClick();
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), (int) RtcFragment.time[RtcFragment.HOUR]);
		assertEquals(shownTime(), timeView().getText().toString());
		assertEquals(0, available(socket));

		// a day picked before is replaced by today's date, which the calendar shows too
		pickDay(2020, Calendar.JANUARY, 1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_autosend_time", true).commit();
		view(R.id.buttonGetTime).performClick();
		byte[] sent = received(socket, 10);
		assertEquals((int) RtcFragment.time[RtcFragment.SECOND], sent[0]);
		assertEquals((int) RtcFragment.time[RtcFragment.HOUR], sent[2]);
		Calendar today = Calendar.getInstance();
		assertArrayEquals(new int[] { today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.YEAR) }, new int[] { sent[3], sent[5], (sent[8] & 0xFF) | sent[9] << 8 });
	}

	@Test
	public void timeChooserSetsTheTimeAndCancelKeepsIt() {
		start();
		timeView().performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = dialog.findViewById(R.id.timePicker1);
		assertTrue(picker.is24HourView());
		picker.setHour(21);
		picker.setMinute(7);
		((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(9);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
		assertEquals("21:07:09", timeView().getText().toString());
		assertEquals(21, (int) RtcFragment.time[RtcFragment.HOUR]);

		timeView().performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) second.findViewById(R.id.timePicker1)).setHour(3);
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> true);
		assertEquals("21:07:09", timeView().getText().toString());
	}

	@Test
	public void sendTimeWritesEachModesBytes() throws Exception {
		startConnected();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		pickDay(2026, Calendar.DECEMBER, 15);
		activity.onDialogPositiveClick(null, 13, 45, 30);
		byte[] packet = { 30, 45, 13, 15, 1, 12, 0x5D, 0x01, (byte) 0xEA, 0x07 };
		String text = "30\n45\n13\n15\n1\n12\n349\n2026\n";
		// mode, bytes the device receives, log entries in Messages
		Object[][] cases = { { "10Byte", packet, 1 }, { "10Bytesplit", packet, 8 },
				{ "Bytewisesplit", text.getBytes(), 8 }, { "Text", text.getBytes(), 1 } };
		for (Object[] c : cases) {
			prefs.edit().putString("pref_key_mode_sentTime", (String) c[0]).commit();
			int before = messageCount();
			view(R.id.buttonSendTime).performClick();
			byte[] expected = (byte[]) c[1];
			assertArrayEquals((String) c[0], expected, received(socket, expected.length));
			assertEquals((String) c[0], 0, available(socket));
			waitUntil(() -> true);
			assertEquals((String) c[0], before + (int) c[2], messageCount());
		}

		view(R.id.buttonDisconnect).performClick();
		waitUntil(() -> MainActivity.btservice.getState() == 0);
		view(R.id.buttonSendTime).performClick();
		assertEquals(string(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}

	private boolean trialShown() {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof TrialInfoFragment && f.isAdded())
				return true;
		return false;
	}

	private void closeTrial() {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof TrialInfoFragment)
				((TrialInfoFragment) f).dismiss();
		waitUntil(() -> !trialShown());
	}

	@Test
	public void afterTenDaysTheTrialDialogStopsSending() throws Exception {
		// first started eleven days ago; no licence file on removed storage
		app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
				.putLong("firstTime", System.currentTimeMillis() - Duration.ofDays(11).toMillis()).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		waitUntil(this::trialShown);
		closeTrial();

		connect(device("00:11:22:33:44:55", "Clock", true));
		socket = socket();
		view(R.id.buttonSendTime).performClick();
		waitUntil(this::trialShown);
		closeTrial();
		view(R.id.imageViewFileTransfer).performClick();
		waitUntil(this::trialShown);
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;)
			assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
		assertEquals(0, available(socket));
	}
}
