/*
 * Builds the dialogs for per-track parameter edits. showActionMenu opens one menu whose buttons
 * start the delete, move, clear, apply and remove flows; apply and remove first show a
 * parameter-source view. Every list dialog stores a fresh list in selectedPositions, which its
 * click listener refills from the checked rows. OK takes and nulls that list, a confirmation names
 * the chosen labels, and confirming maps rows to ids through options.ids to edit track dest in
 * section paramSec: 0 instrument, 1 audio, otherwise the control track. Because selectedPositions
 * is one field, a newly opened list dialog replaces what an earlier one would read.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ParameterDialogHelper extends BaseScreen {
	/**
	 * Row positions checked in the current list dialog, in ascending order. It is null once an OK
	 * press has consumed them, which makes later presses do nothing.
	 */
	public ArrayList selectedPositions;
	/**
	 * The open action menu, or null. showActionMenu refuses to open a second menu while this is
	 * set, and the menu's dismiss listener clears it.
	 */
	public Dialog dialog = null;
	/**
	 * The screen that registerView forwards to; it is cleared in onDestroy.
	 */
	public BaseScreen parentPanel;

    /**
     * Copies the view and owner of the given screen instead of passing them to the superclass, and
     * keeps that screen for registerView.
     */
    public ParameterDialogHelper(BaseScreen baseScreen) {
		super(baseScreen.activity, null);
		this.view = baseScreen.view;
		this.owner = baseScreen.owner;
		this.parentPanel = baseScreen;
	}

	public Dialog createClearDialog(int dest, final int paramSec) {
		final ParameterDialogHelper dial = this;
		// A new list is set before the restricted check, so even the restricted dialog discards
		// any earlier selection.
		dial.selectedPositions = new ArrayList();
		Resources res = getResources();

		// When AppFlags2.restricted is set, the dialog only explains the restriction and offers
		// cancel; no list or OK button is built.
		if (AppFlags2.restricted) {
			return new DialogBuilder(activity)
					.setTitle(res.getString(ResourceIds4.restrictedTitle))
					.setMessage(res.getString(ResourceIds4.restrictedMessage))
					.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).create();
		}
		// Row positions in the list are indexes into both options.labels and options.ids.
		final OptionList options = EffectPanel.createLabels(paramSec);
		// Multiple-choice mode lets the ListView track the checked rows itself; the click listener
		// only copies them out.
		final ListView listView = new ListView(activity);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Items do not take focus, so taps reach the list's item-click listener.
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new CheckListAdapter(activity, LayoutIds.checkListItemLayout, ResourceIds2.checkListTextId, options.labels));
		// Each click rebuilds the selection from scratch by scanning rows 0 to options.count - 1.
		// So checking rows 2 then 0 of four gives [0, 2], in row order rather than click order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int i, long l) {
				try {
					// Once OK has nulled selectedPositions, this clear throws a
					// NullPointerException. The empty catch absorbs it, so late clicks change
					// nothing.
					dial.selectedPositions.clear();
					SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
					int j = 0 ;
					do {
						if (j >= options.count) {
							break;
						}
						if (sparseBooleanArray.get(j)) {
							dial.selectedPositions.add(Integer.valueOf(j));
						}
						j += 1;
					} while (true);
				} catch (NullPointerException ex) {
				}
			}
		});

		// OK goes to ConfirmDeleteListener, whose confirmation resets each chosen parameter. The
		// dialog is only created here; the caller shows it.
		Dialog dialog = new DialogBuilder(activity)
				.setTitle(buildTitle(dest, paramSec, res.getString(ResourceIds4.clearTitle)))
				.setView(listView)
				.setPositiveButton(res.getString(ResourceIds4.ok), new ConfirmDeleteListener(dial, options, res, paramSec, dest))
				.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).create();
		return dialog;
	}

	public Dialog createDeleteDialog(int dest, int paramSec) {
		// The parameter block is resolved now, from the pattern active when the dialog is built,
		// and is captured by the final confirm handler.
		ParamRef paramRef;
		final ParameterDialogHelper dial = this;
		dial.selectedPositions = new ArrayList ();
		Resources res = getResources();

		if (paramSec != 0) {
			if (paramSec != 1) {
				paramRef = ((LfoModule)settings.controlTrack.activePattern).main;
			}
			else {
				paramRef = ((ChannelDevice)settings.audioTracks[dest].activePattern).params;
			}
		}
		else {
			paramRef = ((DeviceSlot)settings.instrumentTracks[dest].activePattern).params;
		}
		final OptionList options = EffectPanel.createLabels(paramSec);
		final ListView listView = new ListView(activity);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new CheckListAdapter(activity, LayoutIds.checkListItemLayout, ResourceIds2.checkListTextId, options.labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int i, long l) {
				try {
					dial.selectedPositions.clear();
					SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
					int j = 0;
					do {
						if (j >= options.count) {
							break;
						}
						if (sparseBooleanArray.get(j)) {
							dial.selectedPositions.add(Integer.valueOf(j));
						}
						j += 1;
					} while (true);
				} catch (NullPointerException ex) {
				}
			}
		});

		Dialog dialog = new DialogBuilder(activity)
				.setTitle(buildTitle(dest, paramSec, res.getString(ResourceIds4.deleteTitle)))
				.setView(listView)
				.setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ArrayList arrayList = dial.selectedPositions;
						dial.selectedPositions = null;
						if (arrayList == null) { return; }
						// With nothing checked, the menu is dismissed and a toast replaces the
						// confirmation.
						if (arrayList.isEmpty()) {
							dial.dismissDialog();
							Toast.makeText(dial.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
							return;
						}
						// Rows are copied into an int array because the confirm handler runs
						// later, after the shared list has been released.
						int j = arrayList.size();
						final int [] selectedRows = new int[j];
						int k = 0;
						do {
							if (k >= arrayList.size()) {
								break;
							}
							selectedRows[k] = ((Integer)arrayList.get(k)).intValue();
							k += 1;
						} while (true);
						StringBuffer selectedItems = new StringBuffer ();
						k = 0;
						do {
							// The confirmation is built only once k has passed every row, so its
							// message holds all the labels, each after a newline.
							if (k >= j) {
								new DialogBuilder(dial.activity)
										.setTitle(res.getString(ResourceIds4.deleteTitle) + "?")
										.setMessage(res.getString(ResourceIds4.deleteConfirmMessage, selectedItems.toString()))
										.setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int j) {
												// dismissDialog closes only the action menu held in
												// the dialog field.
												dial.dismissDialog();
												int rowIndex = 0;
												do {
													if (rowIndex >= selectedRows.length) {
														break;
													}
													int idx = selectedRows[rowIndex];
													// options.ids maps a list row to the parameter id
													// passed to clearParam; for example, row 1 with ids
													// 5, 7, 9 clears parameter 7.
													int paramId = options.ids[idx];
													paramRef.clearParam(paramId);
													dial.settings.markModified ();
													rowIndex += 1;
												} while (true);
											}
										})
										.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL)
										.show();
								break;
							}
							selectedItems.append('\n');
							selectedItems.append(options.labels[selectedRows[k]]);
							k += 1;
						} while (true);
					}
				})
				.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).create();
		return dialog;
	}

	/**
	 * Prefixes s with the section name. j 0 uses the instrument name for track i, j 1 the audio
	 * name, and any other value the auxTitle string; so j 2 gives auxTitle, a colon, a space, then
	 * s.
	 */
	public String buildTitle(int i, int j, String s) {
		Resources res = getResources();
		String name = j != 0 ? (j != 1 ? res.getString(ResourceIds4.auxTitle) : NoteNameFormatter.audioName(i)) : NoteNameFormatter.instrumentName(i);
		name = name + ": ";
		return name + s;
	}

	/**
	 * Follows the same flow as createDeleteDialog, but the confirmed rows are passed to moveParam
	 * on the resolved parameter block.
	 */
	public Dialog createMoveDialog(int dest, int paramSec) {
		ParamRef paramRef;
		final ParameterDialogHelper dial = this;
		dial.selectedPositions = new ArrayList ();
		Resources res = getResources();

		// paramSec picks the block: 0 the instrument track's params, 1 the audio track's params,
		// and anything else the control track's main.
		if (paramSec != 0) {
			if (paramSec != 1) {
				paramRef = ((LfoModule)settings.controlTrack.activePattern).main;
			}
			else {
				paramRef = ((ChannelDevice)settings.audioTracks[dest].activePattern).params;
			}
		}
		else {
			paramRef = ((DeviceSlot)settings.instrumentTracks[dest].activePattern).params;
		}
		final OptionList options = EffectPanel.createLabels(paramSec);
		final ListView listView = new ListView(activity);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new CheckListAdapter(activity, LayoutIds.checkListItemLayout, ResourceIds2.checkListTextId, options.labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int i, long l) {
				try {
					dial.selectedPositions.clear();
					SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
					int j = 0;
					do {
						if (j >= options.count) {
							break;
						}
						if (sparseBooleanArray.get(j)) {
							dial.selectedPositions.add(Integer.valueOf(j));
						}
						j += 1;
					} while (true);
				} catch (NullPointerException ex) {
				}
			}
		});

		Dialog dialog = new DialogBuilder(activity)
				.setTitle(buildTitle(dest, paramSec, res.getString(ResourceIds4.moveTitle)))
				.setView(listView)
				.setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ArrayList arrayList = dial.selectedPositions;
						dial.selectedPositions = null;
						if (arrayList == null) { return; }
						if (arrayList.isEmpty()) {
							dial.dismissDialog();
							Toast.makeText(dial.activity, "No Parameter selected", Toast.LENGTH_SHORT).show();
							return;
						}
						// j is the row count; the loop below appends one newline and label per row
						// before showing the confirmation.
						int j = arrayList.size();
						final int [] selectedRows = new int[j];
						int k = 0;
						do {
							if (k >= arrayList.size()) {
								break;
							}
							selectedRows[k] = ((Integer)arrayList.get(k)).intValue();
							k += 1;
						} while (true);
						StringBuffer selectedItems = new StringBuffer ();
						k = 0;
						do {
							if (k >= j) {
								new DialogBuilder(dial.activity)
										.setTitle(res.getString(ResourceIds4.moveConfirmTitle) + "?")
										.setMessage(res.getString(ResourceIds4.moveConfirmMessage, selectedItems.toString()))
										.setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int j) {
												dial.dismissDialog();
												int rowIndex = 0;
												do {
													if (rowIndex >= selectedRows.length) {
														break;
													}
													int idx = selectedRows[rowIndex];
													int paramId = options.ids[idx];
													// Each chosen id is moved in list order, with one
													// call and one markModified per row.
													paramRef.moveParam(paramId);
													dial.settings.markModified ();
													rowIndex += 1;
												} while (true);
											}
										})
										.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL)
										.show();
								break;
							}
							selectedItems.append('\n');
							selectedItems.append(options.labels[selectedRows[k]]);
							k += 1;
						} while (true);
					}
				})
				.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).create();
		return dialog;
	}

	/**
	 * Shows the action menu for track dest in section paramSec. A second call while the menu is
	 * open returns at once.
	 */
	public void showActionMenu(int dest, int paramSec) {
		final int index = dest, smode = paramSec;
		if (dialog != null) { return; }

		View layout = LayoutInflater.from(activity).inflate(LayoutIds.dialogLayout, null);
		View header = layout.findViewById(ResourceIds2.headerView);
		ViewUtil.hideIndicator(header);

		// Delete, move and clear build a new list dialog on every press, so each press resets
		// selectedPositions.
		View deleteButton = ViewUtil.findButton(layout, ResourceIds2.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialog deleteDialog = createDeleteDialog(index, smode);
				deleteDialog.show();
			}
		});
		View moveButton = ViewUtil.findButton(layout, ResourceIds2.moveButton);
		moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialog moveDialog = createMoveDialog(index, smode);
				moveDialog.show();
			}
		});
		View clearButton = ViewUtil.findButton(layout, ResourceIds2.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialog clearDialog = createClearDialog(index, smode);
				clearDialog.show();
			}
		});
		// Apply and remove go through an extra dialog that shows a parameter-source view before
		// the list.
		View applyButton = ViewUtil.findButton(layout, ResourceIds2.applyButton);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showConfirmDialog(index, smode);
			}
		});
		// The apply and remove rows are made visible here, so the inflated layout must contain
		// both.
		View applyView = layout.findViewById(ResourceIds2.applyRow);
		applyView.setVisibility(View.VISIBLE);

		View removeButton = ViewUtil.findButton(layout, ResourceIds2.removeButton);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteConfirm(index, smode);
			}
		});
		View removeView = layout.findViewById(ResourceIds2.removeRow);
		removeView.setVisibility(View.VISIBLE);

		dialog = new DialogBuilder(activity)
			.setView(layout)
			.create ();
		// Clearing the field on dismiss lets showActionMenu open the menu again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				dialog = null;
			}
		});
		dialog.show ();
	}

	/**
	 * If ParamSource.createView throws a NullPointerException, the method returns without showing
	 * a dialog. OK opens the apply list with Limits.defaultSource() as the source.
	 */
	public void showConfirmDialog(int trackIndex, int paramSec) {
		final int pos = trackIndex, ptyp = paramSec;
		Resources res = getResources();
		View contentView;
		try {
			contentView = ParamSource.createView(activity, R.string.paramSourceDefault);
		}
		catch (NullPointerException ex) {
			return;
		}
		// This local dialog shadows the field, so dismissDialog does not close it.
		Dialog dialog = new DialogBuilder(activity)
				.setTitle(buildTitle(pos, ptyp, res.getString(ResourceIds4.applyTitle)))
				.setView(contentView)
				.setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						createSelectDialog(pos, ptyp, Limits.defaultSource());
					}
				})
				.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
	}

	/**
	 * Builds and shows the apply list. OK hands the checked rows, mode, index and paramSource to
	 * ConfirmApplyListener.
	 */
	public void createSelectDialog(int index, int mode, ParamSource paramSource) {
		final ParameterDialogHelper dial = this;
		dial.selectedPositions = new ArrayList ();
		Resources res = getResources();

		// The labels are rebuilt for the section each time, so list positions match this options
		// object.
		final OptionList options = EffectPanel.createLabels(mode);
		final ListView listView = new ListView(activity);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new CheckListAdapter(activity, LayoutIds.checkListItemLayout, ResourceIds2.checkListTextId, options.labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int i, long l) {
				try {
					dial.selectedPositions.clear();
					SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
					int j = 0;
					do {
						if (j >= options.count) {
							break;
						}
						if (sparseBooleanArray.get(j)) {
							dial.selectedPositions.add(Integer.valueOf(j));
						}
						j += 1;
					} while (true);
				} catch (NullPointerException ex) {
				}
			}
		});

		Dialog dialog = new DialogBuilder(activity)
				.setTitle(buildTitle(index, mode, res.getString(ResourceIds4.applyTitle)))
				.setView(listView)
				.setPositiveButton(res.getString(ResourceIds4.ok),
						new ConfirmApplyListener(dial, options, res, mode, index, paramSource))
				.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
	}

	/**
	 * Shows a parameter-source view for removal. OK opens the remove list for the same track and
	 * section.
	 */
	public void showDeleteConfirm(final int index, final int mode) {
		Resources res = getResources();
		View contentView = ParamSource.createView(activity, R.string.paramSourceMiddle);
		Dialog dialog = new DialogBuilder(activity)
				.setTitle(buildTitle(index, mode, res.getString(ResourceIds4.removeTitle)))
				.setView(contentView)
				.setPositiveButton(res.getString(ResourceIds4.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						createRemoveDialog(index, mode);
					}
				})
				.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
	}

	/**
	 * i is the track and j the section. ConfirmRemoveListener receives them as mode j and index i.
	 */
	public void createRemoveDialog(int i, int j) {
		final ParameterDialogHelper dial = this;
		dial.selectedPositions = new ArrayList ();
		Resources res = getResources();

		final OptionList options = EffectPanel.createLabels(j);
		final ListView listView = new ListView(activity);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setFastScrollEnabled(false);
		listView.setCacheColorHint(0);
		listView.setAdapter(new CheckListAdapter(activity, LayoutIds.checkListItemLayout, ResourceIds2.checkListTextId, options.labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int i, long l) {
				try {
					// The list is rebuilt from the checked rows on every click. If OK has already
					// nulled it, the clear ends in the caught NullPointerException.
					dial.selectedPositions.clear();
					SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
					int j = 0;
					do {
						if (j >= options.count) {
							break;
						}
						if (sparseBooleanArray.get(j)) {
							dial.selectedPositions.add(Integer.valueOf(j));
						}
						j += 1;
					} while (true);
				} catch (NullPointerException ex) {
				}
			}
		});
		Dialog dialog = new DialogBuilder(activity)
				.setTitle(buildTitle(i, j, res.getString(ResourceIds4.removeTitle)))
				.setView(listView)
				.setPositiveButton(res.getString(ResourceIds4.ok), new ConfirmRemoveListener(dial, options, res, j, i))
				.setNegativeButton(res.getString(ResourceIds4.cancel), DialogListeners.CANCEL).show();
	}

	/**
	 * Closes the action menu if one is open; the menu's dismiss listener then sets the field to
	 * null.
	 */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, registerView has nothing to forward to, so it must not be called once the
		// screen is destroyed.
		parentPanel = null;
	}

	@Override
	public void attachToGroup(ViewGroup group) {
		super.attachToGroup(group);
	}

	@Override
	public void registerView(View view) {
		// Views are registered with the parent screen rather than with this helper.
		parentPanel.registerView(view);
	}

}
