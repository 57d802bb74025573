/*
 * Runs when the clear confirmation is accepted. It dismisses the action menu, then resets each
 * chosen parameter on the active pattern picked by mode and index, mapping each list row to an id
 * through options.ids.
 */
package unnamed;

import android.content.DialogInterface;

public class ItemDeleteListener implements DialogInterface.OnClickListener {
	public final int mode, index;
	public final int [] indices;
	public final OptionList options;
	public final ConfirmDeleteListener parent;

	public ItemDeleteListener(ConfirmDeleteListener parent, int [] items, OptionList options, int mode, int index) {
		this.indices = items;
		this.options = options;
		this.mode = mode;
		this.index = index;
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		this.parent.helper.dismissDialog();
		int iIdx = 0;
		while (indices.length > iIdx) {
			final int oiIdx = indices[iIdx];
			final int param = options.ids[oiIdx];
			// mode 0 resets on instrument track index, 1 on audio track index, and any other value
			// on the control track.
			switch (mode) {
				case 0:
					((DeviceSlot)parent.helper.settings.instrumentTracks[index].activePattern).reset(param);
					break;
				case 1:
					((ChannelDevice)parent.helper.settings.audioTracks[index].activePattern).reset(param);
					break;
				default:
					((LfoModule)parent.helper.settings.controlTrack.activePattern).reset(param);
					break;
			}
			// Settings are marked modified after each reset, once per chosen parameter.
			parent.helper.settings.markModified();
			iIdx++;
		}
	}

}
