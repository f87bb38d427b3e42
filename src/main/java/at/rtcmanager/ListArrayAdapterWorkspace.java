/*
 * Fills rows for WorkspaceItem entries, reusing the recycled view when one is given and otherwise
 * inflating the layout id passed to the constructor. It then copies the item's name, data and date
 * into text views. getWorkspaceItem reads from the same list by index.
 */
package at.rtcmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// <<View>> custom list 
public class ListArrayAdapterWorkspace extends ArrayAdapter<WorkspaceItem> {

	private Context c;
	private int id;
	private List<WorkspaceItem> workspaceItems;

	public ListArrayAdapterWorkspace(Context context, int textViewResourceId, List<WorkspaceItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		workspaceItems = objects;
	}

	public WorkspaceItem getWorkspaceItem(int i) {
		return workspaceItems.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null parent means the layout's root parameters are not applied.
			v = vi.inflate(id, null);
		}

		final WorkspaceItem wi = workspaceItems.get(position);
		// A null item, or a text view missing from the layout, skips those writes, so a recycled
		// row keeps whatever text it showed before.
		if (wi != null) {
			TextView folderName = (TextView) v.findViewById(R.id.TextViewFolderName);
			TextView fileNumber = (TextView) v.findViewById(R.id.TextViewNumberOfItems);
			TextView date = (TextView) v.findViewById(R.id.TextViewDate);

			if (folderName != null)
				folderName.setText(wi.getName());
			if (fileNumber != null)
				fileNumber.setText(wi.getData());
			if (date != null)
				date.setText(wi.getDate());
		}
		return v;
	}

}
