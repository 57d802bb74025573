package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvilix.android.common.view.CustomToggleButton;

import com.jalvilix.gstompercommon.GprdBaseActivity;

import java.util.ArrayList;

/**
 * What every screen, page, panel and dialog helper stands on: the activity it belongs to, the
 * content view inflated from its layout, the group a host attaches it to, and the views it
 * registers, which are released with it. The holders that only keep state use the plain
 * constructor and none of this.
 */
public class BaseView
{
	/** Margins the screens' layouts share, in pixels */
	public static float topInset = DialogListeners.toPixels(2.0F);
	public static float bottomInset = DialogListeners.toPixels(2.0F);
	public static float spacing = DialogListeners.toPixels(4.0F);
	public static float sideInset = DialogListeners.toPixels(6.0F);

	/** The activity; a host hands its own down before attaching */
	public GprdBaseActivity owner;
	/** The content view, hidden until the host shows it; null for a helper without a layout */
	public View view;
	/** The layout the content view comes from. Hosts also use it as the page or panel id. */
	public int layoutId;
	/** The group the host attached this to */
	public ViewGroup container;
	/** 1 on a large screen, 0 otherwise; picks the dialog theme and the layout variants */
	public int screenMode;
	/** Views handed to this screen by registerView, released in onDestroy */
	public final ArrayList<View> views = new ArrayList<View>();

	/** A long press selects a button, or releases it again */
	public final View.OnLongClickListener pressListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			v.setSelected(!v.isSelected());
			return true;
		}
	};

	public interface ResultsListener
	{
		void onResults(LabelView[] labels, PadControl control);
	}

	public BaseView()
	{
	}

	/**
	 * A null layout id inflates nothing: the dialog helpers pass it and share their parent's view.
	 */
	public BaseView(GprdBaseActivity activity, Integer layoutId)
	{
		this.owner = activity;
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		this.screenMode = (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? 1 : 0;
		if (layoutId != null)
		{
			this.layoutId = layoutId;
			this.view = LayoutInflater.from(activity).inflate(layoutId, null);
			this.view.setVisibility(View.INVISIBLE);
		}
	}

	public Resources getResources()
	{
		return owner.getResources();
	}

	public View findView(int id)
	{
		return view.findViewById(id);
	}

	/**
	 * The host calls this once the content view is in its slot; the screens override it to look
	 * up, style and wire their views.
	 */
	public void attachToGroup(ViewGroup group)
	{
		this.container = group;
	}

	/**
	 * Makes the content view fill the slot the host put it in. The host adds it with the slot's
	 * default (wrapping) layout parameters, as it was inflated without a parent.
	 */
	public void initScreen()
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null)
		{
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			view.setLayoutParams(params);
		}
	}

	/**
	 * Keeps the view to release it with this screen. The dialog helpers override this to hand
	 * their views to the screen that made them.
	 */
	public void registerView(View v)
	{
		if ((v != null) && (!views.contains(v))) views.add(v);
	}

	/**
	 * Registers the root of a page and hands the listener the label views and the pad control
	 * found under it, level by level (the pad control is the first one found, or null).
	 */
	public void registerRootView(View root, ResultsListener listener)
	{
		registerView(root);
		ArrayList<LabelView> labels = new ArrayList<LabelView>();
		PadControl control = null;
		ArrayList<View> pending = new ArrayList<View>();
		pending.add(root);
		while (!pending.isEmpty())
		{
			View v = pending.remove(0);
			if (v instanceof LabelView) labels.add((LabelView) v);
			if ((control == null) && (v instanceof PadControl)) control = (PadControl) v;
			if (v instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) v;
				for (int i = 0; i < group.getChildCount(); i++) pending.add(group.getChildAt(i));
			}
		}
		listener.onResults(labels.toArray(new LabelView[labels.size()]), control);
	}

	/**
	 * Drops a view this screen no longer shows: its listeners and drawables go, so it holds on to
	 * neither the screen nor the images.
	 */
	public void recycleView(View v)
	{
		views.remove(v);
		v.setOnClickListener(null);
		v.setOnLongClickListener(null);
		v.setOnTouchListener(null);
		v.setBackground(null);
	}

	/** Gives a seek bar, fader or knob the seek images and keeps it with this screen */
	public void styleSeekBar(ProgressBar bar)
	{
		bar.setProgressDrawable(ProgressDrawables.create(DrawableUtil.tinted(2, ButtonImages.load("rseek_h_bg.9.png", true)),
				ButtonImages.load("rseek_h_prim_single.9.png"), ButtonImages.load("rseek_h_transp.9.png")));
		registerView(bar);
	}

	public void setupSeekBar(int id)
	{
		styleSeekBar((ProgressBar) findView(id));
	}

	/** Gives a level meter the progress images, the second colour for a secondary level */
	public void styleLevelBar(ProgressBar bar, boolean secondary)
	{
		bar.setProgressDrawable(ProgressDrawables.create(ButtonImages.load("rprogress_h_bg.9.png", true),
				ButtonImages.load(secondary ? "rprogress_h_sec.9.png" : "rprogress_h_prim.9.png"), ButtonImages.load("rprogress_h_neutral.9.png")));
		registerView(bar);
	}

	public void applyToggleStyle(CustomToggleButton toggle)
	{
		toggle.setToggleTextColors(AppFlags.textColors[2], AppFlags.pressedTextColors[2], AppFlags.disabledTextColors[2]);
		registerView(toggle);
	}

	public void styleText(TextView text)
	{
		text.setTextColor(AppFlags.textColors[2]);
		registerView(text);
	}

	/** A dismissed dialog stops being the app's open dialog */
	public void releaseDialog(Dialog dialog)
	{
		if (ViewUtil.activeDialog == dialog) ViewUtil.activeDialog = null;
	}

	public void showMessage(String title, String message, boolean cancelable)
	{
		new DialogBuilder(owner).setTitle(title).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(getResources().getString(R.string.ok), DialogListeners.DISMISS).show();
	}

	/** The handler a button's long-press selection times its press on */
	public Handler createPressHandler()
	{
		return new Handler(Looper.getMainLooper());
	}

	/** True while something of this view would take the back key; a plain view has nothing. */
	public boolean handleBackPressed()
	{
		return false;
	}

	public void onBackPressed()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/** A permission answer the activity hands to every screen; a confirm dialog may wait for it */
	public void handleControlState(int controlId, boolean granted)
	{
		ConfirmDialog.answer(controlId, granted);
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
		for (View v : new ArrayList<View>(views)) recycleView(v);
		this.container = null;
	}
}
