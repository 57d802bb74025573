/*
 * Handles OK on the clear list dialog. It takes the checked rows from the helper and shows their
 * labels in a confirmation dialog. On confirm, it passes the rows to an ItemDeleteListener, which
 * resets each chosen parameter on the target track's active pattern.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.ArrayList;

public class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	public final int mode, index;
	public final OptionList options;
	public final Resources resources;
	public final ParameterDialogHelper helper;

	public ConfirmDeleteListener(ParameterDialogHelper helper, OptionList options, Resources resources, int mode, int index) {
		this.options = options;
		this.resources = resources;
		this.mode = mode;
		this.index = index;
		this.helper = helper;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// The shared list is taken and the field nulled, so only the first OK press goes on; later
		// presses stop at the null check.
		final ArrayList arrayList = helper.selectedPositions;
		helper.selectedPositions = null;
		if (arrayList == null) { return; }
		// With nothing checked, the action menu is dismissed and a toast is shown instead of an
		// empty confirmation.
		if (arrayList.isEmpty ()) {
			helper.dismissDialog();
			Toast.makeText(helper.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
			return;
		}

		final int count = arrayList.size();
		final int [] items = new int[count];
		int copyIndex = 0;
		while (copyIndex < arrayList.size()) {
			items[copyIndex] = (Integer)arrayList.get(copyIndex);
			copyIndex += 1;
		}

		StringBuffer selectedItems = new StringBuffer ();
		int itemIndex = 0;
		while (count > itemIndex) {
			selectedItems.append('\n');
			selectedItems.append (options.labels[items[itemIndex]]);
			itemIndex += 1;
		}

		new DialogBuilder(helper.activity)
				.setTitle(resources.getString(ResourceIds4.clearConfirmTitle) + "?")
				.setMessage(resources.getString(ResourceIds4.clearConfirmMessage, selectedItems.toString()) )
				.setPositiveButton(resources.getString(ResourceIds4.ok),
						new ItemDeleteListener(this, items, options, mode, index))
				.setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
	}

}
