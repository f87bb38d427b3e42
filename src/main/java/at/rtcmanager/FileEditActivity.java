/*
 * Lets the user create a text file or edit an existing one in the folder at
 * FileTransmissionActivity.workspacePath, and shows a banner ad when the pro app is not installed.
 * The intent's newfile extra picks the path. A new file starts with a name dialog, and the chosen
 * name is kept as the activity title. An existing file is loaded by the ReadFile task while a
 * progress bar shows. Back and Up both compare the editor text with its starting state and, if it
 * changed, ask whether to save or discard before finishing.
 */
package at.rtcmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class FileEditActivity extends FragmentActivity {

	private final static String	TAG	= "FileEditActivity";

	/**
	 * Read from the intent's newfile extra, which counts as true when it is absent.
	 */
	private boolean						newfile;
	/**
	 * Set only when editing an existing file; a new file's name lives in the activity title
	 * instead.
	 */
	private String						filename;
	private EditText					fileContent;
	/**
	 * The text as loaded, used to detect edits to an existing file; it stays null for a new file.
	 */
	String								initialFile;

	private ProgressBar					progressBarReadFile;

	private ReadFile						readFiletask;
	/**
	 * Starts true and turns false once a new file's name is chosen or the read finishes. While it
	 * is true and a read task exists, Back and Up cancel the read and leave without asking.
	 */
	private boolean						readInProgress	= true;

	// ADS
	private TextView						textViewAds;
	private AdView						adView;
	/**
	 * Once an ad has loaded, a later load failure leaves the ad showing instead of switching back
	 * to the text fallback.
	 */
	private boolean						firstAdReceived	= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fileedit);

		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		// The text fallback and the ad banner are set up only here, so adView stays null for pro
		// users and the lifecycle methods skip it.
		if (!MainActivity.isProAppInstalled(this)) {
			// ADS
			textViewAds = (TextView) findViewById(R.id.textViewAdFileEdit);
			textViewAds.setTypeface(typeFace);
			textViewAds.setVisibility(LinearLayout.VISIBLE);
			textViewAds.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=at.rtcmanager.unlocker"));
					startActivity(intent);
				}
			});
			// The banner is inserted at index 0 of the layout and stays hidden until onAdLoaded
			// reports an ad.
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(LinearLayout.GONE);
			((LinearLayout) findViewById(R.id.LinearLayoutFileEdit)).addView(adView, 0);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int error) {
					if (!firstAdReceived) {
						textViewAds.setVisibility(LinearLayout.VISIBLE);
						adView.setVisibility(LinearLayout.GONE);
					}
				}

				@Override
				public void onAdLoaded() {
					firstAdReceived = true;
					textViewAds.setVisibility(LinearLayout.GONE);
					adView.setVisibility(LinearLayout.VISIBLE);
				}
			});

			if (MainActivity.LOG_INFO) Log.i(TAG, "Load Ad");
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		progressBarReadFile = (ProgressBar) findViewById(R.id.progressBarReadFile);

		// Enable Up button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		fileContent = (EditText) findViewById(R.id.editTextFile);

		Intent intent = getIntent();
		// Create new file or edit existing file?
		newfile = intent.getBooleanExtra("newfile", true);
		// newfile does not change between these checks, so exactly one of the two branches runs.
		if (newfile) {
			createFileDialog();
		}
		if (!newfile) {
			// The editor stays hidden until onPostExecute fills it, so nothing can be typed before
			// the loaded text replaces it.
			fileContent.setVisibility(View.GONE);

			filename = intent.getStringExtra("filename");
			File file = new File(FileTransmissionActivity.workspacePath);

			File filepath = new File(file, filename);
			setTitle(filename);

			progressBarReadFile.setVisibility(View.VISIBLE);

			readFiletask = new ReadFile();
			// The read runs off the UI thread; onPostExecute then shows the result on the UI
			// thread.
			readFiletask.execute(filepath);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			// Cancel read file Task
			if (readFiletask != null && readInProgress) {
				readFiletask.cancel(true);
				finish();
				return super.onOptionsItemSelected(item);
			}
			if (!MainActivity.isExternalStorageWritable()) {
				Toast.makeText(this, getResources().getString(R.string.storage_unavailable), Toast.LENGTH_SHORT).show();
				// Returning false leaves the activity and its text in place, so the user can try
				// again once storage is writable.
				return false;
			}

			if (newfile) {
				// A new file counts as unchanged only while the editor is empty.
				if (fileContent.getText().toString().equals("")) {
					finish();
				} else {
					closeEditFileDialog(true);
				}
			}
			if (!newfile) {
				// An existing file counts as unchanged when the text equals exactly what ReadFile
				// produced, including its added trailing newline.
				if (fileContent.getText().toString().equals(initialFile)) {
					finish();
				} else {
					closeEditFileDialog(true);
				}
			}
			// Here the press has been handled, either by finishing or by opening the save dialog,
			// so the superclass is not called.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Cancel read file Task
		if (readFiletask != null && readInProgress) {
			readFiletask.cancel(true);
			finish();
			return;
		}
		// Check Storage
		if (!MainActivity.isExternalStorageWritable()) {
			Toast.makeText(this, getResources().getString(R.string.storage_unavailable), Toast.LENGTH_SHORT).show();
			return;
		}

		// Follows the same rules as the Up case, but passes false so no FileTransmissionActivity
		// is started after the save or discard.
		if (newfile) {
			if (fileContent.getText().toString().equals("")) {
				finish();
			} else {
				closeEditFileDialog(false);
			}
		}
		if (!newfile) {
			if (fileContent.getText().toString().equals(initialFile)) {
				finish();
			} else {
				closeEditFileDialog(false);
			}
		}
	}

	// Set File name
	private void createFileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set File name
		builder.setMessage(getResources().getString(R.string.dialog_fileName)).setTitle(getResources().getString(R.string.create_file));
		// Input field for file name
		final EditText editTextFilename = new EditText(FileEditActivity.this);
		// Offers a default name made of the localised "file" string plus ".txt", selected so
		// typing replaces it.
		editTextFilename.setText(getResources().getString(R.string.file) + ".txt");

		// Select text on focus
		editTextFilename.selectAll();

		builder.setView(editTextFilename);
		// Add the buttons Yes
		builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// File exists
				File file = new File(FileTransmissionActivity.workspacePath);

				File filepath = new File(file, editTextFilename.getText().toString());
				// An existing file of that name triggers a confirmation first; the editor does not
				// check the name in any other way.
				if (filepath.exists()) {
					overwriteFileDialog(editTextFilename.getText().toString());
				} else {
					// Set File name
					setTitle(editTextFilename.getText().toString());
					readInProgress = false;
				}
			}
		});
		// Add the buttons No
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		// Only the buttons close it, so the editor never runs without a chosen name.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		// Keyboard always visible
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();
	}

	private void overwriteFileDialog(final String filename) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Ask whether to overwrite the existing file
		builder.setMessage(getResources().getString(R.string.file_overwrite)).setTitle(getResources().getString(R.string.file_exists));

		// Add the buttons Yes
		builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Set File name
				setTitle(filename);
				readInProgress = false;
			}
		});
		// Add the buttons No
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Declining to overwrite reopens the name dialog, so the user must either pick a
				// name or cancel the activity.
				createFileDialog();
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private void closeEditFileDialog(final boolean up) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Ask whether to save unsaved changes
		builder.setMessage(R.string.unsavd_changes).setTitle(R.string.save_file);
		// Add the buttons Yes
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (newfile) {
					String filename = getTitle().toString();
					// If the write fails, this returns before finish, so the activity stays open
					// with the text kept and the user can retry.
					if (!writeFile(filename)) return;
				} else {
					// Overwrite existing file
					if (!writeFile(filename)) return;
				}
				if (up) {
					Intent intent = new Intent(getApplicationContext(), FileTransmissionActivity.class);
					// CLEAR_TOP brings an existing FileTransmissionActivity to the front and
					// removes the activities above it, instead of stacking a new copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
			}
		});
		// Add the buttons No
		builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (up) {
					Intent intent = new Intent(getApplicationContext(), FileTransmissionActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private class ReadFile extends AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... filepaths) {
			String text = "";

			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream((File) filepaths[0]);

				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedreader = new BufferedReader(inputStreamReader);
				String sCurrentLine = null;
				// readLine removes each line ending, and the loop adds back one "\n". So "a\r\nb"
				// becomes "a\nb\n": a final newline is added and CRLF endings become LF.
				while ((sCurrentLine = bufferedreader.readLine()) != null) {
					// Set text
					text = text + sCurrentLine + "\n";
					// The cancel check runs after each appended line, so a cancelled read stops
					// early. AsyncTask then calls onCancelled instead of onPostExecute.
					if (isCancelled() == true) break;
				}
				bufferedreader.close();
				fileInputStream.close();

			} catch (FileNotFoundException e) {
				if (MainActivity.LOG_ERROR) Log.e(TAG, "File not found");
			} catch (IOException e) {
				if (MainActivity.LOG_ERROR) Log.e(TAG, "IO Exception");
				text = null;
			}
			// A missing file gives an empty string; a read that fails gives null, so no partial
			// text can be saved over the file.
			return text;
		}

		protected void onPostExecute(String initialfile) {
			// Null means an IOException was thrown. The activity closes instead of showing text
			// that may be incomplete.
			if (initialfile == null) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// Hide progress bar
			progressBarReadFile.setVisibility(View.GONE);
			fileContent.setVisibility(View.VISIBLE);
			// Set text
			fileContent.setText(initialfile);
			// initialFile is set before the gate is cleared, so the exit checks never compare
			// against null for an existing file.
			initialFile = initialfile;
			readInProgress = false;
		}
	}

	// Write new and existing file; false, with a toast, when it fails
	private boolean writeFile(String filename) {
		File file = new File(FileTransmissionActivity.workspacePath);
		// Create workspace directory if missing
		file.mkdirs();
		File filepath = new File(file, filename);
		try {
			// Opening the stream cuts any existing file to zero length, so what ends up on disk is
			// exactly the editor text.
			FileOutputStream fos = new FileOutputStream(filepath.getPath());
			// Write the string to the file
			PrintWriter output = new PrintWriter(fos);
			// print adds nothing: the text read keeps each line's newline already.
			output.print(fileContent.getText().toString());
			output.flush();
			output.close();
			fos.close();
			Toast.makeText(getApplicationContext(), filename + " " + getResources().getString(R.string.saved_external), Toast.LENGTH_SHORT).show();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
		return false;
	}

	// ADS
	@Override
	public void onPause() {
		// The ad is paused before the superclass call, and it is resumed only after
		// super.onResume.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroy() {
		// The banner is released before the superclass tears the activity down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
