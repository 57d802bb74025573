package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvilix.android.common.view.CustomButton;

import java.lang.ref.WeakReference;

/**
 * Abstract screen controller for sound sets, scenes and samples. The static fields are shared by
 * every instance, so any dialog, pending task or sample path stored in them outlives the screen
 * that set it.
 */
public abstract class SoundSetController extends BaseScreen {

	public static Callback callback;
	public static PlaybackMonitor playbackMonitor;
	public static PlaybackEngine playbackEngine;
	public static Toast toast;
	public static PendingTask pendingTask = null;
	public static Dialog confirmDialog3 = null;
	public static String currentSamplePath = null;
	public static boolean shareEnabled = false;
	public static boolean inputLocked = false;
	public static Dialog confirmDialog4 = null;
	public static Dialog exportDialog = null;
	public static Dialog extraDialog = null;

	public Dialog folderDialog = null;
	public boolean busy = false;
	public Dialog confirmDialog = null;
	public Dialog sampleDialog = null;
	public Dialog confirmDialog2 = null;

	// Передаёт результат фоновой загрузки MIDI-файла обратно в экран.
	public static class MessageHandler extends BaseHandler {

		/**
		 * Holds the controller weakly so a queued message does not keep a closed screen alive. If
		 * the controller has already been collected, the message is dropped.
		 */
		public final WeakReference activityRef;

		public MessageHandler(SoundSetController controller) {
			activityRef = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message message) {
			SoundSetController controller = (SoundSetController) activityRef.get();
			if (controller != null) {
				Object obj = message.obj;
				// Only SampleData2 payloads are acted on; any other message object is ignored.
				if (obj instanceof SampleData2) {
					controller.onMidiFileLoaded((SampleData2) obj);
				}
			}
		}
	}

