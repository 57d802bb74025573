package unnamed;

import android.graphics.drawable.Drawable;

import com.jalvilix.android.common.seekbar.VerticalProgressBar;
import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicSolidTextView;

/**
 * The transport and tool buttons of the sample editor and recorder dialog, and the state they show.
 * recording: the transport records (the dialog is empty) instead of playing the sample; playing:
 * the transport runs; armed: the input is open. The transport button shows play or record, on or
 * off, selected while looping.
 */
public class FilterControl {
    public CustomButton inputButton;
    public CustomButton stopButton;
    public CustomButton transportButton;
    public Drawable playOff;
    public Drawable playOn;
    public Drawable playOffSelected;
    public Drawable playOnSelected;
    public Drawable playDisabled;
    public Drawable recordOff;
    public Drawable recordOn;
    public Drawable recordDisabled;
    public CustomButton firstEditButton;
    public CustomButton secondEditButton;
    public CustomButton firstToggleButton;
    public CustomButton thirdEditButton;
    public CustomButton fourthEditButton;
    public CustomButton fifthEditButton;
    public CustomButton secondToggleButton;
    public DynamicSolidTextView levelText;
    public VerticalSeekBar levelSeekBar;
    public VerticalProgressBar levelMeter;
    public LoadParams params;
    public volatile boolean recording = true;
    public volatile boolean playing;
    public volatile boolean armed;
    public boolean looping;

    /** Sets the buttons up for the state the dialog opens in. */
    public void build() {
        armed = AudioDefaults.host != null;
        update();
    }

    /** Starts the transport: a recording has begun, or the sample plays. */
    public void startPlayback() {
        playing = true;
        if (!recording && params != null) {
            params.start();
        }
        update();
    }

    public void stopPlayback() {
        playing = false;
        if (params != null) {
            params.previewer.stop();
        }
        update();
    }

    /** Ends whatever runs: a recording or the playback. */
    public void stop() {
        stopPlayback();
    }

    public void stopAndRelease() {
        stopPlayback();
        if (params != null) {
            params.release();
        }
        armed = false;
    }

    public void setLoopState(boolean looping) {
        this.looping = looping;
        update();
    }

    /** Shows the state on the transport button, on its own thread. */
    public void update() {
        final CustomButton button = transportButton;
        if (button == null) {
            return;
        }
        button.post(new Runnable() {
            public void run() {
                Drawable image;
                if (!armed) {
                    image = recording ? recordDisabled : playDisabled;
                } else if (recording) {
                    image = playing ? recordOn : recordOff;
                } else if (looping) {
                    image = playing ? playOnSelected : playOffSelected;
                } else {
                    image = playing ? playOn : playOff;
                }
                button.setBackground(image);
            }
        });
    }
}
