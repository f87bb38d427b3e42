/*
 * Exercises the message screen over a shadowed Bluetooth socket: outgoing text and its line
 * endings, incoming bytes and their timestamps, search, clear, copy, share and delete of selected
 * rows, saving and sharing the history file, speech input, and sending a file line by line with
 * cancel. Each test begins with startConnected() from the shared base. It then types into views or
 * clicks buttons and menu items, and reads back either the bytes that reach the socket or the rows
 * of the message list. Preferences are written with commit() right before the action that reads
 * them, so each case in the loops sees its own settings.
 */
package at.rtcmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.ShareActionProvider;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessageJobsTest.ShadowPackageMonitor.class)
public class MessageJobsTest extends AppTestSupport {

	/** The share provider's history watches packages through a call Robolectric lacks. */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class ShadowPackageMonitor {
		/**
		 * Registering and unregistering do nothing, so the package monitor that the share
		 * provider's history creates never touches the system under test.
		 */
		@Implementation
		protected void register(Context context, UserHandle user, Handler handler) {
		}

		@Implementation
		protected void unregister() {
		}
	}

	/**
	 * The app's default shared preferences, fetched again before each test. The loops write to
	 * them between sends.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUpPrefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private ListView messages() {
		return view(R.id.listViewMessage);
	}

	/**
	 * The newest row is the one at the last adapter position.
	 */
	private String lastMessage() {
		return (String) messages().getAdapter().getItem(messages().getAdapter().getCount() - 1);
	}

	/**
	 * Fills the input field and presses send, the same two steps a user takes.
	 */
	private void send(String text) {
		((EditText) view(R.id.editTextMessage)).setText(text);
		view(R.id.buttonSendMsg).performClick();
	}

