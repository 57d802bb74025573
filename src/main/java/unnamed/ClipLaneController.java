/*
 * Drives one timeline lane: a track button with idle and selected backgrounds, two toggle buttons,
 * and a container whose children are ClipView objects, each spanning clip.start.time to
 * clip.end.time. Time maps to pixels through TimelineManager.getPixelsPerUnit, with leftMargin =
 * start × rate and width = (end − start) × rate, each rounded to the nearest pixel. setup must run
 * first, because it assigns the views and the Sequencer that the other methods use. Each method
 * that changes clip times then calls trackModel.patternCache.invalidate. Taps and long presses on
 * the container build a one-grid-step clip and pass it to TimelineManager.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvilix.android.common.view.CustomPaddingButton;
import com.jalvilix.android.common.view.CustomToggleButton;
import com.jalvilix.audio.view.GprdArrangerTrack;

public class ClipLaneController extends BaseView {

    public CustomPaddingButton trackButton;
    public GprdArrangerTrack clipContainer;
    public Sequencer trackModel;
    public Runnable backgroundUpdater = new Runnable() {
        @Override
        public void run() {
            trackButton.setBackground(currentBackground);
        }
    };
    public boolean pressed = false;
    /**
     * Also clears pressed, so a later setPressedState(true) counts as a change and posts again.
     */
    public Runnable resetBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            trackButton.setBackground(idleBackground);
            pressed = false;
        }
    };
    public boolean secondChecked;
    public boolean firstChecked;
    public Runnable clearClipsRunnable = new Runnable() {
        @Override
        public void run() {
            clipContainer.removeAllViews();
        }
    };

    public Drawable currentBackground;
    public Drawable idleBackground;
    public Drawable selectedBackground;
    public CustomToggleButton firstToggle;
    public CustomToggleButton secondToggle;
    public Runnable firstToggleUpdater = new Runnable() {
        @Override
        public void run() {
            firstToggle.setChecked(firstChecked);
        }
    };
    public Runnable secondToggleUpdater = new Runnable() {
        @Override
        public void run() {
            secondToggle.setChecked(secondChecked);
        }
    };

    /**
     * Scales both sizes by the display size over 1920. At a display size of 1080 the corner radius
     * is 7.5 × 1080 / 1920 ≈ 4.22 and the stroke is (int)(0.84 + 0.5) = 1 pixel. At 3840 they are
     * 15 and (int)(3 + 0.5) = 3. The stroke is floored at 1 pixel, and the InsetDrawable shrinks
     * the fill by that many pixels on every side. The icon for DrawableIds.roundedRect must be a
     * GradientDrawable or the cast throws.
     */
    public static Drawable createClipBackground(Resources r, int color) {
        float ds = ScreenMetrics.getDisplaySize();
        float cornerRadius = 7.5F * ds / 1920f;
        float strokeWidthMm = 1.5F;
        int strokeWidthPx = (int)((ds * strokeWidthMm / 1920f) + 0.5f);
        if (strokeWidthPx < 1) {
            strokeWidthPx = 1;
        }
        GradientDrawable backgroundDrawable = (GradientDrawable) ButtonImages.getIcon(DrawableIds.roundedRect);
        backgroundDrawable.setColor(color);
        backgroundDrawable.setCornerRadius(cornerRadius);

        return new InsetDrawable(backgroundDrawable, strokeWidthPx, strokeWidthPx, strokeWidthPx, strokeWidthPx);
    }

    /**
     * Builds a fully wired clip sized for the current pixel rate but does not add it to
     * clipContainer. The startTime and endTime objects become the clip's own start and end, so
     * later drags and moves write into them.
     */
    public ClipView createClip(TimeRange startTime, TimeRange endTime){
        Context ctx = clipContainer.getContext();
        Resources res = ctx.getResources();

        final ClipView clip = new ClipView(ctx);
        // -1 as an ARGB int is opaque white, used here for all three text colours.
        clip.setTextColors(-1,  -1,  -1);
        clip.setPressedStateAware(false);
        clip.setTypeface(AppFlags.typeface, AppFlags.typefaceStyle);

        clip.setClickable(true);
        clip.setLongClickable(true);

        clip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clip.setEventSelectedExternal(!clip.isEventSelected());
            }
        });

        clip.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v){
                // Makes sure the clip is selected before the remove message is sent. A clip that
                // is already selected is left as it is.
                if (!clip.isEventSelected()){
                    clip.setEventSelectedExternal(true);
                }
                TimelineManager.sendRemoveMessage(clip);
                return true;
            }
        });

        clip.setOnEventSelectedChangedListener(new ClipView.OnEventSelectedChangedListener(){
            @Override
            public void onEventSelectedChanged(ClipView clip) {
                TimelineManager.toggleTrack(ClipLaneController.this, clip, trackModel);
            }
        });

        clip.setOnEventHorizDraggedListener(new ClipView.OnEventHorizDraggedListener(){
            @Override
            public void onEventHorizDragged(ClipView clip, double initialX, double trackX, boolean isEnd) {
                // In edit mode 2, drags change the clip's end; otherwise they
                // move the whole clip.
                if (TimelineManager.getEditMode() == 2) {
                    // When isEnd is true, the new end is snapped to the grid, committed with
                    // pushSessionState and, if it moved, synced to other clips. When it is false,
                    // the clip just follows trackX without snapping. The end is the drag origin
                    // plus the finger's travel: with dragOriginEnd 80, initialX 400 and trackX
                    // 500, 500 − (400 − 80) = 180 before snapping.
                    if (isEnd){
                        double trackTime = TimelineManager.snapToGrid(trackX - (initialX - clip.dragOriginEnd));
                        double oldEnd = clip.dragOriginEnd;
                        // A snapped end at or before the clip's start falls back to the end held
                        // when the drag began, so this step cannot leave a zero or negative
                        // length.
                        if ((trackTime - clip.start.time) <= 0){
                            trackTime = oldEnd;
                        }
                        resizeTo(clip, trackTime);
                        if(trackTime != oldEnd){
                            TimelineManager.syncOthers(oldEnd, trackTime, clip);
                        }
                        AppContext.engine.pushSessionState();

                    } else {
                        double newLength = trackX - (initialX - clip.getDragEnd());
                        resizeTo(clip, newLength);
                    }
                } else {
                    if (isEnd){
                        // Uses the same origin-plus-travel formula as the resize branch, applied
                        // to dragOriginStart. A snapped start below 0 is clamped to 0, not
                        // rejected.
                        double trackTime = trackX - (initialX - clip.dragOriginStart);
                        double oldStart = clip.dragOriginStart;
                        trackTime = TimelineManager.snapToGrid(trackTime);
                        if (trackTime <= 0){
                            trackTime = 0;
                        }
                        moveTo(clip, trackTime);
                        if(trackTime != oldStart){
                            TimelineManager.syncOthers(oldStart, trackTime, clip);
                        }
                        AppContext.engine.pushSessionState();

                    } else {
                        double newStart = trackX - (initialX - clip.getDragStart());
                        moveTo(clip, newStart);
                    }
                }
            }

            // Shifts both ends by the same amount and keeps the length: a clip at 4–6 moved to 10
            // becomes 10–12. Only leftMargin changes because the width stays the same. A negative
            // target goes to onInvalidStart and changes nothing.
            public void moveTo(ClipView clip, double trackTime){
                if(trackTime < 0){
                    clip.onInvalidStart(trackTime);
                    return;
                }
                double len = clip.end.time - clip.start.time;
                clip.start.time = trackTime;
                clip.end.time = trackTime + len;

                trackModel.patternCache.invalidate();

                double density = TimelineManager.getPixelsPerUnit();
                int l = (int) (clip.start.time * density + 0.5);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) clip.getLayoutParams();
                lp.leftMargin = l;
                clip.setLayoutParams(lp);
            }

            // An end at or before start goes to onInvalidEnd and changes nothing. Otherwise only
            // the end and the pixel width change, so the left edge stays where it is.
            public void resizeTo(ClipView clip, double trackTime){
                if( (trackTime - clip.start.time) <= 0){
                    clip.onInvalidEnd(trackTime);
                    return;
                }
                clip.end.time = trackTime;

                trackModel.patternCache.invalidate();

                double density = TimelineManager.getPixelsPerUnit();
                int w = (int) ((clip.end.time - clip.start.time) * density + 0.5);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) clip.getLayoutParams();
                lp.width = w;
                clip.setLayoutParams(lp);
            }
        });

        clip.start = startTime;
        clip.end = endTime;

        // The normal colour depends on two things: the Sequencer's type being 0 or 1, and the
        // pattern at startTime.pattern being active. That pattern must be a TrackInfo or the cast
        // throws. The selected and error colours are the same for every clip.
        boolean is24beatTrack = (trackModel.type==0 || trackModel.type==1) && ((TrackInfo)trackModel.getPattern(startTime.pattern)).active;
        clip.normalBackground = createClipBackground(res, is24beatTrack?0xBB336699:0xBB556677);
        clip.selectedBackground = createClipBackground(res, ColorFilters.highlight(0xBB336699));
        clip.errorBackground = createClipBackground(res, 0xBBC71E1E);
        clip.updateBackground();
        clip.updateLabel();

        double density = TimelineManager.getPixelsPerUnit();
        float textBoxFactor = TimelineManager.getViewScale();
        // At 20 pixels per unit, a clip from 2.0 to 3.5 gets width (int)(30 + 0.5) = 30 and left
        // margin (int)(40 + 0.5) = 40. Its height is MATCH_PARENT.
        int w = (int) ((clip.end.time - clip.start.time) * density + 0.5);
        int l = (int) (clip.start.time * density + 0.5);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = l;
        clip.setLayoutParams(lp);
        clip.setCustomTextBoxFactor(textBoxFactor);

        return clip;
    }

    /**
     * The clip is built on the calling thread. Only addView is posted to clipContainer, so the
     * clip joins the lane on the UI thread.
     */
    public void addClip(final TimeRange startTime, final TimeRange endTime) {
        final ClipView clip = createClip(startTime, endTime);
        clipContainer.post(new Runnable() {
            @Override
            public void run() {
                clipContainer.addView(clip);
            }
        });
    }

    public void setup(CustomPaddingButton trackButton, Drawable idleBackground, Drawable selectedBackground,
                       CustomToggleButton firstToggle, CustomToggleButton secondToggle, GprdArrangerTrack clipContainer, final Sequencer sequencer) {
        this.trackModel = sequencer;
        this.trackButton = trackButton;
        this.idleBackground = idleBackground;
        this.selectedBackground = selectedBackground;
        trackButton.setBackground(idleBackground);

        this.firstToggle = firstToggle;
        this.secondToggle = secondToggle;
        clipContainer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Snaps the touch to the grid cell under it: with step 2 and touchPosition 7.3, l
                // = 3, which gives a clip from 6 to 8. The (int) cast truncates toward zero, so it
                // acts as a floor only for non-negative positions.
                double step = TimelineManager.getGridStep();
                int l = (int)(clipContainer.touchPosition/step);
                double startTime = l * step;
                double endTime = startTime + step;
                TimeRange.TimeRangeResult result = TimeRange.create(0, startTime, endTime);
                final ClipView clip = createClip(result.start, result.end);
                // A tap sends the new clip as an insert message. It is not added to the container
                // here.
                TimelineManager.sendInsertMessage(ClipLaneController.this, clip, sequencer);
            }
        });

        clipContainer.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v){
                double step = TimelineManager.getGridStep();
                int l = (int)(clipContainer.touchPosition/step);
                double startTime = l * step;
                double endTime = startTime + step;
                TimeRange.TimeRangeResult result = TimeRange.create(0, startTime, endTime);
                final ClipView clip = createClip(result.start, result.end);
                // A long press sends the same one-step clip as an update message. Returning true
                // consumes the press so the tap handler does not also run.
                TimelineManager.sendUpdateMessage(ClipLaneController.this, clip, sequencer);

                return true;
            }
        });

        this.clipContainer = clipContainer;
    }

    /**
     * Inverts each clip's selection rather than selecting them all. Every child of clipContainer
     * must be a ClipView or the cast throws.
     */
    public void toggleAllSelected(){
        final GprdArrangerTrack frame = clipContainer;
        final int frameChildCount = frame.getChildCount();
        for (int i = 0; i < frameChildCount; i++){
            final ClipView clip = (ClipView) frame.getChildAt(i);
            clip.setEventSelectedExternal(!clip.isEventSelected());
        }
    }

    /**
     * Shifts the clip by duration, keeps its length, and clamps the start at 0: a clip at 1–3
     * shifted by −2.5 becomes 0–2.
     */
    public void moveClipStart(ClipView clipView, double duration){

        double len = clipView.end.time - clipView.start.time;
        double newStart = clipView.start.time + duration;
        if (newStart < 0) {newStart = 0;}
        clipView.start.time = newStart;
        clipView.end.time = newStart + len;

        trackModel.patternCache.invalidate();

        double density = TimelineManager.getPixelsPerUnit();
        int l = (int) (clipView.start.time * density + 0.5);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) clipView.getLayoutParams();
        lp.leftMargin = l;
        clipView.setLayoutParams(lp);
    }

    public void clearClips(){
        clipContainer.post(clearClipsRunnable);
    }

    public void setClipTextFactor(float factor){
        final GprdArrangerTrack clipFrame = clipContainer;
        final int count = clipFrame.getChildCount();
        for (int i=0; i < count; i++) {
            final ClipView clip = (ClipView) clipFrame.getChildAt(i);
            clip.setCustomTextBoxFactor(factor);
        }
    }

    /**
     * Recomputes each clip's width and left margin from its times at the current pixel rate. The
     * times themselves are not changed.
     */
    public void updateClipLayouts(){
        final GprdArrangerTrack frame = clipContainer;
        final int frameChildCount = frame.getChildCount();
        double pixelDensity = TimelineManager.getPixelsPerUnit();

        for(int i=0; i < frameChildCount; ++i){
            final ClipView clip = (ClipView) frame.getChildAt(i);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) clip.getLayoutParams();

            double trackTime = clip.start.time;
            int w = (int) ((clip.end.time - trackTime) * pixelDensity + 0.5);
            lp.width = w;

            int l = (int) (trackTime * pixelDensity + 0.5);
            lp.leftMargin = l;

            clip.setLayoutParams(lp);
        }
    }

    /**
     * Sets the end to start plus newLength, with a minimum length of 1.0: a request of 0.4 gives
     * an end of start + 1.0.
     */
    public void resizeClip(ClipView clipView, double newLength){
        double duration = newLength;
        if (duration < 1.0){duration = 1.0;}
        clipView.end.time = clipView.start.time + duration;

        trackModel.patternCache.invalidate();

        double density = TimelineManager.getPixelsPerUnit();
        int w = (int) ((clipView.end.time - clipView.start.time) * density + 0.5);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) clipView.getLayoutParams();
        lp.width = w;
        clipView.setLayoutParams(lp);
    }

    /**
     * Selects clips that overlap the range with positive length. Edges that only touch do not
     * count, so the range 4–6 does not select a clip at 2–4. Clips outside the range keep their
     * current selection.
     */
    public void selectClipsInRange(double startTime, double endTime) {
        final GprdArrangerTrack clipFrame = clipContainer;
        final int clipFrameChildCount = clipFrame.getChildCount();
        for (int i=0; i < clipFrameChildCount; i++) {
            final ClipView clip = (ClipView) clipFrame.getChildAt(i);
            double curStart = clip.start.time;
            double curEnd   = clip.end.time;
            if( (curStart < endTime) && (curEnd > startTime) ) {
                clip.setEventSelectedExternal(true);
            } else
                if( (startTime < curEnd) && (endTime > curStart) ) {
                clip.setEventSelectedExternal(true);
            }
        }
    }

    public void setFirstToggle(boolean on){
        this.firstChecked = on;
        this.firstToggle.post(firstToggleUpdater);
    }

    public void setSecondToggle(boolean on){
        this.secondChecked = on;
        this.secondToggle.post(secondToggleUpdater);
    }

    /**
     * Posts only when the state changes. currentBackground is set before posting so that
     * backgroundUpdater shows the matching drawable.
     */
    public void setPressedState(boolean on){
        if(on!=pressed) {
            if (on) {
                pressed = true;
                currentBackground = selectedBackground;
            } else {
                pressed = false;
                currentBackground = idleBackground;
            }
            this.trackButton.post(backgroundUpdater);
        }
    }

    /**
     * After delay, restores the idle background and clears pressed directly, without going through
     * setPressedState.
     */
    public void resetBackgroundDelayed(long delay) {
        this.trackButton.postDelayed(resetBackgroundRunnable, delay);
    }

    /**
     * Compares each clip with every other clip, n × (n − 1) checks, and flags it when their spans
     * overlap with positive length. Clips at 0–2 and 1–3 are both flagged; clips at 0–2 and 2–3
     * only touch and are not flagged.
     */
    public void updateErrorStates(){
        final GprdArrangerTrack frame = clipContainer;
        final int frameChildCount = frame.getChildCount();

        for(int i=0; i < frameChildCount; ++i){
            boolean error = false;

            final ClipView clip1 = (ClipView) frame.getChildAt(i);

            for(int j=0; j < frameChildCount; ++j){
                final ClipView clip2 = (ClipView) frame.getChildAt(j);

                if(clip2==clip1) continue;

                double s1 = clip1.start.time;
                double e1 = clip1.end.time;
                double s2 = clip2.start.time;
                double e2 = clip2.end.time;

                if( (s1 < e2) && (e1 > s2) ) {
                    error = true;
                } else
                    if( (s2 < e1) && (e2 > s1) ) {
                    error = true;
                }
            }
            clip1.setEventError(error);
        }
    }
}
