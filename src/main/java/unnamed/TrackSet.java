package unnamed;

/**
 * The settings of every track taken from one pattern slot (a sound set): instrument tracks, kit
 * tracks, the effect track (timeline and its modules) and the control track (master and its
 * modules), with each instrument pattern's flags and the four engine link flags.
 */
public class TrackSet {
    public VolumeTarget[] tracks;
    public VolumeTarget[] hosts;
    public byte[] timeline = new byte[0];
    public byte[] master = new byte[0];
    public ParamValue[] midiTracks;
    public ParamValue[] auxTracks;
    public boolean[] soloFlags;
    public boolean[] muteFlags;
    public boolean[] armFlags;
    public boolean[] monitorFlags;
    public boolean soloA;
    public boolean soloB;
    public boolean soloC;
    public boolean soloD;
    /** the file the set came from: its name and path, and those of its second part */
    public String title;
    public String label;
    public String secondTitle;
    public String secondLabel;

    public TrackSet(int trackCount, int hostCount, int midiCount, int auxCount) {
        tracks = new VolumeTarget[trackCount];
        for (int i = 0; i < trackCount; i++) {
            tracks[i] = new VolumeTarget();
        }
        hosts = new VolumeTarget[hostCount];
        for (int i = 0; i < hostCount; i++) {
            hosts[i] = new VolumeTarget();
        }
        midiTracks = new ParamValue[midiCount];
        auxTracks = new ParamValue[auxCount];
        for (int i = 0; i < Math.max(midiCount, auxCount); i++) {
            if (i < midiCount) {
                midiTracks[i] = new ParamValue();
            }
            if (i < auxCount) {
                auxTracks[i] = new ParamValue();
            }
        }
        soloFlags = new boolean[trackCount];
        muteFlags = new boolean[trackCount];
        armFlags = new boolean[trackCount];
        monitorFlags = new boolean[trackCount];
    }

    // SoundSetController's pattern files and sound set imports: a pattern file holds one
    // pattern slot of every track (sceneData, its audio tracks' part in channelData) with the
    // settings of its tracks (this set); mask tells which parts of the settings an import offers
    public FieldMask mask = new FieldMask(true);
    public SnapshotState sceneData;
    public SnapshotState.Slot[] channelData;

    /** A rhythm pattern (type 6) carries the instrument tracks only: the audio tracks stay. */
    public void convertLegacyFormat() {
        channelData = null;
    }

    /** A synth pattern (type 7) carries the audio tracks only: the instrument tracks stay. */
    public void convertExtendedFormat() {
        if (sceneData != null) {
            sceneData.leftSlots = new SnapshotState.Slot[0];
        }
    }

    /** Lets go of the patterns once the set has been applied or dropped. */
    public void release() {
        sceneData = null;
        channelData = null;
    }
}
