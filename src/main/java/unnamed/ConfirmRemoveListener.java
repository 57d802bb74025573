/*
 * Handles OK on the remove list dialog built by createRemoveDialog. It copies the checked rows
 * into an int array and shows their labels for confirmation. On confirm, an ItemRemoveListener
 * writes the LIMIT_U value into each chosen parameter. mode and index pick the section and track
 * and are forwarded unchanged.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.ArrayList;

public class ConfirmRemoveListener implements DialogInterface.OnClickListener {
	public final int mode, index;
	public final OptionList options;
	public final Resources resources;
	public final ParameterDialogHelper helper;

	public ConfirmRemoveListener(ParameterDialogHelper helper, OptionList options, Resources resources, int mode, int index) {
		this.options = options;
		this.resources = resources;
		this.mode = mode;
		this.index = index;
		this.helper = helper;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		final ArrayList arrayList = helper.selectedPositions;
		helper.selectedPositions = null;
		if (arrayList == null) { return; }
		if (arrayList.isEmpty ()) {
			helper.dismissDialog();
			Toast.makeText(helper.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
			return;
		}

		// The rows stay in ascending list order, because the helper's click listener rebuilds the
		// list by scanning positions upward from zero.
		final int count = arrayList.size();
		final int[] items = new int[count];
		int copyIndex = 0;
		while (copyIndex < arrayList.size()) {
			items[copyIndex] = (Integer)arrayList.get(copyIndex);
			copyIndex += 1;
		}

		StringBuffer selectedItems = new StringBuffer();
		int itemIndex = 0;
		while (count > itemIndex) {
			// Each label starts on a new line of the message, one line per checked row.
			selectedItems.append('\n');
			selectedItems.append(options.labels[items[itemIndex]]);
			itemIndex += 1;
		}

		new DialogBuilder(helper.activity)
				.setTitle(resources.getString(ResourceIds4.removeTitle) + "?")
				.setMessage(resources.getString(ResourceIds4.removeConfirmMessage, selectedItems.toString()))
				.setPositiveButton(resources.getString(ResourceIds4.ok),
						new ItemRemoveListener (this, items, options, mode, index))
				.setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
	}

}
