/*
 * Handles OK on the apply list dialog. It takes the rows the user checked and lists their labels
 * in a second confirmation dialog. On confirm, it hands those rows to an ItemApplyListener, which
 * writes the parameter source. mode selects the track kind and index the track; both are passed
 * straight through.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.ArrayList;

public class ConfirmApplyListener implements DialogInterface.OnClickListener {
	public final int mode, index;
	public final OptionList options;
	public final Resources resources;
	public final ParamSource paramSource;
	public final ParameterDialogHelper helper;

	public ConfirmApplyListener(ParameterDialogHelper helper, OptionList options, Resources resources, int mode, int index, ParamSource paramSource) {
		this.options = options;
		this.resources = resources;
		this.mode = mode;
		this.index = index;
		this.paramSource = paramSource;
		this.helper = helper;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Taking the list and nulling the shared field means a repeated OK press stops at the null
		// check instead of opening a second confirmation.
		final ArrayList arrayList = helper.selectedPositions;
		helper.selectedPositions = null;
		if (arrayList == null) { return; }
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

		// Each label gets a newline in front of it. So rows 0 and 2 of labels A, B, C give the
		// message argument newline, A, newline, C.
		StringBuffer selectedItems = new StringBuffer ();
		int itemIndex = 0;
		while (count > itemIndex) {
			selectedItems.append('\n');
			selectedItems.append (options.labels[items[itemIndex]]);
			itemIndex += 1;
		}

		new DialogBuilder(helper.activity)
				.setTitle(resources.getString(ResourceIds4.applyTitle) + "?")
				.setMessage(resources.getString(ResourceIds4.applyConfirmMessage, selectedItems.toString()) )
				.setPositiveButton(resources.getString(ResourceIds4.ok),
								   new ItemApplyListener(this, items, options, mode, index, paramSource) )
				.setNegativeButton(resources.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
	}

}
