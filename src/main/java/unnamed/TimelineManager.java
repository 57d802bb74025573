/*
 * Keeps timeline selection and view state in static fields shared across the app. The tracks list
 * holds the clips selected now. The selectedTracks list holds a snapshot of copies, taken by
 * getSelectionEnd and later replayed by shiftSelection. Bulk edits loop over tracks and resize or
 * move each clip through its ClipLaneController. Edit mode 0 is single selection, and
 * setEditMode(0) deselects everything. Insert, update and remove requests reach the UI thread as
 * Handler messages.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

public abstract class TimelineManager {

	// Setting 0 through setEditMode() also deselects all tracks
	public static int editMode = 0;	
		
	/**
	 * Holds the clips selected now; deselectAll empties it and toggleTrack adds to it or removes
	 * from it.
	 */
	public static EventList tracks = new EventList(TrackEntry.class, 100);
	/**
	 * Snapshot of copies of tracks, rebuilt only by getSelectionEnd and emptied by clearSelection.
	 */
	public static EventList selectedTracks = new EventList(TrackEntry.class, 100);
	
	/**
	 * When null, the send methods drop their messages without notice.
	 */
	public static Handler uiHandler = null;
	
	/**
	 * Grid steps, view scale and pixels per unit use -1 as a "not set yet" value; reset restores
	 * only pixelsPerUnit and viewScale.
	 */
	public static double gridStep = -1.0;
	public static double gridStepB = -1.0;
	public static float viewScale = -1.0f;
	public static double pixelsPerUnit = -1.0;	
	
	// 0 = no snapping, 1 = whole units, 2 = gridStep, 3 = gridStepB
	public static int snapMode = 2;
	public static boolean enabled = true;
	
	public static int counter = 0;
	
	public static int selectionLock = 0;

    public static int getTrackCount() {
        return tracks.size;
    }
	    
    public static boolean hasTracks() {
    	return tracks.size > 0;
    }
    
    public static boolean hasSelection() {
    	return selectedTracks.size > 0;
    }
    
    public static int getSelectionLock() {
    	return selectionLock;
    }
    
    public static int getEditMode() {
    	return editMode;
    }
    
    // Returns the next edit mode without applying it
    public static int cycleEditMode() {
    	// Cycles 0, 1, 2, then back to 0; for example, editMode 2 gives 0.
    	int mode = editMode + 1;
    	return (mode > 2 ? 0 : mode);
    }

    public static double getPixelsPerUnit() {
    	return pixelsPerUnit;
    }

    public static float getPixelsPerUnitFloat() {
    	return (float)pixelsPerUnit;
    }

    public static float getViewScale() {
    	return viewScale;
    }

    public static double getGridStep() {
    	return gridStep;
    }

    public static double getGridStepB() {
    	return gridStepB;
    }

    /**
     * Reads slot 0 of the backing array without checking size, so call it only when hasTracks() is
     * true.
     */
    public static TrackEntry getFirstTrack() {
    	return ((TrackEntry[])tracks.items)[0];
    }

    // Returns the next snap mode without applying it
    public static int cycleSnapMode() {	
		// Cycles 1, 2, 3, then back to 1, so it never returns 0; from 0 it returns 1.
		int mode = snapMode + 1;
		if (mode > 3)
			return 1;
		return mode;
    }

    public static void setUiHandler(Handler handler) {
    	uiHandler = handler;
    }

    public static void setGridStepB(double step) {
    	gridStepB = step;
    }
    
    public static void setPixelsPerUnit(double pixels) {
    	pixelsPerUnit = pixels;
    }
    
    public static void setViewScale(float scale) {
    	viewScale = scale;
    }

    public static void setGridStep(double step) {
    	gridStep = step;
    }

    /**
     * Unlike setEditMode, this never deselects. Bulk edits use it to switch modes for a while
     * without losing the selection.
     */
    public static void setEditModeRaw(int mode) {	
    	editMode = mode;
    }
    
	public static void setEditMode(int mode) {
		editMode = mode;
		if (mode == 0) {			
			deselectAll();
		}
	}
	
	/**
	 * Writes the same pattern value into both ends of every selected clip before refreshing it;
	 * applyFractionalSpan later looks the pattern up through start.pattern.
	 */
	public static void setPrecisionAll(int precision) {		
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		ClipView clipView;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			clipView = array[i].clip;
			clipView.start.pattern = precision;
			clipView.end.pattern = precision;
			clipView.refresh();
		}
	}
	
	/**
	 * Clears both the live selection, including the clip views' flags, and the snapshot, without
	 * firing setEditMode's side effect.
	 */
	public static void resetState() {
		setEditModeRaw(0);
		deselectAll();
		clearSelection();						
	}

	/**
	 * For example, 200 pixels at 50 pixels per unit gives 4.0. While pixelsPerUnit is still the -1
	 * sentinel, results come out negated.
	 */
	public static double pixelsToUnits(int pixels) {
		return pixels / pixelsPerUnit;
	}

	public static double pixelsToUnits(float pixels) {
		return pixels / pixelsPerUnit;
	}
		
	public static float pixelsToUnits2(int pixels) {
		return ((float)pixels / (float)pixelsPerUnit);
	}

	public static float pixelsToUnits2(float pixels) {
		return (pixels / (float)pixelsPerUnit);
	}

	/**
	 * Adds 0.5 before the int cast to round: 1.25 units at 10 pixels per unit gives 12.5 + 0.5 =
	 * 13. Negative values truncate toward zero instead.
	 */
	public static int toPixels(double unitSpan) {
		return (int)(unitSpan * pixelsPerUnit + 0.5);
	}
	
	/**
	 * Moves the whole snapshot so that its earliest start lands on start, and returns the new end
	 * of the moved span.
	 */
	public static double shiftSelection(double start) {
		deselectAll();
		// With an empty snapshot these stay at MAX_VALUE and -1.0, so the result is -1.0 + start -
		// MAX_VALUE.
		double selectionStart = Double.MAX_VALUE;
		double selectionEnd = -1.0;
		
		final TrackEntry[] array = (TrackEntry[])selectedTracks.items;
		final int count = selectedTracks.size;
		TrackEntry item = null;
		ClipView clip = null;
		for (int i = 0; i < count; ++i) {
			item = array[i];
			clip = item.clip;
			if (clip.start.time < selectionStart)
				selectionStart = clip.start.time;
			if (clip.end.time > selectionEnd)
				selectionEnd = clip.end.time;
		}			
		// For example, snapshot clips spanning 2 to 5 and 4 to 8 with start 10 give offset 8 and a
		// returned end of 16.
		double offset = start - selectionStart;
				
		// Edit mode is held at 1 while the shifted copies are committed and marked selected, then
		// reset raw to 0 so nothing is deselected.
		setEditModeRaw(1);				
		for (int i = 0; i < count; ++i) {
			item = array[i].shift(offset);
			item.commit();
			item.clip.setEventSelectedExternal(true);
		}
		setEditModeRaw(0);
		
		return selectionEnd + offset;		
	}

	// Applies the values to every track clip except the given one
	public static void syncOthers(double first, double second, ClipView source) {
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		ClipView clip;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			clip = array[i].clip;
			// Compares by reference, so only the exact source view is skipped.
			if (clip != source)
				clip.sync(first, second, false);
		}
	}
	
	public static void updateTracks() {
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		for (int i = 0, j = tracks.size; i < j; ++i)
			array[i].clip.doInvalidate();
	}
	
	public static void setSelectionLock(int mode) {
		if (mode != selectionLock) {			
			selectionLock = mode;
		}		
	}

	public static void clearSelection() {	
		selectedTracks.clear();
	}
	
	/**
	 * Each clip's pattern range is released and its view removed from its lane before the list is
	 * emptied.
	 */
	public static void removeAllTracks() {
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		TrackEntry trackEntry = null;		
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];					
			trackEntry.sequencer.patternCache.release(trackEntry.clip.start, trackEntry.clip.end);
			trackEntry.clipLane.clipContainer.removeView(trackEntry.clip);
		}
		tracks.clear();
	}
	
	/**
	 * The what codes 1 (insert), 2 (update) and 0 (remove) must match the handler installed
	 * through setUiHandler.
	 */
	public static void sendInsertMessage(ClipLaneController clipLane, ClipView clipView, Sequencer sequencer) {
		if (uiHandler != null) {
			Message message = new Message();
			message.obj = new TrackEntry(clipLane, clipView, sequencer);
			message.what = 1;	
			uiHandler.sendMessage(message);
		}
	}

	public static void sendUpdateMessage(ClipLaneController clipLane, ClipView clipView, Sequencer sequencer) {
		if (uiHandler != null) {
			Message message = new Message();
			message.obj = new TrackEntry(clipLane, clipView, sequencer);
			message.what = 2;	
			uiHandler.sendMessage(message);
		}
	}

	public static void sendRemoveMessage(ClipView clipView) {
		if (uiHandler != null) {
			Message message = new Message();
			// Remove messages carry only the clip view; the lane and sequencer are null.
			message.obj = new TrackEntry(null, clipView, null);
			message.what = 0;	
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * Unknown modes fall through to default and return time unchanged.
	 */
	public static double snapToGrid(double time) {
		switch (snapMode) {					
		case 0:
		default:
			return time;
			
		case 1:
			// Rounds half up for non-negative times, so 2.4 gives 2 and 2.6 gives 3; a negative
			// time such as -2.6 truncates to -2.
			return (int)(time + 0.5); 			
			
		case 2:
			// For example, gridStep 0.25 and time 1.1 give (1.1 + 0.125) / 0.25 = 4.9, which
			// truncates to 4 and returns 1.0.
			return (int)((time + (gridStep * 0.5)) / gridStep) * gridStep; 			

		case 3:			
			return (int)((time + (gridStepB * 0.5)) / gridStepB) * gridStepB; 			
		}	
	}

	public static void split(double time) {
		ClipLaneController clipLane;
		ClipView clip;
		TrackEntry trackEntry;
		double start;
		double end;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		// The bound j is read once, so only entries present when the loop starts are visited.
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];
			clipLane = trackEntry.clipLane;
			clip = trackEntry.clip;
			start = clip.start.time;
			end = clip.end.time;
			setEditModeRaw(1);
			// Only clips that strictly straddle time are split; a clip starting or ending exactly
			// at time is left as it is.
			if (start < time && end > time) {
				// For example, a clip from 2 to 6 split at 4 is resized to length 2, and split
				// creates a new entry covering 4 to 6.
				clipLane.resizeClip(clip, (time - start));
				trackEntry = trackEntry.split(time, end);
				trackEntry.commit();
				trackEntry.clip.setEventSelectedExternal(true);		
			}
			setEditModeRaw(0);
		}
	}
	
	/**
	 * Passes time to moveClipStart as the same offset for every selected clip.
	 */
	public static void shiftAllBy(double time) {
		ClipLaneController clipLane;
		ClipView clip;
		TrackEntry trackEntry;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];
			clipLane = trackEntry.clipLane;
			clip = trackEntry.clip;
			clipLane.moveClipStart(clip, time);
		}
	}

	public static void toggleTrack(ClipLaneController clipLane, ClipView clipView, Sequencer sequencer) {		
		if (clipView.isEventSelected()) {
			// In edit mode 0 the earlier selection is cleared first, so only this clip stays
			// selected; in other modes clips build up.
			if (editMode == 0)
				deselectAll();
			// Matches by view reference so the same clip is never added twice.
			final TrackEntry[] array = (TrackEntry[])tracks.items;
			for (int i = 0, j = tracks.size; i < j; ++i)
				if (array[i].clip == clipView)
					return;
			TrackEntry trackEntry = new TrackEntry(clipLane, clipView, sequencer, true);
			tracks.add(trackEntry);		
		} else {
			// Removes only the first entry whose clip is this view.
			final TrackEntry[] array = (TrackEntry[])tracks.items;
			for (int i = 0, j = tracks.size; i < j; ++i)
				if (array[i].clip == clipView) {
					tracks.remove(i);
					break;
				}			
		}
		// Runs after either branch, except when an already listed clip makes the selected branch
		// return early.
		AppContext.engine.updateInfoDisplay();
	}

	/**
	 * Side effect: replaces the snapshot with copies of the current selection. Returns the latest
	 * end, or -1.0 when nothing is selected.
	 */
	public static double getSelectionEnd() {
		double selectionEnd = -1.0;
		selectedTracks.clear();
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		TrackEntry entry = null;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			entry = array[i];	
			selectedTracks.add(entry.copy());
			if (entry.clip.end.time > selectionEnd)
				selectionEnd = entry.clip.end.time;
		}
		return selectionEnd;
	}
	
	/**
	 * Clears each clip view's flag through the internal setter, then empties the list.
	 */
	public static void deselectAll() {	
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		ClipView clipView = null;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			clipView = array[i].clip;
			clipView.setEventSelectedInternal(false);
		}
		tracks.clear();
	}
	
	public static void alignStarts() {	
		double minStart = getMinStart();
		ClipLaneController clipLane;
		ClipView clip;
		TrackEntry trackEntry;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];
			clipLane = trackEntry.clipLane;
			clip = trackEntry.clip;
			// For example, starts 3 and 5 give offsets 0 and -2; a zero offset is skipped.
			if ((minStart - clip.start.time) != 0.0)
				clipLane.moveClipStart(clip, (minStart - clip.start.time));
		}
	}

	/**
	 * Passes each clip maxEnd minus its end as a moveClipStart offset, so ends 7 and 9 give
	 * offsets 2 and 0.
	 */
	public static void alignEnds() {	
		double maxEnd = getMaxEnd();
		ClipLaneController clipLane;
		ClipView clip;
		TrackEntry trackEntry;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];
			clipLane = trackEntry.clipLane;
			clip = trackEntry.clip;
			if ((maxEnd - clip.end.time) != 0.0)
				clipLane.moveClipStart(clip, (maxEnd - clip.end.time));
		}
	}
	
	/**
	 * Returns Double.MAX_VALUE when nothing is selected.
	 */
	public static double getMinStart() {	
		double minStart = Double.MAX_VALUE;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		ClipView clipView = null;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			clipView = array[i].clip;
			if (clipView.start.time < minStart)
				minStart = clipView.start.time;
		}
		return minStart;
	}

	public static double getSelectionMinStart() {	
		double minStart = Double.MAX_VALUE;
		final TrackEntry[] array = (TrackEntry[])selectedTracks.items;
		ClipView clipView = null;
		for (int i = 0, j = selectedTracks.size; i < j; ++i) {
			clipView = array[i].clip;
			if (clipView.start.time < minStart)
				minStart = clipView.start.time;
		}
		return minStart;
	}

	public static double getMaxEnd() {	
		// Starts at 0.0, so an empty selection, or one whose ends are all negative, yields 0.0.
		double maxEnd = 0.0;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		ClipView clipView = null;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			clipView = array[i].clip;
			if (clipView.end.time > maxEnd)
				maxEnd = clipView.end.time;
		}
		return maxEnd;
	}

	public static double getMaxDuration() {	
		double maxDuration = 0.0;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		ClipView clipView = null;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			clipView = array[i].clip;
			if ((clipView.end.time - clipView.start.time) > maxDuration)
				maxDuration = (clipView.end.time - clipView.start.time);
		}
		return maxDuration;
	}

	/**
	 * Starts at -1.0, unlike getMaxEnd, so an empty snapshot yields -1.0.
	 */
	public static double getSelectionMaxEnd() {	
		double maxEnd = -1.0;
		final TrackEntry[] array = (TrackEntry[])selectedTracks.items;
		ClipView clipView = null;
		for (int i = 0, j = selectedTracks.size; i < j; ++i) {
			clipView = array[i].clip;
			if (clipView.end.time > maxEnd)
				maxEnd = clipView.end.time;
		}
		return maxEnd;
	}
		
	public static double getSelectionSpan() {	
		double span = getSelectionMaxEnd() - getSelectionMinStart();
		// An empty snapshot gives -1.0 - MAX_VALUE, which is clamped to 0.0.
		return (span < 0.0 ? 0.0 : span);
	}
	
	public static void applyFractionalSpan() {	
		Sequencer pHost;
		double divisionUnits;
		int divisors;
		int divisions;
			
		ClipLaneController clipLane;
		ClipView clip;
		TrackEntry trackEntry;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];
			clipLane = trackEntry.clipLane;
			clip = trackEntry.clip;	
			pHost = trackEntry.sequencer;
			// The pattern comes from the clip's start.pattern. The product steps * width is cast
			// to double before dividing by rate, so the span keeps its fraction.
			CopySource pattern = pHost.getPattern(clip.start.pattern);
			divisors = pattern.steps;
			divisions = pattern.rate;
			// For example, steps 3, width 1 and rate 4 give 0.75 units.
			divisionUnits = (double)(divisors * pattern.width) / divisions;
			clipLane.resizeClip(clip, divisionUnits);
		}
	}

	/**
	 * Gives every selected clip the longest current duration; for example, durations 2.0 and 3.5
	 * both become 3.5.
	 */
	public static void applyMaxSpan() {	
		double maxDuration = getMaxDuration();
		
		ClipLaneController clipLane;
		ClipView clip;
		TrackEntry trackEntry;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];
			clipLane = trackEntry.clipLane;
			clip = trackEntry.clip;			
			clipLane.resizeClip(clip, maxDuration);
		}
	}
	
	/**
	 * Resizes every selected clip to exactly one gridStep; applyGridStepB does the same with
	 * gridStepB.
	 */
	public static void applyGridStep() {	
		ClipLaneController clipLane;
		ClipView clip;
		TrackEntry trackEntry;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];
			clipLane = trackEntry.clipLane;
			clip = trackEntry.clip;			
			clipLane.resizeClip(clip, gridStep);
		}
	}
	
	public static void applyGridStepB() {	
		ClipLaneController clipLane;
		ClipView clip;
		TrackEntry trackEntry;
		final TrackEntry[] array = (TrackEntry[])tracks.items;
		for (int i = 0, j = tracks.size; i < j; ++i) {
			trackEntry = array[i];
			clipLane = trackEntry.clipLane;
			clip = trackEntry.clip;			
			clipLane.resizeClip(clip, gridStepB);
		}
	}
	
	/**
	 * Grid steps and snapMode keep their values; only the fields below are restored.
	 */
	public static void reset() {
		deselectAll();
		clearSelection();
		
		pixelsPerUnit = -1.0;
		viewScale = -1.0f;
		editMode = 0;
		selectionLock = 0;
		uiHandler = null;
	}
}
