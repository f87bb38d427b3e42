package at.rtcmanager;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This activity represents an Activity to choose a workspace. Reading from FileTransmissionActivity
 */
public class WorkspaceChooserActivity extends ListActivity {

	/** Log tag. */
	private static final String TAG = "WorkspaceChooserActivity";

	/** The AdView. */
	private AdView adView;

	/** The ListArrayAdapterWorkspace. */
	private ListArrayAdapterWorkspace adapter;

	/** The current directory. */
	private File currentDir;

	/** The button for the select folder. */
	private Button selectFolder;

	/** The TextView with the text to unlock ads. */
	private TextView textViewAds;

	/** The boolean if first ad is received or not. */
	private boolean firstAdReceived = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workspacechooser);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Typeface Roboto_light for the ad text
		Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		// Show ads if the PRO App is not installed
		if (!MainActivity.isProAppInstalled(this)) {
			// Unlike SettingsFragment, ads here depend only on whether the pro app is installed,
			// with no tablet or preference check.
			textViewAds = (TextView) findViewById(R.id.textViewAdWorkspaceChooser);
			textViewAds.setTypeface(roboto);
			textViewAds.setVisibility(View.VISIBLE);
			textViewAds.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=at.rtcmanager.unlocker"));
					startActivity(intent);

				}
			});

			// Create the adView programmatically.
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(View.GONE);

			LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayoutWorkspaceChooser);
			layout.addView(adView, 0);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {

					// After the first successful load, failures leave the existing ad visible.
					if (!firstAdReceived) {
						textViewAds.setVisibility(View.VISIBLE);
						adView.setVisibility(View.GONE);

					}
				}

				@Override
				public void onAdLoaded() {
					firstAdReceived = true;
					textViewAds.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}

			});

			if (MainActivity.LOG_INFO)
				Log.i(TAG, "Load Ad");
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest.Builder().build());
		}
		// Get buttons
		selectFolder = (Button) findViewById(R.id.buttonSelectFolder);
		selectFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFolderSelected();

			}
		});
		// Browsing starts at the workspace path held by FileTransmissionActivity.
		currentDir = new File(FileTransmissionActivity.workspacePath);
		fill(currentDir);
	}

	/**
	 * Fill the list with the subdirectories of the given directory.
	 * 
	 * @param file
	 *            The file
	 */
	private void fill(File file) {

		// listFiles returns null when the path is not a readable directory. The loop then throws,
		// and the empty catch leaves the list holding only the parent entry.
		File[] dirs = file.listFiles();
		this.setTitle(file.getName());
		List<WorkspaceItem> dir = new ArrayList<WorkspaceItem>();
		List<WorkspaceItem> fls = new ArrayList<WorkspaceItem>();
		try {
			for (File ff : dirs) {
				Date lastModDate = new Date(ff.lastModified());
				DateFormat formater = DateFormat.getDateTimeInstance();
				String date_modify = formater.format(lastModDate);
				// Only directories that are not hidden are added. Plain files never appear, so fls
				// stays empty.
				if (ff.isDirectory() && !ff.isHidden()) {

					File[] fbuf = ff.listFiles();
					String itemName = ff.getName();
					// A subdirectory that cannot be listed shows a count of 0.
					int itemNum = fbuf != null ? fbuf.length : 0;
					String itemPath = ff.getAbsolutePath();
					String num_item = String.valueOf(itemNum);
					num_item = num_item + " " + getResources().getString(R.string.items);

					dir.add(new WorkspaceItem(itemName, num_item, date_modify, itemPath, "directory_icon"));

				}
			}
		} catch (Exception e) {

		}

		// Sorting happens before ".." is inserted, so the parent entry always stays at the top.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);
		// Only the filesystem root has an empty name. Skipping it there avoids an entry whose
		// parent path would be null.
		if (!file.getName().equalsIgnoreCase(""))
			// Add a parent directory
			dir.add(0, new WorkspaceItem("..", getResources().getString(R.string.parentDirectory), "", file
					.getParent(), "directory_up"));

		adapter = new ListArrayAdapterWorkspace(this, R.layout.list_item_workspace, dir);

		this.setListAdapter(adapter);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int,
	 * long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		WorkspaceItem o = adapter.getItem(position);
		// The image tag doubles as the item type. Only these two tags navigate.
		if (o.getImage().equalsIgnoreCase("directory_icon") || o.getImage().equalsIgnoreCase("directory_up")) {
			currentDir = new File(o.getPath());
			fill(currentDir);
		}

	}

	/**
	 * Send back the new path after a click on "Select Folder" Button.
	 */
	private void onFolderSelected() {

		Intent intent = new Intent();
		// This returns the directory currently shown, not a clicked row. The caller reads it from
		// the "GetPath" extra.
		intent.putExtra("GetPath", currentDir.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Handle up navigation.
	 * 
	 * @param item
	 *            the MenuItem
	 * @return true, if navigation was successful
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// The ad is paused before super.onPause, resumed after super.onResume, and destroyed
		// before super.onDestroy.
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}
}
