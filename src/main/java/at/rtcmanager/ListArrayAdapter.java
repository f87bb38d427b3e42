/*
 * Array adapter that colours each row's background from a set of checked positions passed in
 * through checkedItems. That set is static, so every instance shares it and it stays set after the
 * last call.
 */
package at.rtcmanager;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ListArrayAdapter extends ArrayAdapter<String> {

	private static SparseBooleanArray checkedItems;

	public ListArrayAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	public void checkedItems(SparseBooleanArray checkedItems) {
		ListArrayAdapter.checkedItems = checkedItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Rows are recycled, so each one starts transparent and is highlighted only when its
		// position is checked: with {2: true, 5: false}, only row 2 is highlighted.
		if (checkedItems != null) {
			v.setBackgroundResource(R.color.transparent);
			for (int i = 0; i < checkedItems.size(); i++) {
				int key = checkedItems.keyAt(i);
				if (checkedItems.valueAt(i) && key == position)
					v.setBackgroundResource(R.color.holo_blue_dark_selected);
			}
		} else
			v.setBackgroundResource(R.color.transparent);

		return v;
	}

}
