/*
 * Runs when the remove confirmation is accepted. It dismisses the action menu, then for each
 * chosen row calls applyValue with Limits.LIMIT_U, the Limits bounds and bankIndex2 on the target
 * pattern. The settings are marked modified after each row.
 */
package unnamed;

import android.content.DialogInterface;

public class ItemRemoveListener implements DialogInterface.OnClickListener {
	public final int mode, index;
	public final int [] indices;
	public final OptionList options;
	public final ConfirmRemoveListener parent;

	public ItemRemoveListener(ConfirmRemoveListener parent, int [] items, OptionList options, int mode, int index) {
		this.indices = items;
		this.options = options;
		this.mode = mode;
		this.index = index;
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int j) {
		this.parent.helper.dismissDialog();
		int i = 0;
		final int itemsCount = indices.length;
		while (i < itemsCount) {
			final int oiIdx = indices[i];
			final int param = options.ids[oiIdx];
			// mode 0 casts the instrument track's active pattern to DeviceSlot and 1 casts the
			// audio track's to ChannelDevice. Any other value uses the control track's LfoModule
			// and ignores index.
			switch (mode) {
				case 0:
					((DeviceSlot) parent.helper.settings.instrumentTracks[index].activePattern).applyValue(param,
							Limits.LIMIT_U, Limits.minValue, parent.helper.settings.bankIndex2, Limits.maxValue);
					break;
				case 1:
					((ChannelDevice) parent.helper.settings.audioTracks[index].activePattern).applyValue(param,
							Limits.LIMIT_U, Limits.minValue, parent.helper.settings.bankIndex2, Limits.maxValue);
					break;
				default:
					((LfoModule) parent.helper.settings.controlTrack.activePattern).applyValue(param,
							Limits.LIMIT_U, Limits.minValue, parent.helper.settings.bankIndex2, Limits.maxValue);
					break;
			}
			parent.helper.settings.markModified();
			i++;
		}
	}

}
