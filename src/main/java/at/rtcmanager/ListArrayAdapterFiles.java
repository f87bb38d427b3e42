/*
 * Builds one list row per file name held in the list, reading each file's size and last-modified
 * time from the workspace folder named by FileTransmissionActivity.workspacePath. Row highlighting
 * comes from a SparseBooleanArray handed in through checkedItems. Because that field is static,
 * every instance of this adapter shares it, and getView reads it each time a row is drawn. Each
 * row carries an edit button that opens FileEditActivity for that file and a share button that
 * sends the file's URI through a chooser. Both buttons first check that external storage is
 * writable and show a toast instead if it is not.
 */
package at.rtcmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

// <<View>> custom list 
public class ListArrayAdapterFiles extends ArrayAdapter<String> {

	/**
	 * Null means no row is highlighted. Keys are list positions, and true marks a selected row.
	 */
	private static SparseBooleanArray checkedItems;
	private final Context context;
	private final List<String> filelist;

	public ListArrayAdapterFiles(Context context, List<String> files) {
		super(context, R.layout.list_item, files);
		this.context = context;
		this.filelist = files;
	}

	// mark list item if it is checked
	public void checkedItems(SparseBooleanArray sItem) {
		// Keeps the caller's array reference, so later changes to that array show up the next time
		// rows are drawn.
		checkedItems = sItem;
	}

	private String getFileSize(int position) {
		File workspaceDir = new File(FileTransmissionActivity.workspacePath);
		// Creates the workspace folder if it is absent. A file that does not exist gives a length
		// of 0, shown as "0 Byte".
		workspaceDir.mkdirs();
		File file = new File(workspaceDir, filelist.get(position));
		long s = file.length();
		// Integer division truncates: 1500 bytes gives "1 KB", 1023 bytes gives "1023 Byte".
		if (s >= 1024)
			return (String.valueOf(s / 1024) + " KB");
		else
			return (String.valueOf(s) + " Byte");
	}

	private String getFileDate(int position) {
		File workspaceDir = new File(FileTransmissionActivity.workspacePath);
		workspaceDir.mkdirs();
		File file = new File(workspaceDir, filelist.get(position));
		// A missing file gives lastModified 0, which formats as the epoch time in the device's
		// default locale and time zone.
		Date lastModDate = new Date(file.lastModified());

		DateFormat formatter = DateFormat.getDateTimeInstance();
		return formatter.format(lastModDate);
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a fresh row on every call and ignores the recycled view. Passing false keeps
		// the inflated row detached from the parent.
		View rowView = inflater.inflate(R.layout.list_item, parent, false);
		TextView textViewFileName = (TextView) rowView.findViewById(R.id.textViewListItem);
		textViewFileName.setText(filelist.get(position));
		TextView textViewFileSize = (TextView) rowView.findViewById(R.id.textViewFileSize);
		textViewFileSize.setText(getFileSize(position));
		TextView textViewFileDate = (TextView) rowView.findViewById(R.id.textViewFileDate);
		textViewFileDate.setText(getFileDate(position));

		ImageView editButton = (ImageView) rowView.findViewById(R.id.imageViewListItemEdit);
		editButton.setOnTouchListener(new View.OnTouchListener() {
			// setting background blue to signal pressed
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(context.getResources().getColor(android.R.color.holo_blue_light));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					break;
				}
				// Returning false leaves the touch unconsumed, so the click listener below still
				// receives the tap.
				return false;
			}
		});

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!MainActivity.isExternalStorageWritable()) {
					Toast.makeText(context, context.getResources().getString(R.string.storage_unavailable),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(context, FileEditActivity.class);
				// handover intent parameters new file (true) whether existing
				// file edit (false) and file name
				intent.putExtra("newfile", false);
				intent.putExtra("filename", filelist.get(position));
				context.startActivity(intent);
			}
		});

		ImageView shareButton = (ImageView) rowView.findViewById(R.id.imageViewListItemShare);
		shareButton.setOnTouchListener(new View.OnTouchListener() {
			// setting background blue to signal pressed
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(context.getResources().getColor(android.R.color.holo_blue_light));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					break;
				}
				return false;
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!MainActivity.isExternalStorageWritable()) {
					Toast.makeText(context, context.getResources().getString(R.string.storage_unavailable),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The path is built by joining the workspace path and the name with "/", and the
				// URI points directly at that file.
				Uri uri = Uri.fromFile(new File(FileTransmissionActivity.workspacePath + "/" + filelist.get(position)));
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.setType("text/plain");
				context.startActivity(Intent.createChooser(share, context.getResources().getText(R.string.send_to)));
			}
		});

		if (checkedItems != null) {
			// Starts transparent, then the loop turns the row blue only if this position appears
			// with the value true. For example, with entries {2: true, 5: false}, row 5 stays
			// transparent.
			rowView.setBackgroundResource(R.color.transparent);
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i) == true && checkedItems.keyAt(i) == position)
					// marking blue when selected in list
					rowView.setBackgroundResource(R.color.holo_blue_dark_selected);
			}
		} else
			rowView.setBackgroundResource(R.color.transparent);

		return rowView;
	}

}
