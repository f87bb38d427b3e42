/*
 * Drives the file screens under Robolectric against a real folder on disk: the file list with its
 * filter, row icons, send, refresh and batch delete; the editor's create, overwrite, discard and
 * failed-save paths; and the folder chooser, whose result goes back into the list. Each test first
 * empties the folder with workspace(), writes its fixtures with write(), then builds activities
 * and checks their views, the intents they start and their dialogs. Dialog buttons are always
 * pressed on the most recent AlertDialog, so each press depends on the dialog the step before it
 * opened. Static state such as FileTransmissionActivity.workspacePath and the chosen filter
 * outlives one activity instance, and several assertions depend on that.
 */
package at.rtcmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends AppTestSupport {

	/**
	 * Folder the current test works in: set by workspace() and read by write() and by the on-disk
	 * assertions.
	 */
	private File workspace;

	/**
	 * Writes text in the platform default charset to a file directly under workspace, replacing
	 * any content, and returns that file. The folder must already exist, so workspace() has to run
	 * first.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(workspace, name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** The default workspace, emptied: the path is fixed once per test run. */
	private void workspace() {
		// Deleting and recreating the folder keeps files left by an earlier test out of the list
		// assertions.
		workspace = new File(MainActivity.RTCManagerTransmitPath);
		delete(workspace);
		workspace.mkdirs();
	}

	/**
	 * Depth-first: children are deleted before their folder, because File.delete removes only
	 * empty folders. For a plain file listFiles returns null, so only the file itself is deleted.
	 * Failed deletes are ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/**
	 * Returns a sorted copy of the adapter's rows as strings, so the assertions don't depend on
	 * the order in which the screen lists files.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		java.util.Collections.sort(rows);
		return rows;
	}

	/**
	 * Fails the test at once when no dialog has been shown yet.
	 */
	private static AlertDialog latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/**
	 * Clicks a button of the latest dialog (BUTTON_POSITIVE, BUTTON_NEGATIVE and so on), then
	 * calls waitUntil with a condition that already holds.
	 */
	private static void press(int button) {
		latestDialog().getButton(button).performClick();
		waitUntil(() -> true);
	}

	/**
	 * Four entries are made: three files and a folder whose name ends in .txt. Under the initial
	 * filter only a.txt and b.log are listed. c.bin appears only after a .bin filter is set, and
	 * the folder never appears.
	 */
	@Test
	public void filesScreenListsFiltersPicksAndDeletes() throws Exception {
		workspace();
		write("a.txt", "12345");
		write("b.log", "x".repeat(1000));
		write("c.bin", "y");
		// A folder named like a text file, which checks that folders are left out even when their
		// name matches the filter.
		new File(workspace, "dir.txt").mkdirs();
		ActivityController<FileTransmissionActivity> c = Robolectric.buildActivity(FileTransmissionActivity.class)
				.setup();
		FileTransmissionActivity files = c.get();
		ListView list = files.findViewById(R.id.listViewFiles);
		assertEquals(List.of("a.txt", "b.log"), rows(list));
		// The test doesn't fix the adapter's order, so it finds the position of a.txt first and
		// takes b.log as the other row (1 - a).
		int a = list.getAdapter().getItem(0).equals("a.txt") ? 0 : 1;
		View row = list.getAdapter().getView(a, null, list);
		// Sizes are shown in bytes with a unit. Five characters give "5 Byte" and 1000 give "1000
		// Byte", so 1000 is not rounded to a larger unit.
		assertEquals("5 Byte", ((TextView) row.findViewById(R.id.textViewFileSize)).getText().toString());
		View b = list.getAdapter().getView(1 - a, null, list);
		assertEquals("1000 Byte", ((TextView) b.findViewById(R.id.textViewFileSize)).getText().toString());
		assertEquals(string(R.string.files), files.getTitle().toString());
		assertFalse(((TextView) row.findViewById(R.id.textViewFileDate)).getText().toString().isEmpty());

		// the row's icons: edit opens the editor, share a chooser
		row.findViewById(R.id.imageViewListItemEdit).performClick();
		// The edit icon starts the editor with the row's plain name under "filename", not the full
		// path.
		Intent edit = shadowOf(files).getNextStartedActivity();
		assertEquals(FileEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("a.txt", edit.getStringExtra("filename"));
		row.findViewById(R.id.imageViewListItemShare).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(files).getNextStartedActivity().getAction());
		shadowOf(files).clickMenuItem(R.id.menu_addFile);
		// The add menu item starts the editor with the newFile extra set to true.
		assertTrue(shadowOf(files).getNextStartedActivity().getBooleanExtra(FileTransmissionActivity.newFile, false));
		files.findViewById(R.id.LinearLayoutWorkspacePath).performClick();
		assertEquals(WorkspaceChooserActivity.class.getName(),
				shadowOf(files).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// send without a pick, then with one
		shadowOf(files).clickMenuItem(R.id.menu_sendFiles);
		// With no row checked, send only shows a toast and the screen stays open.
		assertEquals(string(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());
		clickItem(list, a);
		shadowOf(files).clickMenuItem(R.id.menu_sendFiles);
		// After a row is picked, send finishes the screen with RESULT_OK and puts the picked
		// file's full path under "result".
		assertTrue(files.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
		assertEquals(workspace.getPath() + "/a.txt", shadowOf(files).getResultIntent().getStringExtra("result"));
		// Running pause, stop and destroy ends this instance, so the next build starts a fresh
		// screen.
		c.pause().stop().destroy();

		// the filter dialog, kept when the screen opens again; refresh lists new files
		c = Robolectric.buildActivity(FileTransmissionActivity.class).setup();
		files = c.get();
		shadowOf(files).clickMenuItem(R.id.menu_filterFiles);
		((EditText) shadowOf(latestDialog()).getView()).setText(".bin\n");
		// The filter text ".bin" followed by a newline still matches: only c.bin is listed
		// afterwards.
		press(DialogInterface.BUTTON_POSITIVE);
		list = files.findViewById(R.id.listViewFiles);
		assertEquals(List.of("c.bin"), rows(list));
		c.pause().stop().destroy();
		// d.bin is written while no screen is open. The new screen must list it under the filter
		// kept from before.
		write("d.bin", "z");
		c = Robolectric.buildActivity(FileTransmissionActivity.class).setup();
		files = c.get();
		list = files.findViewById(R.id.listViewFiles);
		assertEquals(List.of("c.bin", "d.bin"), rows(list));
		write("e.bin", "z");
		// e.bin is written while the screen is open, so it appears only after the update menu item
		// reads the folder again.
		shadowOf(files).clickMenuItem(R.id.menu_updateFiles);
		assertEquals(List.of("c.bin", "d.bin", "e.bin"), rows(list));

		// long press, check two rows, delete them from disk and list
		longClickItem(list, 0);
		// The action mode and its callback are private fields read by reflection, so renaming
		// mActionMode or mActionModeCallback breaks this test.
		ActionMode mode = ReflectionHelpers.getField(files, "mActionMode");
		// The two names are read before the delete, because after it the adapter holds different
		// rows.
		String first = (String) list.getAdapter().getItem(0);
		String second = (String) list.getAdapter().getItem(1);
		clickItem(list, 0);
		clickItem(list, 1);
		ActionMode.Callback callback = ReflectionHelpers.getField(files, "mActionModeCallback");
		callback.onActionItemClicked(mode, new RoboMenuItem(R.id.delete_file));
		assertFalse(new File(workspace, first).exists());
		assertFalse(new File(workspace, second).exists());
		// Three .bin files minus the two deleted leaves one row.
		assertEquals(1, list.getAdapter().getCount());

		// an empty filter lists every file, also when the screen opens again
		shadowOf(files).clickMenuItem(R.id.menu_filterFiles);
		((EditText) shadowOf(latestDialog()).getView()).setText("");
		press(DialogInterface.BUTTON_POSITIVE);
		// An empty filter lists a.txt, b.log and the remaining .bin file, three in all. The
		// dir.txt folder is still left out.
		assertEquals(3, list.getAdapter().getCount());
		List<String> all = rows(list);
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(FileTransmissionActivity.class).setup();
		// The reopened screen lists the same files, so the empty filter is kept as well.
		assertEquals(all, rows((ListView) c.get().findViewById(R.id.listViewFiles)));
		c.pause().stop().destroy();
	}

	/**
	 * Builds the editor with the newfile extra and, when name is non-null, the filename extra.
	 * setup() runs the lifecycle through resume, so for a new file the name dialog is already the
	 * latest dialog when this returns.
	 */
	private ActivityController<FileEditActivity> editor(boolean newFile, String name) {
		Intent intent = new Intent(app, FileEditActivity.class).putExtra("newfile", newFile);
		if (name != null)
			intent.putExtra("filename", name);
		return Robolectric.buildActivity(FileEditActivity.class, intent).setup();
	}

	@Test
	public void editorCreatesAndEditsFiles() throws Exception {
		workspace();
		// The test reads saved files from workspace, so the static path the editor uses is set to
		// that folder first.
		FileTransmissionActivity.workspacePath = workspace.getPath();

		// a new file: name dialog, text, back asks to save
		FileEditActivity edit = editor(true, null).get();
		// The name dialog offers file.txt as the default name, and accepting it makes that name
		// the title.
		EditText name = (EditText) shadowOf(latestDialog()).getView();
		assertEquals("file.txt", name.getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("file.txt", edit.getTitle().toString());
		((EditText) edit.findViewById(R.id.editTextFile)).setText("hello");
		// Back with typed text brings up a save question. Its positive button writes the text and
		// finishes the editor.
		edit.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals("hello", new String(Files.readAllBytes(new File(workspace, "file.txt").toPath())));

		// the same name again asks before overwriting; up with text saves and returns to the files
		edit = editor(true, null).get();
		// Accepting the default name again hits the existing file.txt, which raises the overwrite
		// question. Its positive button keeps the name.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.file_overwrite), shadowOf(latestDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) edit.findViewById(R.id.editTextFile)).setText("again");
		// The up button also asks before saving. After saving it starts the file list screen
		// instead of only finishing.
		shadowOf(edit).clickMenuItem(android.R.id.home);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("again", new String(Files.readAllBytes(new File(workspace, "file.txt").toPath())));
		assertEquals(FileTransmissionActivity.class.getName(),
				shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

		// an empty new file just closes
		edit = editor(true, null).get();
		((EditText) shadowOf(latestDialog()).getView()).setText("empty.txt");
		press(DialogInterface.BUTTON_POSITIVE);
		// With nothing typed, back finishes without a question and creates no file.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		assertFalse(new File(workspace, "empty.txt").exists());

		// an existing file is read; unchanged back closes, changed back asks, discard keeps the file
		write("notes.txt", "line 1\nline 2\n");
		final FileEditActivity existing = editor(false, "notes.txt").get();
		// The text field is waited on until it becomes visible, and only then is the file's
		// content checked in it.
		waitUntil(() -> existing.findViewById(R.id.editTextFile).getVisibility() == View.VISIBLE);
		EditText text = existing.findViewById(R.id.editTextFile);
		assertEquals("line 1\nline 2\n", text.getText().toString());
		text.setText("changed");
		// Clearing the recorded dialogs makes sure the next latestDialog is the one that back
		// opens, not an older one.
		ShadowAlertDialog.reset();
		existing.onBackPressed();
		assertFalse(existing.isFinishing());
		// The negative button discards the edit: the editor finishes and the file keeps its
		// original two lines.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(existing.isFinishing());
		assertEquals("line 1\nline 2\n", new String(Files.readAllBytes(new File(workspace, "notes.txt").toPath())));

		// a name in a missing folder can't be saved: a toast, and the editor stays with the text
		edit = editor(true, null).get();
		((EditText) shadowOf(latestDialog()).getView()).setText("missing/new.txt");
		// missing/new.txt names a subfolder that doesn't exist, so saving fails. A toast appears,
		// the editor stays open and the typed text stays in the field.
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) edit.findViewById(R.id.editTextFile)).setText("keep");
		edit.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals("keep", ((EditText) edit.findViewById(R.id.editTextFile)).getText().toString());
	}

	/**
	 * The chooser should list ".." first and then only the visible folders: the .hidden folder and
	 * the file inside Alpha must not appear as rows.
	 */
	@Test
	public void folderChooserListsSortedFoldersAndReturnsThePath() throws Exception {
		workspace();
		File root = new File(workspace, "root");
		// The file screen opens on root, so the chooser it starts begins there too.
		FileTransmissionActivity.workspacePath = root.getPath();
		new File(root, "beta").mkdirs();
		new File(root, "Alpha/inner").mkdirs();
		new File(root, "Alpha/file.txt").createNewFile();
		new File(root, ".hidden").mkdirs();
		ActivityController<FileTransmissionActivity> filesController = Robolectric
				.buildActivity(FileTransmissionActivity.class).setup();
		FileTransmissionActivity files = filesController.get();
		files.findViewById(R.id.LinearLayoutWorkspacePath).performClick();
		// The chooser is built from the exact intent the file screen started for a result, so it
		// gets whatever extras that screen sent.
		Intent asked = shadowOf(files).getNextStartedActivityForResult().intent;

		WorkspaceChooserActivity chooser = Robolectric.buildActivity(WorkspaceChooserActivity.class, asked).setup()
				.get();
		ListView list = chooser.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((WorkspaceItem) list.getAdapter().getItem(i)).getName());
		assertEquals(List.of("..", "Alpha", "beta"), names);
		View alphaRow = list.getAdapter().getView(1, null, list);
		// Alpha's row counts what the folder holds: the inner folder plus file.txt make "2 items".
		assertEquals("2 " + string(R.string.items),
				((TextView) alphaRow.findViewById(R.id.TextViewNumberOfItems)).getText().toString());

		// Clicking Alpha enters it, so row 1 becomes inner. Clicking ".." returns to root's three
		// rows. Clicking row 1 enters Alpha again, and the select button returns that folder.
		clickItem(list, 1);
		assertEquals("inner", ((WorkspaceItem) list.getAdapter().getItem(1)).getName());
		clickItem(list, 0);
		assertEquals(3, list.getAdapter().getCount());
		clickItem(list, 1);
		chooser.findViewById(R.id.buttonSelectFolder).performClick();
		assertTrue(chooser.isFinishing());
		Intent result = shadowOf(chooser).getResultIntent();
		// The chosen folder comes back as a full path under "GetPath".
		assertEquals(new File(root, "Alpha").getPath(), result.getStringExtra("GetPath"));

		// After the result is delivered, the pause and resume make the file screen show the new
		// path and list Alpha's one file.
		shadowOf(files).receiveResult(asked, Activity.RESULT_OK, result);
		filesController.pause().resume();
		assertEquals(new File(root, "Alpha").getPath(),
				((TextView) files.findViewById(R.id.textViewWorkspacePath)).getText().toString());
		assertEquals(List.of("file.txt"), rows((ListView) files.findViewById(R.id.listViewFiles)));
	}
}