	// Настраивает кнопки смены сцены: сразу или в конце такта.
	public void setupSceneButtons(View paramRootView, int paramSceneId) {
		ViewUtil.hide(paramRootView.findViewById(ViewIds.hintPanel));
		Resources localResources = getResources();
		CustomButton changeNowButton = ViewUtil.findButton(paramRootView, ViewIds.changeNowButton);
		// Each button gets its own pair of Drawable instances even though the images are the same,
		// because a state-list drawable tracks the state of the single view it is attached to.
		Drawable changeNowBackground = DrawableUtil.create(ButtonImages.loadStateList("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
		Drawable changeNowSelected = DrawableUtil.create(ButtonImages.loadStateList("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);
		changeNowButton.setLongClickable(true);
		CustomButton changeAtEndButton = ViewUtil.findButton(paramRootView, ViewIds.changeAtEndButton);
		Drawable localDrawable1 = DrawableUtil.create(ButtonImages.loadStateList("rbutton_on_lc.9.png", "rbutton_off_lc.9.png", false), null);
		Drawable localDrawable2 = DrawableUtil.create(ButtonImages.loadStateList("rbutton_on_lc_lcsel.9.png", "rbutton_off_lc_lcsel.9.png", false), null);
		changeAtEndButton.setLongClickable(true);

		changeNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				// false here means the scene changes immediately; the other button passes true to
				// change at the end of the quantum.
				SoundSetController.this.selectPresetSlot(paramSceneId, false, false, paramAnonymousView);
				SoundSetController.this.dismissSceneDialog();
			}
		});

		// Долгое нажатие сохраняет режим смены сцены по умолчанию.
		changeNowButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View paramAnonymousView) {
				// The flag is set before it is written, so the stored default always matches the
				// in-memory value.
				AppFlags2.chngSceneAtEnd = false;
				PreferenceStore.Preferences.Editor editor = PreferenceStore.of(SoundSetController.this.activity).edit();
				editor.putBoolean("defaultChngSceneAtEndOfQuantum", AppFlags2.chngSceneAtEnd);
				editor.apply();
				Object[] args = new Object[1];
				args[0] = localResources.getString(Strings.chngSceneImmediately);
				// Duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(SoundSetController.this.activity, localResources.getString(Strings.defaultSetTo, args), 0).show();
				// Refreshes both buttons so the selected background follows the new default.
				SoundSetController.this.updateButtonBackgrounds(changeNowButton, changeNowBackground, changeNowSelected, changeAtEndButton, localDrawable1, localDrawable2);
				return true;
			}
		});

		changeAtEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				SoundSetController.this.selectPresetSlot(paramSceneId, true, false, paramAnonymousView);
				SoundSetController.this.dismissSceneDialog();
			}
		});

		// Долгое нажатие сохраняет режим смены сцены по умолчанию.
		changeAtEndButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View paramAnonymousView) {
				AppFlags2.chngSceneAtEnd = true;
				PreferenceStore.Preferences.Editor editor = PreferenceStore.of(SoundSetController.this.activity).edit();
				editor.putBoolean("defaultChngSceneAtEndOfQuantum", AppFlags2.chngSceneAtEnd);
				editor.apply();
				Object[] args = new Object[1];
				args[0] = localResources.getString(Strings.chngSceneAtEndOfQuantum);
				Toast.makeText(SoundSetController.this.activity, localResources.getString(Strings.defaultSetTo, args), 0).show();
				SoundSetController.this.updateButtonBackgrounds(changeNowButton, changeNowBackground, changeNowSelected, changeAtEndButton, localDrawable1, localDrawable2);
				return true;
			}
		});
		// Applies the backgrounds once at setup so the current default is visible before any long
		// press.
		updateButtonBackgrounds(changeNowButton, changeNowBackground, changeNowSelected, changeAtEndButton, localDrawable1, localDrawable2);
	}

	// Загружает сохранённый сэмпл в фоне; mode 1 — дорожка инструмента, 2 — аудиодорожка.
	public void selectSavedSample(final String path, final int mode, final int trackIndex) {
		// Mode 0 returns before the progress timer starts. Any mode other than 1 or 2 still starts
		// and finishes the timer without loading anything.
		if (mode == 0) {
			return;
		}
		progressTimer.begin(100);

		final EditCallback progress = new EditCallback() {
			@Override
			public void onStart() {
				SoundSetController.this.progressTimer.setStage(1);
			}

			@Override
			public void onProgress(int value) {
				SoundSetController.this.progressTimer.setProgress(value);
			}
		};
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				try {
					// index does two jobs. In mode 1 it is the effect-slot loop counter starting
					// at 0. In mode 2 it becomes 1 to mark that the edit column is one past the
					// last modifier in the group.
					int index = 0;
					if (mode != 1) {
						if (mode == 2) {
							SynthPanelController panel = SoundSetController.this.settings;
							PanTarget panTarget = ((ChannelDevice) panel.audioTracks[trackIndex].device).panTarget;
							int slot = panel.selectedSlot2;
							int column = panel.editColumn;
							ModifierGroup group = panTarget.modifierGroups[slot];
							if (column == group.size) {
								index = 1;
							}
							Modifier modifier;
							// When the column is past the end, a modifier is taken from
							// panTarget.getModifier(slot) and released after use. Otherwise the
							// existing item at that column is edited in place.
							if (index != 0) {
								modifier = panTarget.getModifier(slot);
							} else {
								modifier = ((Modifier[]) group.items)[column];
							}
							modifier.applyWithRange(SampleFiles.fromPath(path), progress);
							if (index != 0) {
								modifier.release();
							}
							((Modifier[]) panTarget.modifierGroups[slot].items)[column].apply();
							SoundSetController.this.settings.markDirty();
							SoundSetController.this.settings.refreshBoardState();
							SoundSetController.this.settings.sendCurrentStepMidi();
						}
					} else {
						DeviceParams params = ((DeviceSlot) SoundSetController.this.settings.instrumentTracks[trackIndex].device).params;
						// The device and every effect slot are reset before the sample loads, so
						// nothing from the previous sample carries over. finish() runs only after
						// loading succeeds.
						params.reset();
						EfxSlot[] efxSlots = params.efxSlots;
						int length = efxSlots.length;
						for (; index < length; index++) {
							efxSlots[index].reset();
						}
						params.loadSavedSample(SampleFiles.fromPath(path), progress);
						params.finish();
						SoundSetController.this.settings.markDirty();
						SoundSetController.this.settings.refreshInstrumentTrack(trackIndex);
					}
					System.gc();
					System.gc();
				} catch (Exception e) {
					SoundSetController.this.reportError("Unable to select saved sample!", e);
				} finally {
					SoundSetController.this.progressTimer.finish();
				}
			}
		});
	}

	public void showSampleChooser() {
		new FileBrowserDialog(activity, 2).setFolderType(18).setShowUpEntry(PresetStrings.showUpEntry).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void onFileChosen(String path) {
				SoundSetController.this.saveMidiSettings(path);
			}
		}).show();
	}

	public void dismissSceneDialog() {
		// exportDialog is static, so this also closes a dialog opened by another instance.
		if (exportDialog != null) {
			dismissSoundSetDialog();
			exportDialog.dismiss();
		}
	}

	/**
	 * Same check as fileExists, but always with the plain name rather than per-track resolved
	 * names.
	 */
	public boolean hasSceneFiles(boolean perTrack, boolean combined, String name, String directory, int type, int[] instrumentIndexes, int[] audioIndexes) {
		return fileExists(perTrack, combined, name, directory, type, instrumentIndexes, audioIndexes, false);
	}

	public void setCallback(Callback myCallback) {
		callback = myCallback;
	}

	public abstract void applyKeyMap(int[] sourceKeys, int targetKey, int modeId);

	public void dismissSampleDialog() {
		Dialog dialog = sampleDialog;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	// Проверяет, существует ли уже файл с таким именем (для каждой дорожки или общий).
	public boolean fileExists(boolean perTrack, boolean combined, String name, String directory, int type, int[] instrumentIndexes, int[] audioIndexes, boolean resolveNames) {
		String suffix = PresetStrings.getSuffix(type);
		if (perTrack) {
			int audioIndex = 0;
			boolean found = false;
			for (int i = 0; i < instrumentIndexes.length; i++) {
				found = PresetStrings.exists((resolveNames ? PresetStrings.joinPath(directory, AbstractSequencer.resolvePath(name, settings.instrumentTracks[instrumentIndexes[i]])) : PresetStrings.joinPath(directory, name)) + Limits.instrumentSuffix(instrumentIndexes[i]) + suffix);
				if (found) {
					break;
				}
			}
			if (!found) {
				for (; audioIndex < audioIndexes.length; audioIndex++) {
					found = PresetStrings.exists((resolveNames ? PresetStrings.joinPath(directory, AbstractSequencer.resolvePath(name, settings.audioTracks[audioIndexes[audioIndex]])) : PresetStrings.joinPath(directory, name)) + Limits.audioSuffix(audioIndexes[audioIndex]) + suffix);
					if (found) {
						return found;
					}
				}
			}
			return found;
		}
		String base = PresetStrings.joinPath(directory, name);
		if (combined) {
			return PresetStrings.exists(base + Limits.selectionSuffix(instrumentIndexes, audioIndexes) + suffix);
		}
		return PresetStrings.exists(base + suffix);
	}

	// Запоминает путь текущего сэмпла дорожки при включении режима.
	public void setUseSampleName(int trackIndex, boolean enabled) {
		// Acts only when the setting actually changes. Turning it off keeps the last
		// currentSamplePath.
		if (enabled != shareEnabled) {
			if (enabled) {
				SetInfo info = ((DeviceSlot) settings.instrumentTracks[trackIndex].device).params.info;
				String name = info.name;
				String path = info.path;
				// A blank sample name stores null instead of the track's path.
				currentSamplePath = SampleFiles.isBlank(name) ? null : path;
			}
			shareEnabled = enabled;
		}
	}

	// Открывает выбор файла для сохранения выбранных дорожек.
	public void showSaveDialog(final PresetFile.SampleData param, final boolean perTrack, final int[] instrumentIndexes, final int[] audioIndexes, final boolean exportOption, final int exportMode) {
		final Resources resources = getResources();
		// Type 8 supplies both the default folder prefix and the file suffix.
		String prefix = PresetStrings.getPrefix(8);
		String suffix = PresetStrings.getSuffix(8);
		StringBuffer buffer = new StringBuffer();
		String namePrefix = settings.namePrefix;
		// The initial name is namePrefix (null is treated as "") followed by the formatted list of
		// the selected tracks and then the type suffix.
		String initialPath = PresetStrings.joinPath(prefix,
				buffer.append(namePrefix == null ? "" : namePrefix).append(AbstractSequencer.formatList(settings.collectTracks(instrumentIndexes, audioIndexes), settings.getFormatMode())).toString() + suffix);
		FileBrowserDialog dialog = new FileBrowserDialog(activity, 2).setFolderTypeWithPath(8, initialPath).setShowUpEntry(true).setOverwriteCheck(new FileBrowserDialog.OverwriteCheck() {
			@Override
			public boolean shouldOverwrite(String path) {
				String directory = PresetStrings.getDirectory(path);
				String name = PresetStrings.getName(path);
				// Per-track saves check the resolved per-track names, which is why perTrack is
				// passed as resolveNames.
				return SoundSetController.this.fileExists(perTrack, false, name, directory, 8, instrumentIndexes, audioIndexes, perTrack);
			}
		}).setOverwriteMessageProvider(new FileBrowserDialog.OverwriteMessageProvider() {
			@Override
			public String buildOverwriteMessage(String path) {
				return resources.getString(Strings.overwriteConfirm, AppFlags2.describeTarget(path, 8, perTrack, false, instrumentIndexes, audioIndexes));
			}
		}).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void onFileChosen(String path) {
				// The chosen name and directory are written into the caller's param object before
				// the export starts.
				SoundSetController.this.onDialogDismissed();
				param.name = PresetStrings.getName(path);
				param.directory = PresetStrings.getDirectory(path);
				SoundSetController.this.exportSample(param, perTrack, instrumentIndexes, audioIndexes, -1, exportOption, 0, exportMode);
			}
		});
		// The extra file-name hint appears only for per-track saves, where one name yields several
		// files.
		if (perTrack) {
			dialog.setFileNameInfo(resources.getString(Strings.fileNameInfo));
		}
		dialog.show();
	}

	public void dismissSharedDialog() {
		Dialog dialog = confirmDialog3;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public abstract void refreshSceneSlots(int[] instrumentTrackArray, int[] audioTrackArray);

	public abstract void onSampleChanged(int trackIndex, int mode, int[] instrumentIndexes, int[] audioIndexes);

	public void dismissProgressDialog() {
		Dialog dialog = confirmDialog2;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public abstract void onPlaybackStopped();

	public void onReggaeToneOn(final boolean enabled) {
		// When storage access must be granted first, the export runs from the grant callback. The
		// return prevents it from also running here.
		if (Permissions.needsGrant(activity)) {
			Permissions.requestGrant(activity, 19, new Callback() {
				@Override
				public void call() {
					SoundSetController.this.exportProject(enabled);
				}
			});
			return;
		}
		exportProject(enabled);
	}

	public void checkStorageAccess() {
		Resources resources = getResources();
		if (!StorageChecks.isAvailable(activity)) {
			new DialogBuilder(activity).setTitle(resources.getString(Strings.storageUnavailableTitle)).setMessage(resources.getString(Strings.storageUnavailableMessage))
					.setPositiveButton(resources.getString(Strings.ok), DialogListeners.dismissListener).show();
			return;
		}
		// The exit prompt is shown only with a valid license; otherwise a "feature unavailable"
		// message is shown.
		if (LicenseState.isValid()) {
			showExitPrompt();
			return;
		}
		showMessage(Strings.featureUnavailable);
	}

	public boolean isInputEnabled() {
		return !inputLocked;
	}

	public abstract void onSceneSelected(int sceneId);

	public void confirmSceneAction(final int trackIndex, final boolean flag) {
		if (Permissions.needsGrant(activity)) {
			// A track label prefix is shown only when trackIndex is not -1.
			Permissions.requestGrantWithLabel(activity, 20, trackIndex != -1 ? ViewUtil.getLabel(trackIndex) + ": " : null, new Callback() {
				@Override
				public void call() {
					SoundSetController.this.promptSceneName(trackIndex, flag);
				}
			});
			return;
		}
		promptSceneName(trackIndex, flag);
	}

	// Отменяет отложенную задачу, если она принадлежит текущему контейнеру.
	public synchronized void releasePendingTask() {
		if (pendingTask != null) {
			if (getRootContainer() != rootContainer) {
				return;
			}
			pendingTask.release();
			pendingTask = null;
		}
	}

	public void loadSampleIntoSlot(final SetInfo info, final int trackIndex, int mode) {
		final DeviceParams params = ((DeviceSlot) settings.instrumentTracks[trackIndex].device).params;
		// Progress is shown only for mode 5 with a non-embedded sample name. Otherwise loadSample
		// gets a null callback, but finish() still runs in the finally block.
		final boolean showProgress = mode == 5 && !PathChecks.isEmbedded(info.name);
		if (showProgress) {
			progressTimer.begin(100);
		}
		final EditCallback progress = new EditCallback() {
			@Override
			public void onStart() {
				SoundSetController.this.progressTimer.setStage(1);
			}

			@Override
			public void onProgress(int value) {
				SoundSetController.this.progressTimer.setProgress(value);
			}
		};
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				try {
					params.loadSample(info, showProgress ? progress : null);
					SoundSetController.this.settings.refreshInstrumentTrack(trackIndex);
					SoundSetController.this.settings.markDirty();
				} catch (Exception e) {
					SoundSetController.this.reportError("Unable to load Sample '" + info.path + "'!", e);
				} finally {
					SoundSetController.this.progressTimer.finish();
				}
			}
		});
	}

	public abstract void onSampleSlotUpdated(int first, int second);

	// Диалог выбора частей набора перед сохранением Sound Set.
	public void showOptionsDialog(final int confirmCallback, final boolean confirmed) {
		final Resources resources = getResources();
		View view = LayoutInflater.from(activity).inflate(Layouts.saveOptionsDialog, null);
		ViewUtil.hide(view.findViewById(ViewIds.folderRow));
		ViewUtil.hide(view.findViewById(ViewIds.fileNameRow));
		ViewUtil.hide(view.findViewById(ViewIds.formatRow));
		((TextView) view.findViewById(ViewIds.titleText)).setText(resources.getString(Strings.selectContents));
		// The checkboxes start from the defaults of a FieldMask built with true.
		final FieldMask mask = new FieldMask(true);
		final CheckBox checkA = (CheckBox) view.findViewById(ViewIds.checkFlagA);
		checkA.setChecked(mask.flagA);
		final CheckBox checkB = (CheckBox) view.findViewById(ViewIds.checkFlagB);
		checkB.setChecked(mask.flagB);
		final CheckBox checkD = (CheckBox) view.findViewById(ViewIds.checkFlagD);
		checkD.setChecked(mask.flagD);
		final CheckBox checkE = (CheckBox) view.findViewById(ViewIds.checkFlagE);
		checkE.setChecked(mask.flagE);
		final CheckBox checkF = (CheckBox) view.findViewById(ViewIds.checkFlagF);
		checkF.setChecked(mask.flagF);
		final CheckBox checkG = (CheckBox) view.findViewById(ViewIds.checkFlagG);
		checkG.setChecked(mask.flagG);
		final CheckBox checkH = (CheckBox) view.findViewById(ViewIds.checkFlagH);
		checkH.setChecked(mask.flagH);
		final CheckBox checkI = (CheckBox) view.findViewById(ViewIds.checkFlagI);
		checkI.setChecked(mask.flagI);
		final CheckBox checkJ = (CheckBox) view.findViewById(ViewIds.checkFlagJ);
		checkJ.setChecked(mask.flagJ);
		final CheckBox checkC = (CheckBox) view.findViewById(ViewIds.checkFlagC);
		checkC.setChecked(mask.flagC);
		View selectAllButton = view.findViewById(ViewIds.selectAllButton);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				// Select all and deselect all skip disabled boxes, leaving their state unchanged.
				if (checkA.isEnabled()) {
					checkA.setChecked(true);
				}
				if (checkB.isEnabled()) {
					checkB.setChecked(true);
				}
				if (checkD.isEnabled()) {
					checkD.setChecked(true);
				}
				if (checkE.isEnabled()) {
					checkE.setChecked(true);
				}
				if (checkF.isEnabled()) {
					checkF.setChecked(true);
				}
				if (checkG.isEnabled()) {
					checkG.setChecked(true);
				}
				if (checkH.isEnabled()) {
					checkH.setChecked(true);
				}
				if (checkI.isEnabled()) {
					checkI.setChecked(true);
				}
				if (checkJ.isEnabled()) {
					checkJ.setChecked(true);
				}
				if (checkC.isEnabled()) {
					checkC.setChecked(true);
				}
			}
		});
		view.findViewById(ViewIds.deselectAllButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				if (checkA.isEnabled()) {
					checkA.setChecked(false);
				}
				if (checkB.isEnabled()) {
					checkB.setChecked(false);
				}
				if (checkD.isEnabled()) {
					checkD.setChecked(false);
				}
				if (checkE.isEnabled()) {
					checkE.setChecked(false);
				}
				if (checkF.isEnabled()) {
					checkF.setChecked(false);
				}
				if (checkG.isEnabled()) {
					checkG.setChecked(false);
				}
				if (checkH.isEnabled()) {
					checkH.setChecked(false);
				}
				if (checkI.isEnabled()) {
					checkI.setChecked(false);
				}
				if (checkJ.isEnabled()) {
					checkJ.setChecked(false);
				}
				if (checkC.isEnabled()) {
					checkC.setChecked(false);
				}
			}
		});
		// When embedded samples are present, a warning is shown first. Its OK button reopens this
		// dialog with confirmed true, so the warning appears at most once per save.
		if (!confirmed) {
			AbstractSequencer sequencer = settings;
			if (SamplePathUtils.hasEmbeddedPathAtIndex(sequencer.instrumentTracks, sequencer.audioTracks)) {
				new DialogBuilder(activity).setTitle(resources.getString(Strings.embeddedSamplesTitle)).setMessage(resources.getString(Strings.embeddedSamplesMessage, "Sound\u00a0Set"))
						.setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
						SoundSetController.this.showOptionsDialog(confirmCallback, true);
					}
				}).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.cancelListener).show();
				return;
			}
		}
		String prefix;
		if (confirmCallback != -1) {
			prefix = ViewUtil.getLabel(confirmCallback) + ": ";
		} else {
			prefix = "";
		}
		new DialogBuilder(activity).setTitle(new StringBuilder(prefix).append(resources.getString(Strings.saveTitle, PresetStrings.formatMode(2, confirmed), "")).toString())
				.setView(view).setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
				// The mask is filled only when OK is pressed; cancelling discards the checkbox
				// states.
				mask.flagA = checkA.isChecked();
				mask.flagB = checkB.isChecked();
				mask.flagD = checkD.isChecked();
				mask.flagE = checkE.isChecked();
				mask.flagF = checkF.isChecked();
				mask.flagG = checkG.isChecked();
				mask.flagH = checkH.isChecked();
				mask.flagI = checkI.isChecked();
				mask.flagJ = checkJ.isChecked();
				mask.flagC = checkC.isChecked();
				// The snapshot is taken when OK is pressed, not when the dialog opens, so it
				// reflects any track changes made in between.
				TrackSet trackSet = SnapshotSync.captureSnapshot(confirmCallback, SoundSetController.this.settings);
				trackSet.listener = mask;
				SoundSetController.this.saveWithPrompt(trackSet, confirmCallback, confirmed);
			}
		}).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.cancelListener).show();
	}

	// Останавливает проигрыватель и, если секвенсор запущен, вызывает runExport(0).
	public void stopAllPlayback() {
		// playbackEngine may be null; in that case only the sequencer check runs.
		PlaybackEngine engine = playbackEngine;
		if (engine != null && engine.isPlaying()) {
			engine.stop();
		}
		// runExport(0) is called only if the sequencer or the main transport is running.
		if (!Limits.isSequencerRunning() && !Transport.main.isRunning()) {
			return;
		}
		runExport(0);
	}

	// Читает MIDI-файл в фоне и передаёт результат через MessageHandler.
	public void loadMidiFile(final String path) {
		// The timer is reset on the calling thread before the background task starts.
		progressTimer.reset();
		final Handler handler = new MessageHandler(this);
		BackgroundTasks.execute(3, new Runnable() {
			@Override
			public void run() {
				// If another transfer holds the lock, the load is skipped entirely. unlockTransfer
				// runs only on the path where the lock was taken.
				if (!SoundSetController.tryLockTransfer()) {
					return;
				}
				try {
					MidiFile midiFile = MidiReader.read(path);
					SampleData2 data = new SampleData2(midiFile, path, false);
					Message message = new Message();
					message.obj = data;
					// The result is handed to MessageHandler, which calls onMidiFileLoaded only
					// while this controller is still reachable.
					handler.sendMessage(message);
				} catch (Exception e) {
					SoundSetController.this.reportError("Unable to load MIDI File '" + path + "'!", e);
				} finally {
					SoundSetController.this.progressTimer.finish();
					SoundSetController.unlockTransfer();
				}
			}
		});
	}

	// Сбрасывает все дорожки после подтверждения.
	public void confirmResetScene() {
		Resources resources = getResources();
		String label = PresetStrings.getLabel(19);
		String title = new StringBuilder().append(resources.getString(Strings.actionFormat, resources.getString(Strings.clearAll), "")).append("?").toString();
		String message;
		// While recording, a different message is used and a warning line is added to the title.
		if (settings.isRecording()) {
			message = resources.getString(Strings.resetWhileRecordingMessage, label);
			title = new StringBuilder(title).append("\n").append(resources.getString(Strings.recordingWarning)).toString();
		} else {
			message = resources.getString(Strings.resetMessage, label);
		}
		new DialogBuilder(activity).setTitle(title).setIcon(Icons.appIcon).setMessage(message)
				.setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
				SoundSetController controller = SoundSetController.this;
				// Progress is scaled to settings.getCount().
				controller.progressTimer.begin(controller.settings.getCount());
				SoundSetController.this.onDialogDismissed();
				BackgroundTasks.execute(3, new Runnable() {
					@Override
					public void run() {
						EditCallback progress = new EditCallback() {
							@Override
							public void onStart() {
								SoundSetController.this.progressTimer.setStage(1);
							}

							@Override
							public void onProgress(int value) {
								SoundSetController.this.progressTimer.setProgress(value);
							}
						};
						// Order matters: clear everything, reset the first track, re-enable hosts
						// with progress reporting, render, then flush. Playback is stopped only
						// after the timer has finished.
						SoundSetController.this.settings.clearAll();
						SoundSetController.this.settings.resetFirstTrack(false, true);
						SoundSetController.this.settings.enableAllHosts(progress);
						SoundSetController.this.settings.renderAll();
						SoundSetController.this.settings.flushAux();
						SoundSetController.this.progressTimer.finish();
						AbstractSequencer sequencer = SoundSetController.this.settings;
						if (sequencer.playing) {
							sequencer.stopPlaybackDefault(false, false, false);
						}
					}
				});
			}
		}).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.cancelListener).show();
	}

	public void saveWithPrompt(final TrackSet trackSet, final int trackIndex, final boolean confirmed) {
		if (Permissions.needsGrant(activity)) {
			Permissions.requestGrantWithLabel(activity, 2, trackIndex != -1 ? ViewUtil.getLabel(trackIndex) + ": " : null, new Callback() {
				@Override
				public void call() {
					SoundSetController.this.promptRename(trackSet, trackIndex, confirmed);
				}
			});
			return;
		}
		promptRename(trackSet, trackIndex, confirmed);
	}

	// Открывает выбор сэмпла для дорожки и загружает выбранный файл.
	public void loadSampleFromChooser(final int trackIndex, int requestCode, final Callback onCancel) {
		SynthPanelController panel = settings;
		final DeviceParams params = ((DeviceSlot) panel.instrumentTracks[trackIndex].device).params;
		// A dirty flag is cleared and the track refreshed before the chooser opens.
		if (params.dirty) {
			params.dirty = false;
			panel.refreshInstrumentTrack(trackIndex);
		}
		SetInfo info = params.info;
		String name = info.name;
		String initialPath;
		// With shared sample names on, the chooser starts from the last shared path instead of
		// this track's own path.
		if (shareEnabled) {
			initialPath = currentSamplePath;
		} else {
			initialPath = info.path;
		}
		final int folderType;
		// External paths use folder type 5, which also enables load progress. For the default
		// folder, a blank sample name drops the initial path.
		if (initialPath != null && PresetStrings.isExternalPath(initialPath)) {
			folderType = 5;
		} else {
			if (SampleFiles.isBlank(name)) {
				initialPath = null;
			}
			folderType = 4;
		}
		new FileBrowserDialog(activity, 0).setFolderType(folderType).setFileCallback(new FileBrowserDialog.FileCallback() {
			@Override
			public void onFileChosen(final String path) {
				// A null path shows the "no sample" dialog. Its OK runs onCancel; its cancel runs
				// only the generic listener.
				if (path == null) {
					Resources resources = SoundSetController.this.activity.getResources();
					new DialogBuilder(SoundSetController.this.activity).setTitle(resources.getString(Strings.noSampleTitle))
							.setMessage(resources.getString(Strings.noSampleMessage,
							(Features.isPatternSetAllowed() ? "Pattern\u00a0Set, " : "").concat("Pattern or Sound\u00a0Set")))
							.setPositiveButton(resources.getString(Strings.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
							onCancel.call();
						}
					}).setNegativeButton(resources.getString(Strings.cancel), DialogListeners.cancelListener).show();
					return;
				}
				final SetInfo chosen = SampleFiles.fromPath(path);
				final boolean showProgress = folderType == 5 && !PathChecks.isEmbedded(chosen.name);
				if (showProgress) {
					SoundSetController.this.progressTimer.begin(100);
				}
				final EditCallback progress = new EditCallback() {
					@Override
					public void onStart() {
						SoundSetController.this.progressTimer.setStage(1);
					}

					@Override
					public void onProgress(int value) {
						SoundSetController.this.progressTimer.setProgress(value);
					}
				};
				BackgroundTasks.execute(3, new Runnable() {
					@Override
					public void run() {
						try {
							params.loadSample(chosen, showProgress ? progress : null);
							SoundSetController.this.settings.refreshInstrumentTrack(trackIndex);
							// currentSamplePath is updated after every successful load, whether or
							// not sharing is on.
							SoundSetController.currentSamplePath = path;
							// The event is sent only when autoPlay is set.
							if (FileBrowserDialog.autoPlay) {
								SoundSetController.this.settings.sendInstrumentEvent(trackIndex, (byte) 127, false);
							}
							SoundSetController.this.settings.markDirty();
						} catch (Exception e) {
							SoundSetController.this.reportError("Unable to load Sample '" + path + "'!", e);
						} finally {
							SoundSetController.this.progressTimer.finish();
						}
					}
				});
			}
		}).setInitialName(initialPath, requestCode);
	}

	// Показывает список (listType 0 или 1); для 2 — сообщение о недоступности.
	public void showSceneListDialog(int listType) {
		// While folderDialog is set, further calls do nothing. The dismiss listener clears it so
		// the list can open again.
		if (folderDialog == null) {
			Resources resources = getResources();
			int titleId;
			int listMode;
			// listType 0 shows the instrument list (mode 4) and 1 the audio list (mode 1). 2 shows
			// a "not supported" message, and any other value does nothing.
			if (listType != 0) {
				if (listType != 1) {
					if (listType != 2) {
						return;
					}
					new DialogBuilder(activity).setTitle(resources.getString(Strings.notSupportedTitle)).setMessage(resources.getString(Strings.notSupportedMessage))
							.setPositiveButton(resources.getString(Strings.ok), DialogListeners.cancelListener).show();
					return;
				}
				titleId = Strings.audioListTitle;
				listMode = 1;
			} else {
				titleId = Strings.instrumentListTitle;
				listMode = 4;
			}
			ListView listView = new ListView(activity);
			listView.setItemsCanFocus(false);
			listView.setFastScrollEnabled(true);
			// A cache color hint of 0 (transparent) keeps the list background from turning solid
			// while it scrolls.
			listView.setCacheColorHint(0);
			listView.setScrollbarFadingEnabled(false);
			populateNoteList(listView, listMode);
			Dialog dialog = new DialogBuilder(activity).setTitle(resources.getString(titleId)).setView(listView)
					.setPositiveButton(resources.getString(Strings.ok), DialogListeners.cancelListener).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface paramAnonymousDialogInterface) {
					SoundSetController.this.folderDialog = null;
				}
			});
			folderDialog = dialog;
			dialog.show();
		}
	}

	public void applyPatternWithPrompt(final int patternIndex, final boolean flag) {
		if (Permissions.needsGrant(activity)) {
			Permissions.requestGrantWithLabel(activity, 3, ViewUtil.getPatternLabel(patternIndex) + ": ", new Callback() {
				@Override
				public void call() {
					SoundSetController.this.renamePreset(patternIndex, flag);
				}
			});
			return;
		}
		renamePreset(patternIndex, flag);
	}
}
