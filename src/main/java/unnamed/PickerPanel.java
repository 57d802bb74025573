package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;

import com.jalvilix.audio.efx.EfxManager;

/**
 * The effect picker of the insert and send menus: a list of the effects with the slot's own one
 * checked.
 */
public class PickerPanel extends BaseView {
    public Dialog dialog;

    public PickerPanel(ControlPanelBase panel) {
        super(panel.activity, null);
    }

    /**
     * Told the position of the effect picked in the effect list, or -1 to empty the slot.
     */
    public abstract static class SelectionCallback {
        public final VoiceChannel channel;

        public SelectionCallback(VoiceChannel channel) {
            this.channel = channel;
        }

        public abstract void onSelected(int effect);
    }

    /**
     * A pick closes the list before the callback runs. Only one list is open at a time.
     */
    public void showPicker(final SelectionCallback callback) {
        if (dialog != null) {
            return;
        }
        String[] names = new String[EfxManager.effects.size()];
        int current = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = EfxManager.effects.get(i).name;
            if (callback.channel.effect != null && callback.channel.effect.info == EfxManager.effects.get(i)) {
                current = i;
            }
        }
        dialog = new DialogBuilder(owner).setTitle(getResources().getString(ResourceIds4.effectLabel))
                .setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface list, int which) {
                        list.dismiss();
                        callback.onSelected(which);
                    }
                }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface list) {
                dialog = null;
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
