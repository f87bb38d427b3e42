/*
 * Lists the files in a workspace directory whose names end with one of a user-editable set of
 * extensions. From that list the user can return one file to the caller, create a new file, delete
 * several files, or change the directory and the filter. A tap records the checked names in
 * outputStrArr, which the send item reads. A long tap starts a contextual action mode that
 * switches the list to multiple choice for deleting and goes back to single choice when the mode
 * ends. Every rescan clears fileList, refills it through listFiles and then notifies
 * mFileArrayAdapter. The workspace path is static and outlives the activity, while the extension
 * filter is saved in onStop and read back in onCreate.
 */
package at.rtcmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FileTransmissionActivity extends FragmentActivity {

	private static final String TAG = "FileTransmissionActivity";
	private static final int REQUEST_PATH = 1;
	public static final String fileName = "filename", newFile = "newfile",
			result = "result";
	public static String workspacePath; // static, so the path is kept across
										// activity instances.
	public static List<String> fileList;
	/**
	 * Adapter over fileList; it is notified after each change made to that list.
	 */
	public static ListArrayAdapterFiles mFileArrayAdapter;
	private TextView textViewFilePlaceholder;
	private ListView listViewFiles;
	private TextView textViewWorkspacePath;
	/**
	 * Names checked by the last tap, or null after a rescan, a filter change or the end of the
	 * action mode; the send item treats null as no selection.
	 */
	private String[] outputStrArr;
	/**
	 * Default filter, used until a saved one exists; a name matches if it ends with any entry.
	 */
	private String[] extensionList = new String[] { ".txt", ".log" };
	private String delimiter = "\n";
	public static final String PREFS_FILTER = "FilterFile";
	private ActionMode mActionMode;
	private AdView adView;
	private TextView textViewAds;
	private LinearLayout linearLayoutWorkspacePath;
	// firstAdReceived will be set true when the first ad is successfully
	// loaded.
	private boolean firstAdReceived = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filetransmission);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");

		// show ads if app version is free
		if (!MainActivity.isProAppInstalled(this)) {
			// Upgrade link
			textViewAds = (TextView) findViewById(R.id.textViewAdFileTransmission);
			textViewAds.setTypeface(font);
			textViewAds.setVisibility(View.VISIBLE);
			textViewAds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View buttonView) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://details?id=at.rtcmanager.unlocker"));
					startActivity(intent);
				}
			});
			// AdMob Ad
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(View.GONE); // avoids showing a white border
												// just before the ad to load
			adView.setId(R.id.workspace_admob_ad); // needed for RelativeLayout
			// Add the AdView to RelativeLayout LinearLayoutFile
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.LinearLayoutFile);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Pins the banner to the bottom of the RelativeLayout; the file list is moved above it
			// only once an ad has loaded.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.addView(adView, params);
			// Set an AdListener
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorcode) {
					// Once an ad has been shown, a later failure leaves it visible instead of
					// falling back to the upgrade link.
					if (!firstAdReceived) {
						textViewAds.setVisibility(View.VISIBLE);
						adView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAdLoaded() {
					// place the workspace layout above the ad
					LinearLayout listViewWorkspace = (LinearLayout) findViewById(R.id.linearLayoutWorkspace);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listViewWorkspace
							.getLayoutParams();
					// The ABOVE rule refers to the id given to the ad view earlier, which keeps
					// the banner from covering the last rows of the list.
					layoutParams.addRule(RelativeLayout.ABOVE,
							R.id.workspace_admob_ad);
					// ad appears (also for further ad-loadings)
					firstAdReceived = true;
					textViewAds.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}
			});
			if (MainActivity.LOG_INFO)
				Log.i(TAG, "Load Ad");
			// load ad
			adView.loadAd(new AdRequest.Builder().build());
		}

		// show the overflow menu even on devices with a hardware menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Clearing this private flag makes the overflow button appear even on devices with a
			// hardware menu key; any reflection failure is swallowed and the default menu
			// behaviour stays.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}

		// restore chosen filter
		SharedPreferences preferences = getSharedPreferences(PREFS_FILTER,
				MODE_PRIVATE);
		String defaultValue = "empty";
		// Until onStop has saved a filter, the default extensions stay in use.
		String filter = preferences.getString("filter", defaultValue);
		if (!filter.equals(defaultValue)) {
			// The saved form is one extension per line, e.g. ".txt\n.log", giving {".txt", ".log"}.
			// split drops trailing empty strings, so an older ".txt\n.log\n" gives the same.
			extensionList = filter.split(delimiter);
		}

		// Only the first instance takes the default path; later instances reuse the last path,
		// including one picked in the workspace chooser.
		if (workspacePath == null)
			workspacePath = MainActivity.RTCManagerTransmitPath;

		textViewWorkspacePath = (TextView) findViewById(R.id.textViewWorkspacePath);
		textViewWorkspacePath.setText(workspacePath);

		linearLayoutWorkspacePath = (LinearLayout) findViewById(R.id.LinearLayoutWorkspacePath);
		linearLayoutWorkspacePath.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/*
				 * Starting WorkspaceChooser to select RTCManagers Workspace
				 * (e.g. within SD card or some hidden directories)
				 */
				Intent intent = new Intent(v.getContext(),
						WorkspaceChooserActivity.class);
				// The chosen directory comes back in onActivityResult under REQUEST_PATH.
				startActivityForResult(intent, REQUEST_PATH);
			}
		});

		textViewFilePlaceholder = (TextView) findViewById(R.id.textViewWorkspaceFiles);
		textViewFilePlaceholder.setTypeface(font);

		listViewFiles = (ListView) findViewById(R.id.listViewFiles);

		// A fresh list is made each time the activity is created, and the static adapter is
		// replaced with one over it.
		fileList = new ArrayList<String>();
		mFileArrayAdapter = new ListArrayAdapterFiles(this, fileList);
		listViewFiles.setAdapter(mFileArrayAdapter);

		// No clear is needed because the list was just created; later rescans go through
		// refresh_fileList.
		listFiles();

		listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ArrayList<String> selectedItems = new ArrayList<String>();
				// Keys are list positions and values say whether they are checked; false entries
				// can remain after an item is unchecked, so only true ones are collected.
				SparseBooleanArray selected = listViewFiles
						.getCheckedItemPositions();
				mFileArrayAdapter.checkedItems(selected);
				int key;
				for (int i = 0; i < selected.size(); i++) {
					key = selected.keyAt(i);
					boolean check = selected.valueAt(i);
					if (check)
						selectedItems.add(mFileArrayAdapter.getItem(key));
				}
				mFileArrayAdapter.notifyDataSetChanged();
				// For example, checked positions 0 and 3 of a.txt, b.log, c.txt, d.txt give the
				// array {a.txt, d.txt}.
				outputStrArr = new String[selectedItems.size()];
				for (int i = 0; i < selectedItems.size(); i++)
					outputStrArr[i] = selectedItems.get(i);
			}
		});

		listViewFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only one action mode runs at a time; a long tap while one is open is not
				// consumed.
				if (mActionMode != null) {
					return false;
				}

				// Transcript scrolling is turned off and choices are cleared before multiple
				// choice starts, so the mode begins with nothing checked; onDestroyActionMode
				// reverts both settings.
				listViewFiles.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				listViewFiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

				listViewFiles.clearChoices();
				mFileArrayAdapter.notifyDataSetChanged();

				// Start the CAB using mActionModeCallback
				mActionMode = startActionMode(mActionModeCallback);
				view.setSelected(true);
				return true;
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_filetransmission, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_addFile:
			// Returning false leaves the item unhandled when storage cannot be written.
			if (!MainActivity.isExternalStorageWritable()) {
				Toast.makeText(
						FileTransmissionActivity.this,
						getResources().getString(R.string.storage_unavailable),
						Toast.LENGTH_SHORT).show();
				return false;
			}
			Intent intentFileEditActivity = new Intent(
					FileTransmissionActivity.this, FileEditActivity.class);
			intentFileEditActivity.putExtra(newFile, true);
			startActivity(intentFileEditActivity);
			return true;

		case R.id.menu_sendFiles:
			// Only the first selected name is returned, joined to the workspace path, so a
			// workspace dir and a.txt give dir/a.txt in the result extra.
			if (!selection_empty(outputStrArr)) {
				listViewFiles.clearChoices();
				mFileArrayAdapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra(result, workspacePath + "/" + outputStrArr[0]);
				setResult(RESULT_OK, intent);
				finish();
			} else
				return false;
			return true;

		case R.id.menu_updateFiles:
			if (!MainActivity.isExternalStorageWritable()) {
				Toast.makeText(
						FileTransmissionActivity.this,
						getResources().getString(R.string.storage_unavailable),
						Toast.LENGTH_SHORT).show();
				return false;
			}
			refresh_fileList();
			// Positions change after a rescan, so the recorded selection is dropped.
			outputStrArr = null;
			return true;

		case R.id.menu_filterFiles:
			createFilterDialog();
			return true;

		case android.R.id.home:
			listViewFiles.clearChoices();
			mFileArrayAdapter.notifyDataSetChanged();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null)
			adView.destroy();
		// Clears the checked positions and notifies the adapter, which is held in a static field.
		listViewFiles.clearChoices();
		mFileArrayAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Rescans on every resume, so changes to the directory made while another screen was in
		// front, or a path returned by the chooser, show up here.
		refresh_fileList();
		outputStrArr = null;
		if (adView != null)
			adView.resume();
	}

	/**
	 * Deletes the checked files from disk and from fileList; the adapter is notified in
	 * onDestroyActionMode, which runs when the caller finishes the action mode.
	 */
	private void delete_selection() {
		if (!MainActivity.isExternalStorageWritable()) {
			Toast.makeText(FileTransmissionActivity.this,
					getResources().getString(R.string.storage_unavailable),
					Toast.LENGTH_SHORT).show();
			return;
		}
		SparseBooleanArray selected = listViewFiles.getCheckedItemPositions();
		// Walks from the highest position down, because removing an index shifts all later ones;
		// with positions 1 and 3 checked, removing 3 first leaves position 1 on the same name.
		for (int i = selected.size() - 1; i >= 0; i--) {
			if (selected.valueAt(i)) {
				File file = new File(workspacePath + "/"
						+ fileList.get(selected.keyAt(i)));
				file.delete();
				fileList.remove(selected.keyAt(i));
			}
		}
	}

	/**
	 * Appends matching names to fileList without clearing it and without notifying the adapter, so
	 * callers clear it first and notify afterwards, as refresh_fileList does.
	 */
	private void listFiles() {
		if (!MainActivity.isExternalStorageWritable()) {
			Toast.makeText(FileTransmissionActivity.this,
					getResources().getString(R.string.storage_unavailable),
					Toast.LENGTH_SHORT).show();
			return;
		}
		File f = new File(workspacePath);
		// If the directory is missing and cannot be created, a toast is shown and listFiles then
		// returns null, which leaves the list empty.
		if (!f.exists() && !f.mkdirs()) {
			Toast.makeText(FileTransmissionActivity.this,
					getResources().getString(R.string.external_storage_permission),
					Toast.LENGTH_SHORT).show();
		}
		File[] files = f.listFiles(new FilenameFilter() {
			// A name passes if it ends with any entry: with {.txt, .log}, notes.log matches the
			// second entry, and an empty entry matches every name.
			public boolean accept(File dir, String name) {
				for (int i = 0; i < extensionList.length; i++)
					if (name.endsWith(extensionList[i]))
						return true;
				return false;
			}
		});
		if (files != null) {
			for (File file : files) {
				// Directories whose names match are left out.
				if (file.isFile())
					fileList.add(file.getName());
			}
		}

		// The placeholder text is visible only while no file is listed.
		if (!fileList.isEmpty())
			textViewFilePlaceholder.setVisibility(View.GONE);
		else
			textViewFilePlaceholder.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds fileList from disk and clears the checked positions, which would otherwise point at
	 * the old entries.
	 */
	private void refresh_fileList() {

		if (!MainActivity.isExternalStorageWritable()) {
			Toast.makeText(FileTransmissionActivity.this,
					getResources().getString(R.string.storage_unavailable),
					Toast.LENGTH_SHORT).show();
			return;
		}

		fileList.clear();
		listFiles();
		listViewFiles.clearChoices();
		mFileArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Treats only null as no selection and shows a toast; callers reset outputStrArr to null
	 * whenever positions go stale.
	 */
	private boolean selection_empty(String[] outputStrArr) {

		if (outputStrArr == null) {
			Toast.makeText(this.getApplicationContext(),
					getResources().getString(R.string.no_item_selected),
					Toast.LENGTH_SHORT).show();
			return true;
		} else
			return false;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_PATH) {
			if (resultCode == RESULT_OK) {
				// The chosen directory arrives in the GetPath extra, and the list is rescanned by
				// onResume, which follows when returning from the chooser.
				String newPath = data.getStringExtra("GetPath");
				workspacePath = newPath;
				textViewWorkspacePath.setText(newPath);
			}
		}
	}

	private void createFilterDialog() {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 2. Chain together various setter methods to set the dialog
		// characteristics
		builder.setMessage(getResources().getString(R.string.dialog_filterFiles))
				.setTitle(getResources().getString(R.string.filter_files));

		final EditText editTextFilter = new EditText(this);
		// Prefills one extension per line, each followed by a newline, such as .txt\n.log\n, and
		// places the cursor at the end so a new extension can be typed.
		for (int i = 0; i < extensionList.length; i++)
			editTextFilter.setText(editTextFilter.getText().toString()
					+ extensionList[i] + "\n");
		editTextFilter.setSelection(editTextFilter.getText().length());

		builder.setView(editTextFilter);

		builder.setPositiveButton(R.string.create,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (!MainActivity.isExternalStorageWritable()) {
							Toast.makeText(
									FileTransmissionActivity.this
											.getApplicationContext(),
									getResources().getString(
											R.string.storage_unavailable),
									Toast.LENGTH_SHORT).show();
							return;
						}
						String filter = editTextFilter.getText().toString();
						// Blank lines inside the text give empty entries, so .txt\n\n.log gives
						// {.txt, empty, .log}, and an empty entry matches every file.
						extensionList = filter.split(delimiter);
						refresh_fileList();
						outputStrArr = null;
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// 3. create and show the AlertDialog.
		builder.create().show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The extensions joined by newlines, matching the split in onCreate. An empty filter is
		// saved as "", which splits back to {""} and still matches every file.
		String filter = "";

		// For {.txt, .log} the loop gives .txt\n.log, with no delimiter before the first entry.
		for (int i = 0; i < extensionList.length; i++)
			filter += (i > 0 ? delimiter : "") + extensionList[i];

		SharedPreferences preferences = getSharedPreferences(PREFS_FILTER,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("filter", filter);
		// commit writes synchronously, so the filter is stored before onStop returns.
		editor.commit();
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	// CAB (ActionBar)
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu_file, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was left unchanged.
			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.delete_file:
				delete_selection();
				// Finishing the mode runs onDestroyActionMode, which notifies the adapter after
				// the deletions.
				mode.finish(); // Action picked, so close the CAB
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the reference lets the next long tap start a new mode; the list then goes
			// back to single choice with scrolling, and the selection recorded during the mode is
			// dropped.
			mActionMode = null;
			listViewFiles.clearChoices();
			listViewFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listViewFiles.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			mFileArrayAdapter.notifyDataSetChanged();

			outputStrArr = null;
		}

	};

}
