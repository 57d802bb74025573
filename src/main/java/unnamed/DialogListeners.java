package unnamed;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

/**
 * The button listeners the dialogs share, and the sizes and margins the screens lay out with.
 */
public class DialogListeners
{
	/** Closes the dialog */
	public static final DialogInterface.OnClickListener DISMISS = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	};

	/** Cancels the dialog, so that its cancel listener runs */
	public static final DialogInterface.OnClickListener CANCEL = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.cancel();
		}
	};

	/** Density-independent pixels to pixels */
	public static float toPixels(float dp)
	{
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public static void setPadding(View view, float left, float top, float right, float bottom)
	{
		view.setPadding((int) left, (int) top, (int) right, (int) bottom);
	}

	/** The view must sit in a layout whose parameters have margins. */
	public static void setMargins(View view, float left, float top, float right, float bottom)
	{
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.setMargins((int) left, (int) top, (int) right, (int) bottom);
		view.setLayoutParams(params);
	}
}
