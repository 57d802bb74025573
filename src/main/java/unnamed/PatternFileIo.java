package unnamed;

/**
 * What a loaded pattern or pattern set becomes for the engine (PresetStrings reads the files).
 */
public abstract class PatternFileIo {
    /** Reading a file reports one step to its callback. */
    public static int loadStepCount() {
        return 1;
    }

    /**
     * The snapshot an import applies. A pattern set gives its own. Bundled pattern files give their
     * scene, the audio tracks' part only where the file has one; with whole, as a snapshot of the
     * whole song whose first slot holds the pattern (apply), else as the scene (applyAt).
     */
    public static SnapshotState convertBundle(LoadedBundle bundle, boolean whole, EditCallback callback) {
        if (bundle.state != null) {
            return bundle.state;
        }
        TrackSet set = bundle.sets.get(0);
        SnapshotState scene = set.sceneData;
        scene.rightSlots = set.channelData != null ? set.channelData : new SnapshotState.Slot[0];
        scene.name = bundle.name;
        if (!whole) {
            return scene;
        }
        SnapshotState state = PresetStrings.blankSnapshot(AppContext.engine);
        state.volume = scene.volume;
        state.mode = scene.mode;
        state.channel = scene.channel;
        state.ratio = scene.ratio;
        state.main.values[0] = scene.main.values[0];
        state.footer.values[0] = scene.footer.values[0];
        state.header.values[0] = scene.header.values[0];
        for (int i = 0; i < Math.min(scene.leftSlots.length, state.leftSlots.length); i++) {
            state.leftSlots[i].values[0] = scene.leftSlots[i].values[0];
        }
        for (int i = 0; i < Math.min(scene.rightSlots.length, state.rightSlots.length); i++) {
            state.rightSlots[i].values[0] = scene.rightSlots[i].values[0];
        }
        state.name = bundle.name;
        if (callback != null) {
            callback.onEdit();
        }
        return state;
    }
}