	/**
	 * Finds the MessageFragment among the activity's support fragments by its type. Returns null
	 * when none is attached.
	 */
	private MessageFragment messageFragment() {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof MessageFragment)
				return (MessageFragment) f;
		return null;
	}

	@Test
	public void sendUsesTheLineEndingFromThePreferences() throws Exception {
		startConnected();
		send("hello");
		// The first send uses the default preferences: a newline is appended, so 5 characters of
		// text arrive as 6 bytes. The row starts with Phone and a two-digit hour and minute.
		assertArrayEquals("hello\n".getBytes(), received(socket, 6));
		assertTrue(lastMessage(), lastMessage().matches("Phone \\d\\d:\\d\\d:  hello\n"));

		// Each case is {newline option, add-newline flag, expected bytes}. Sending "a\nb" swaps
		// the inner newline for the chosen ending and adds one more at the end, so CRLF gives
		// a\r\nb\r\n (6 bytes). With the flag off the inner newline is dropped as well, and only
		// ab arrives.
		String[][] cases = { { "LF", "true", "a\nb\n" }, { "CR", "true", "a\rb\r" }, { "CRLF", "true", "a\r\nb\r\n" },
				{ "CR", "false", "ab" } };
		for (String[] c : cases) {
			prefs.edit().putString("pref_key_newline_option", c[0]).putBoolean("pref_key_add_newline",
					Boolean.parseBoolean(c[1])).commit();
			send("a\nb");
			// Reading exactly each case's length keeps one case's bytes apart from the next. The
			// check after the loop then proves that no extra bytes were sent.
			assertEquals(c[0] + c[1], c[2], new String(received(socket, c[2].length())));
		}
		assertEquals(0, available(socket));

		prefs.edit().putBoolean("pref_key_clear_text", true).commit();
		send("x");
		// With pref_key_clear_text on, the field is empty after the send.
		assertEquals("", ((EditText) view(R.id.editTextMessage)).getText().toString());

		// not connected: nothing is written
		view(R.id.buttonDisconnect).performClick();
		// Waits until the service reports state 0 after the disconnect button. Only after that
		// does a send show the not-connected toast.
		waitUntil(() -> MainActivity.btservice.getState() == 0);
		send("lost");
		assertEquals(string(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receivedBytesShowWithTheTimestampFromThePreferences() throws Exception {
		startConnected();
		// Each case is {timestamp option, add flag, pattern for the stamp}. Time gives hh:mm; Date
		// gives two digits, a dot, two digits, a dot and four digits; TimeDate gives both,
		// separated by a space. With the flag off the stamp is empty, so the row reads "Clock:
		// hi".
		String[][] cases = { { "Time", "true", "\\d\\d:\\d\\d" }, { "Date", "true", "\\d\\d\\.\\d\\d\\.\\d{4}" },
				{ "TimeDate", "true", "\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4}" }, { "Time", "false", "" } };
		for (String[] c : cases) {
			prefs.edit().putString("pref_key_timestamp_option", c[0]).putBoolean("pref_key_add_timestamp",
					Boolean.parseBoolean(c[1])).commit();
			// The count is taken before the bytes are fed, so the wait ends exactly when the row
			// for them has been added.
			int before = messages().getAdapter().getCount();
			// Bytes written to the feeder arrive on the socket as if the remote device had sent
			// them.
			shadowOf(socket).getInputStreamFeeder().write("hi".getBytes());
			waitUntil(() -> messages().getAdapter().getCount() == before + 1);
			assertTrue(c[0] + ": " + lastMessage(), lastMessage().matches("Clock " + c[2] + ":  hi"));
		}
	}

	@Test
	public void searchFiltersAndEmptyQueryRestores() throws Exception {
		startConnected();
		send("apple");
		send("banana");
		// The options menu is inflated by hand into a MenuBuilder to get the SearchView out of it.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();

		search.setQuery("banana", false);
		// The query banana leaves one matching row. An empty query brings back all three: the
		// connected row and both sent messages.
		waitUntil(() -> messages().getAdapter().getCount() == 1);
		assertTrue(lastMessage().contains("banana"));
		search.setQuery("", false);
		waitUntil(() -> messages().getAdapter().getCount() == 3);
	}

	@Test
	public void clearEmptiesTheList() throws Exception {
		startConnected();
		send("hello");
		view(R.id.buttonClearMessage).performClick();
		waitUntil(() -> messages().getAdapter().getCount() == 0);
	}

	@Test
	public void tapCopiesAndSelectionCopiesSharesAndDeletes() throws Exception {
		startConnected();
		send("one");
		send("two");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		// A plain tap copies the row's text plus a newline to the clipboard and shows a toast.
		clickItem(messages(), 1);
		assertEquals(string(R.string.copy_clipboard), ShadowToast.getTextOfLatestToast());
		assertEquals(messages().getAdapter().getItem(1) + "\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		MessageFragment fragment = messageFragment();
		longClickItem(messages(), 1);
		// The action mode, share provider and callback are private fragment fields read by
		// reflection, so renaming them breaks this test.
		ActionMode mode = ReflectionHelpers.getField(fragment, "mActionMode");
		assertNotNull(mode);
		clickItem(messages(), 1);
		clickItem(messages(), 2);
		// Checked rows are joined with a newline after each one. The same text is expected both in
		// the share intent and on the clipboard.
		String selected = messages().getAdapter().getItem(1) + "\n" + messages().getAdapter().getItem(2) + "\n";
		ShareActionProvider share = ReflectionHelpers.getField(fragment, "mShareActionProvider");
		// The share intent is read back from the chooser model of the default history file, the
		// model the share provider uses.
		Intent shared = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
				.getIntent();
		assertNotNull(share);
		assertEquals(selected, shared.getStringExtra(Intent.EXTRA_TEXT));

		ActionMode.Callback callback = ReflectionHelpers.getField(fragment, "mActionModeCallback");
		callback.onActionItemClicked(mode, new RoboMenuItem(R.id.copy));
		assertEquals(selected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longClickItem(messages(), 0);
		mode = ReflectionHelpers.getField(fragment, "mActionMode");
		clickItem(messages(), 1);
		clickItem(messages(), 2);
		// Row 0 is long-pressed and rows 1 and 2 are clicked. The delete then leaves only the
		// "Clock connected!" row.
		callback.onActionItemClicked(mode, new RoboMenuItem(R.id.delete));
		waitUntil(() -> messages().getAdapter().getCount() == 1);
		assertEquals("Clock connected!", lastMessage());
	}

	@Test
	public void saveAndShareWriteTheHistoryFile() throws Exception {
		startConnected();
		send("hello");
		// History files go to the RTCManagerHistoryPath folder under external storage.
		File folder = new File(Environment.getExternalStorageDirectory(), MainActivity.RTCManagerHistoryPath);

		shadowOf(activity).clickMenuItem(R.id.menu_saveExternal);
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		// The default name is history_, then three dash-separated numbers, an underscore and three
		// more dash-separated numbers, ending in .txt.
		assertTrue(saved[0].getName(), saved[0].getName().matches("history_\\d+-\\d+-\\d+_\\d+-\\d+-\\d+\\.txt"));
		// Each row is written followed by a newline. The sent row already ends in one, so the file
		// reads "Clock connected!", the sent row and then an empty line.
		assertEquals(Arrays.asList("Clock connected!", lastMessage().replace("\n", ""), ""),
				Files.readAllLines(saved[0].toPath()));

		// With date and time turned off and the name set to log, sharing writes exactly log.txt
		// and passes its file Uri as EXTRA_STREAM inside a chooser intent.
		prefs.edit().putString("pref_key_change_name", "log").putBoolean("pref_key_add_date", false)
				.putBoolean("pref_key_add_time", false).commit();
		shadowOf(activity).clickMenuItem(R.id.menu_shareHistory);
		File shared = new File(folder, "log.txt");
		assertTrue(shared.exists());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// When storage is reported as removed, save shows only a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity).clickMenuItem(R.id.menu_saveExternal);
		assertEquals(string(R.string.storage_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speechResultFillsTheTextField() throws Exception {
		startConnected();
		View mic = view(R.id.imageViewVoice);
		mic.performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// Only the first recognizer result goes into the field.
		ArrayList<String> results = new ArrayList<String>(Arrays.asList("set the clock", "other"));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
		assertEquals("set the clock", ((EditText) view(R.id.editTextMessage)).getText().toString());

		// With checkActivities(true), Robolectric throws when no activity resolves the started
		// intent. The mic then shows a toast instead of starting recognition.
		shadowOf(app).checkActivities(true);
		mic.performClick();
		assertEquals(string(R.string.speech_to_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileIsSentLineByLineAndCanBeCancelled() throws Exception {
		startConnected();
		view(R.id.imageViewFileTransfer).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
		Uri uri = Uri.parse("content://documents/lines.txt");
		// The content resolver gets an in-memory stream for the Uri that the picker result
		// carries.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("one\ntwo\n".getBytes()));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		// The progress panel is visible as soon as the result arrives and becomes GONE when the
		// send is done.
		assertEquals(View.VISIBLE, view(R.id.RelativeLayoutFileProgress).getVisibility());
		waitUntil(() -> view(R.id.RelativeLayoutFileProgress).getVisibility() == View.GONE);
		assertEquals("one\ntwo\n", new String(received(socket, 8)));
		// The whole file becomes one list row: its two lines plus one more newline, so
		// one\ntwo\n\n after the prefix.
		assertTrue(lastMessage(), lastMessage().matches("Phone \\d\\d:\\d\\d:  one\ntwo\n\n"));

		// the clear-text preference clears the field on the UI thread, not on the sending thread
		prefs.edit().putBoolean("pref_key_clear_text", true).commit();
		EditText field = view(R.id.editTextMessage);
		field.setText("typed");
		// Records the thread of every text change. Every entry must be the main looper's thread.
		List<Thread> clearedOn = new ArrayList<Thread>();
		field.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				clearedOn.add(Thread.currentThread());
			}
		});
		view(R.id.imageViewFileTransfer).performClick();
		asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("three\n".getBytes()));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		waitUntil(() -> view(R.id.RelativeLayoutFileProgress).getVisibility() == View.GONE);
		assertEquals("three\n", new String(received(socket, 6)));
		assertEquals("", field.getText().toString());
		// A list of the main thread repeated the same number of times means every change ran on
		// it. The field going from "typed" to "" proves that at least one change was recorded.
		assertEquals(Collections.nCopies(clearedOn.size(), Looper.getMainLooper().getThread()), clearedOn);
		prefs.edit().putBoolean("pref_key_clear_text", false).commit();

		// a long file blocks on the device until it reads; the cancel icon stops it
		StringBuilder longText = new StringBuilder();
		// 500 lines of "line N" and a newline make 4390 bytes: 10 lines of 7 bytes, 90 lines of 8
		// bytes and 400 lines of 9 bytes.
		for (int i = 0; i < 500; i++)
			longText.append("line ").append(i).append('\n');
		Uri longUri = Uri.parse("content://documents/long.txt");
		shadowOf(app.getContentResolver()).registerInputStream(longUri,
				new ByteArrayInputStream(longText.toString().getBytes()));
		view(R.id.imageViewFileTransfer).performClick();
		asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(longUri));
		int count = messages().getAdapter().getCount();
		// Cancel is clicked right after the result arrives. No row is added, and fewer than all of
		// the bytes reach the socket.
		view(R.id.imageViewFileTransmission).performClick();
		waitUntil(() -> view(R.id.RelativeLayoutFileProgress).getVisibility() == View.GONE);
		assertEquals(count, messages().getAdapter().getCount());
		assertTrue(available(socket) < longText.length());
	}
}
