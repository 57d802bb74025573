/*
 * Holds the views of a slider panel and pushes state changes to them. Each setter first stores its
 * value in a field and then posts a runnable to a view, so the visible update runs later on that
 * view's thread. Each runnable reads the field only when it runs. If the same setter is called
 * twice before its runnable runs, the later value is the one shown.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvilix.android.common.seekbar.VerticalSeekBar;
import com.jalvilix.android.common.view.CustomButton;
import com.jalvilix.android.common.view.DynamicTextView;

public class SeekBarPanel extends CounterListener {
	
	public boolean active;
	public VerticalSeekBar slider;
	public DynamicTextView labelText;
	public DynamicTextView valueText;
	public CustomButton toggleButton;	
	public CustomButton secondButton;	
	public CustomButton firstButton;	
	public Drawable onDrawable;
	public Drawable offDrawable;
	public CharSequence longLabel;
	public CharSequence mediumLabel;
	public CharSequence shortLabel;
	public CharSequence currentLabel;

	public View root;
		
	/**
	 * Written by setValue and read only when updateValueRunnable runs on the view's thread.
	 */
	public float pendingValue;
	
	/**
	 * Picks the drawable from active at run time, so it reflects the latest setActive call.
	 */
	public Runnable updateButtonRunnable = new Runnable() {
		public void run() {		
	   		Drawable drawable = (active ? onDrawable : offDrawable);
			toggleButton.setBackground(drawable);			
		}
	};
	
	public Runnable updateValueRunnable = new Runnable() {
		public void run() {		
			updateValueText(pendingValue);			
		}
	};
	
	public Runnable updateLabelRunnable = new Runnable() {
		public void run() {		
			labelText.setText(currentLabel);
		}
	};

	public SeekBarPanel(int id) {
		super(id);
	}

	public void setActive(boolean value) {
		active = value;
		toggleButton.post(updateButtonRunnable);
	}
	
	public void setValue(float value) {
		pendingValue = value;
		
		// post back the changes for thread safety
 		valueText.post(updateValueRunnable);
	}
	
	/**
	 * Formats value with TimeFormat and sets it directly, so it must run on the view's thread;
	 * setValue does this by posting.
	 */
	public void updateValueText(float value) {
		valueText.setText(TimeFormat.format(value));
	}
		
	/**
	 * Modes 1, 5 and 10 select the long, medium and short labels. Any other mode leaves
	 * currentLabel unchanged, but the label is still re-posted.
	 */
	public void setLabelForMode(int mode) {
		switch (mode) {
		case 1:
			currentLabel = longLabel;
			break;
			
		case 5:
			currentLabel = mediumLabel;
			break;
			
		case 10:
			currentLabel = shortLabel;
			break;
		}
		
		// post back the changes for thread safety
 		labelText.post(updateLabelRunnable);
	}
	
}
