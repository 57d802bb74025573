package unnamed;

import java.util.ArrayList;

/**
 * The samples the song's instruments hold now, as the file browser lists them under "Currently
 * used Samples" and marks them in sample folders.
 */
public abstract class SetInfoLoader {
    /**
     * One entry per sample file in use, in instrument order; a file held by several instruments is
     * listed once.
     */
    public static SetInfo[] loadSetInfos() {
        ArrayList<SetInfo> result = new ArrayList<SetInfo>();
        ArrayList<String> keys = new ArrayList<String>();
        AbstractSequencer engine = AppContext.engine;
        if (engine != null) {
            for (Sequencer track : engine.instrumentTracks) {
                SetInfo info = ((DeviceSlot) track.activePattern).params.info;
                if (info != null && info.path != null && !keys.contains(MediaStore2.toKey(info.path))) {
                    keys.add(MediaStore2.toKey(info.path));
                    result.add(info);
                }
            }
        }
        return result.toArray(new SetInfo[0]);
    }

    public static boolean isLoaded(String key) {
        for (SetInfo info : loadSetInfos()) {
            if (MediaStore2.toKey(info.path).equals(key)) {
                return true;
            }
        }
        return false;
    }
}
