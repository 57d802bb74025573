/*
 * Adapts ControllerBase to a SequencerEngine held in target, with each override forwarding to one
 * query, field or command of that engine. For example, isMuted reads recordEnabled and
 * pausePlayback calls startPlayback(false, false, false).
 */
package unnamed;

public class ControllerAdapter extends ControllerBase {

	/**
	 * Must be set through setTarget before any override is called, because every override
	 * dereferences it.
	 */
	public SequencerEngine target;
	
	public final void setTarget(SequencerEngine target) {
		this.target = target;	
	}
	
	@Override
	public boolean hasNext() {
		return target.isRecordingAllowed();
	}
	
	@Override
	public boolean hasPrevious() {
		return target.isPlayingNotes();
	}
	
	@Override
	public boolean isMuted() {
		return target.recordEnabled;
	}
	
	@Override
	public boolean isActiveState() {
		return target.stopPending;
	}

	@Override
	public boolean isSequencing() {
		return target.sequencing;
	}
	
	@Override
	public boolean isBusy() {
		return target.isNotRecording();
	}
	
	@Override
	public void stopPlayback() {		
		target.stopAll(false);					
	}

	@Override
	public void pausePlayback() {
		target.startPlayback(false, false, false);					
	}

	@Override
	public void resumePlayback() {
		target.toggleHold();			
	}

	@Override
	public void releaseResources() {
		target.stopWithSave(false, false, false);
	}
}
