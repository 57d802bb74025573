/*
 * Declares the operations a concrete sequencer must supply: track and step access, playback and
 * state queries, start and stop, and editing of tracks, steps, items and values. The only state
 * added here is the public config and engine references, which no method in this class reads.
 */
package unnamed;

public abstract class SequencerBase extends SequencerCore {
	public SequencerConfig config;
	public SequencerEngine engine;
	
	/**
	 * Only forwards to the parent, so all selection handling stays in SequencerCore.
	 */
	@Override
	public void onSelectionChanged(int slotIndex) {
		super.onSelectionChanged(slotIndex);
	}
	
	public abstract void setParameter(int ofs, long v);
	public abstract Track getTrack(int index);
	public abstract SlotParams getStep(int index);
	public abstract SlotParams getStepAt(int index);
	public abstract int getCount();
	public abstract int getIndex();
	public abstract boolean isPlaying();
	public abstract boolean isRecording();
	public abstract boolean isPaused();
	public abstract boolean isMuted();
	public abstract boolean isSoloed();
	public abstract boolean isEnabled();
	public abstract boolean isReady();

	public abstract void start();
	public abstract void stop();
	
	public abstract void setListener(SequencerListener listener);
	public abstract void reset();
	public abstract void setTrack(Track track);
	public abstract void setStep(SlotParams step);
	public abstract void addItem(SequencerCore core);
	public abstract void removeItem(SequencerCore core);
	public abstract void setStepAt(SlotParams step);
	public abstract void setValues(int[] values);
	public abstract void setEnabled(boolean enabled);
	public abstract void clearAll();
}
