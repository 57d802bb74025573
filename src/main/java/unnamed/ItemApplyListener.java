/*
 * Runs when the apply confirmation is accepted. It dismisses the helper's action menu, then for
 * each chosen row looks up the parameter id. It calls applySource on the target track's active
 * pattern with the chosen source, the Limits bounds and the settings' bankIndex2.
 */
package unnamed;

import android.content.DialogInterface;

public class ItemApplyListener implements DialogInterface.OnClickListener {
	public final int mode, index;
	public final int [] indices;
	public final OptionList options;
	public final ParamSource paramSource;
	public final ConfirmApplyListener parent;

	public ItemApplyListener(ConfirmApplyListener parent, int [] items, OptionList options, int mode, int index, ParamSource paramSource) {
		this.indices = items;
		this.options = options;
		this.mode = mode;
		this.index = index;
		this.paramSource = paramSource;
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int j) {
		this.parent.helper.dismissDialog();
		int i = 0;
		final int itemsCount = indices.length;
		while (i < itemsCount) {
			final int oiIdx = indices[i];
			// Rows index options.ids, so rows 1 and 3 with ids 10, 11, 12, 13 apply to parameters
			// 11 and 13.
			final int param = options.ids[oiIdx];
			// mode 0 targets instrument track index, 1 targets audio track index, and any other
			// value targets the control track, where index is ignored.
			switch (mode) {
				case 0:
					((DeviceSlot) parent.helper.settings.instrumentTracks[index].activePattern).applySource(param,
							paramSource, Limits.minValue, parent.helper.settings.bankIndex2, Limits.maxValue);
					break;
				case 1:
					((ChannelDevice) parent.helper.settings.audioTracks[index].activePattern).applySource(param,
							paramSource, Limits.minValue, parent.helper.settings.bankIndex2, Limits.maxValue);
					break;
				default:
					((LfoModule) parent.helper.settings.controlTrack.activePattern).applySource(param,
							paramSource, Limits.minValue, parent.helper.settings.bankIndex2, Limits.maxValue);
					break;
			}
			parent.helper.settings.markModified();
			i++;
		}
	}

}
