/*
 * Receives note-style control events and dispatches them. If an animation handler is set, the
 * event goes to it as a message. Otherwise the note is routed to every matching track and slot,
 * and on the control channel it is turned into a panel action. Actions cover slot levels, track
 * toggles and selection, slot selection, pattern selection and transport. The class also overrides
 * level and playback callbacks to refresh the display, and after each played track it posts a
 * delayed message to `delayHandler`. It redraws the effect pads from the current track set, and
 * the static `Limits` settings control which inputs are accepted and how far each range goes.
 */
package unnamed;

import android.os.Handler;

import com.jalvilix.audio.efx.Effect;

/**
 * The routing below relies on inherited members such as `trackOffset`, `slotOffset`, `tracks`,
 * `selectedIndex` and `releaseDelay`, which this class reads but never assigns.
 */
public class ChannelMatrixPanel extends SequencerEngine implements ParamListener, ModeListener, ChannelInterface {

  /**
   * Handles one incoming event in a fixed order: the input gate, then the animation-handler
   * diversion, then the flag gate, then note remapping, then track routing, slot routing and the
   * control action, and finally `finishControlEvent`. When `isInputEnabled()` is false the event
   * is dropped and nothing runs, including the finishing call.
   */
  @Override
  public void onControlEvent(ControlSource source, int channel, int port, int note, int velocity) {
      if (isInputEnabled()) {
          // The field is read once into a local, so the null check and the send use the same
          // handler object.
          Handler handler = animHandler;
          if (handler != null) {
              // Pending handler work is cleared before the new message goes out. While
              // `animHandler` is non-null, every event takes this path and returns early, so no
              // track, slot or control routing happens and `finishControlEvent` is not called.
              clearHandlers();
              // The message carries the raw note as `what`, the channel as `arg1` and the port as
              // `arg2`. No remapping has run yet, so the handler sees the note exactly as it
              // arrived.
              handler.sendMessage(handler.obtainMessage(note, channel, port));
              return;
          }
          // Only bit 0 of `Limits.inputFlags` is tested. For example, flags 3 gives 3 & 1 = 1 and
          // the event is routed, while flags 2 gives 0 and the event is ignored entirely, with no
          // finishing call.
          if ((Limits.inputFlags & 1) == 1) {
              // Remapping happens before both loops and the action lookup, so tracks, slots and
              // the control mapping all receive the same remapped note. A mapping value of zero
              // leaves the note as it came in.
              if (Limits.noteMapping != 0) {
                  note = remapNote(note);
              }
              // The count and base offset are copied once, so the loop bounds stay fixed for this
              // event even if the fields change during the calls inside it.
              int trackCount = Limits.trackCount;
              int trackBase = trackOffset;
              // Every matching track receives the note, so one event can reach several tracks or
              // none. Note and velocity are narrowed to byte, so values above 127 wrap: 200
              // becomes -56.
              for (int track = 0; track < trackCount; track++) {
                  if (Limits.matchesTrack(track, trackBase, channel, port)) {
                      handleTrackNote(track, (byte) note, (byte) velocity);
                  }
              }
              // Slots are checked the same way as tracks, against their own count and the
              // `slotOffset` base, and every match receives the note. One event can therefore
              // drive tracks and slots together as well as a control action.
              int slotCount = Limits.slotCount;
              int slotBase = slotOffset;
              for (int slot = 0; slot < slotCount; slot++) {
                  if (Limits.matchesSlot(slot, slotBase, channel, port)) {
                      handleSlotNote(slot, (byte) note, (byte) velocity);
                  }
              }
              // notes on the control channel are mapped to panel actions
              if (Limits.matchesControl(channel, port)) {
                  // The (possibly remapped) note is looked up in `ArpMode.mapper` to get an action
                  // number. The switch below treats that number as a code made of contiguous
                  // ranges.
                  int action = ArpMode.mapper.setValueAt(note);
                  // Actions 0–23 set that slot's level from the velocity, 24–47 call
                  // `toggleTrack(action - 24)`, 48–71 call `selectTrack(action - 48)`, and 72–83
                  // call `selectTrackGroup(action - 72)`. Action 84 cycles tracks, 85–108 call
                  // `selectSlot(action - 85)`, 109–120 call `selectSlotGroup(action - 109)`, and
                  // 121 cycles slots. Everything else falls to the nested switches under
                  // `default`.
                  switch (action) {
                      // The slot index equals the action number. `setSlotLevel` drops any index at
                      // or past `Limits.slotCount`, so with 16 slots, action 20 does nothing.
                      case 0:
                          setSlotLevel(0, (byte) velocity);
                          break;
                      case 1:
                          setSlotLevel(1, (byte) velocity);
                          break;
                      case 2:
                          setSlotLevel(2, (byte) velocity);
                          break;
                      case 3:
                          setSlotLevel(3, (byte) velocity);
                          break;
                      case 4:
                          setSlotLevel(4, (byte) velocity);
                          break;
                      case 5:
                          setSlotLevel(5, (byte) velocity);
                          break;
                      case 6:
                          setSlotLevel(6, (byte) velocity);
                          break;
                      case 7:
                          setSlotLevel(7, (byte) velocity);
                          break;
                      case 8:
                          setSlotLevel(8, (byte) velocity);
                          break;
                      case 9:
                          setSlotLevel(9, (byte) velocity);
                          break;
                      case 10:
                          setSlotLevel(10, (byte) velocity);
                          break;
                      case 11:
                          setSlotLevel(11, (byte) velocity);
                          break;
                      case 12:
                          setSlotLevel(12, (byte) velocity);
                          break;
                      case 13:
                          setSlotLevel(13, (byte) velocity);
                          break;
                      case 14:
                          setSlotLevel(14, (byte) velocity);
                          break;
                      case 15:
                          setSlotLevel(15, (byte) velocity);
                          break;
                      case 16:
                          setSlotLevel(16, (byte) velocity);
                          break;
                      case 17:
                          setSlotLevel(17, (byte) velocity);
                          break;
                      case 18:
                          setSlotLevel(18, (byte) velocity);
                          break;
                      case 19:
                          setSlotLevel(19, (byte) velocity);
                          break;
                      case 20:
                          setSlotLevel(20, (byte) velocity);
                          break;
                      case 21:
                          setSlotLevel(21, (byte) velocity);
                          break;
                      case 22:
                          setSlotLevel(22, (byte) velocity);
                          break;
                      case 23:
                          setSlotLevel(23, (byte) velocity);
                          break;
                      // Track toggles start at action 24, so action 30 toggles track 6 (30 − 24).
                      case 24:
                          toggleTrack(0);
                          break;
                      case 25:
                          toggleTrack(1);
                          break;
                      case 26:
                          toggleTrack(2);
                          break;
                      case 27:
                          toggleTrack(3);
                          break;
                      case 28:
                          toggleTrack(4);
                          break;
                      case 29:
                          toggleTrack(5);
                          break;
                      case 30:
                          toggleTrack(6);
                          break;
                      case 31:
                          toggleTrack(7);
                          break;
                      case 32:
                          toggleTrack(8);
                          break;
                      case 33:
                          toggleTrack(9);
                          break;
                      case 34:
                          toggleTrack(10);
                          break;
                      case 35:
                          toggleTrack(11);
                          break;
                      case 36:
                          toggleTrack(12);
                          break;
                      case 37:
                          toggleTrack(13);
                          break;
                      case 38:
                          toggleTrack(14);
                          break;
                      case 39:
                          toggleTrack(15);
                          break;
                      case 40:
                          toggleTrack(16);
                          break;
                      case 41:
                          toggleTrack(17);
                          break;
                      case 42:
                          toggleTrack(18);
                          break;
                      case 43:
                          toggleTrack(19);
                          break;
                      case 44:
                          toggleTrack(20);
                          break;
                      case 45:
                          toggleTrack(21);
                          break;
                      case 46:
                          toggleTrack(22);
                          break;
                      case 47:
                          toggleTrack(23);
                          break;
                      // Track selection starts at action 48, so action 60 selects track 12.
                      case 48:
                          selectTrack(0);
                          break;
                      case 49:
                          selectTrack(1);
                          break;
                      case 50:
                          selectTrack(2);
                          break;
                      case 51:
                          selectTrack(3);
                          break;
                      case 52:
                          selectTrack(4);
                          break;
                      case 53:
                          selectTrack(5);
                          break;
                      case 54:
                          selectTrack(6);
                          break;
                      case 55:
                          selectTrack(7);
                          break;
                      case 56:
                          selectTrack(8);
                          break;
                      case 57:
                          selectTrack(9);
                          break;
                      case 58:
                          selectTrack(10);
                          break;
                      case 59:
                          selectTrack(11);
                          break;
                      case 60:
                          selectTrack(12);
                          break;
                      case 61:
                          selectTrack(13);
                          break;
                      case 62:
                          selectTrack(14);
                          break;
                      case 63:
                          selectTrack(15);
                          break;
                      case 64:
                          selectTrack(16);
                          break;
                      case 65:
                          selectTrack(17);
                          break;
                      case 66:
                          selectTrack(18);
                          break;
                      case 67:
                          selectTrack(19);
                          break;
                      case 68:
                          selectTrack(20);
                          break;
                      case 69:
                          selectTrack(21);
                          break;
                      case 70:
                          selectTrack(22);
                          break;
                      case 71:
                          selectTrack(23);
                          break;
                      // Only twelve track groups are addressable, 0 to 11, from actions 72 to 83.
                      case 72:
                          selectTrackGroup(0);
                          break;
                      case 73:
                          selectTrackGroup(1);
                          break;
                      case 74:
                          selectTrackGroup(2);
                          break;
                      case 75:
                          selectTrackGroup(3);
                          break;
                      case 76:
                          selectTrackGroup(4);
                          break;
                      case 77:
                          selectTrackGroup(5);
                          break;
                      case 78:
                          selectTrackGroup(6);
                          break;
                      case 79:
                          selectTrackGroup(7);
                          break;
                      case 80:
                          selectTrackGroup(8);
                          break;
                      case 81:
                          selectTrackGroup(9);
                          break;
                      case 82:
                          selectTrackGroup(10);
                          break;
                      case 83:
                          selectTrackGroup(11);
                          break;
                      case 84:
                          // After cycling, track state is refreshed before the bank views, the
                          // same order the slot-cycle action 121 uses.
                          tracks.cycleTracks();
                          refreshTrackState();
                          refreshBankViews();
                          break;
                      // Slot selection starts at action 85, so action 100 selects slot 15.
                      case 85:
                          selectSlot(0);
                          break;
                      case 86:
                          selectSlot(1);
                          break;
                      case 87:
                          selectSlot(2);
                          break;
                      case 88:
                          selectSlot(3);
                          break;
                      case 89:
                          selectSlot(4);
                          break;
                      case 90:
                          selectSlot(5);
                          break;
                      case 91:
                          selectSlot(6);
                          break;
                      case 92:
                          selectSlot(7);
                          break;
                      case 93:
                          selectSlot(8);
                          break;
                      case 94:
                          selectSlot(9);
                          break;
                      case 95:
                          selectSlot(10);
                          break;
                      case 96:
                          selectSlot(11);
                          break;
                      case 97:
                          selectSlot(12);
                          break;
                      case 98:
                          selectSlot(13);
                          break;
                      case 99:
                          selectSlot(14);
                          break;
                      case 100:
                          selectSlot(15);
                          break;
                      case 101:
                          selectSlot(16);
                          break;
                      case 102:
                          selectSlot(17);
                          break;
                      case 103:
                          selectSlot(18);
                          break;
                      case 104:
                          selectSlot(19);
                          break;
                      case 105:
                          selectSlot(20);
                          break;
                      case 106:
                          selectSlot(21);
                          break;
                      case 107:
                          selectSlot(22);
                          break;
                      case 108:
                          selectSlot(23);
                          break;
                      // Slot groups mirror the twelve track groups and start at action 109, so
                      // action 115 selects slot group 6.
                      case 109:
                          selectSlotGroup(0);
                          break;
                      case 110:
                          selectSlotGroup(1);
                          break;
                      case 111:
                          selectSlotGroup(2);
                          break;
                      case 112:
                          selectSlotGroup(3);
                          break;
                      case 113:
                          selectSlotGroup(4);
                          break;
                      case 114:
                          selectSlotGroup(5);
                          break;
                      case 115:
                          selectSlotGroup(6);
                          break;
                      case 116:
                          selectSlotGroup(7);
                          break;
                      case 117:
                          selectSlotGroup(8);
                          break;
                      case 118:
                          selectSlotGroup(9);
                          break;
                      case 119:
                          selectSlotGroup(10);
                          break;
                      case 120:
                          selectSlotGroup(11);
                          break;
                      case 121:
                          // Cycling slots goes through the same `tracks` object as cycling tracks,
                          // followed by the same two refreshes in the same order.
                          tracks.cycleSlots();
                          refreshTrackState();
                          refreshBankViews();
                          break;
                      // Actions 122 to 125 match no case in any of the switches, so they change
                      // nothing. They still reach `finishControlEvent`.
                      default:
                          // Action 126 steps to the previous item and 127 to the next. Actions
                          // 128–191 pick one of 64 patterns via `selectPattern(action - 128)`, so
                          // action 150 selects pattern 22.
                          switch (action) {
                              case 126:
                                  selectPrevious();
                                  break;
                              case 127:
                                  selectNext();
                                  break;
                              case 128:
                                  selectPattern(0);
                                  break;
                              case 129:
                                  selectPattern(1);
                                  break;
                              case 130:
                                  selectPattern(2);
                                  break;
                              case 131:
                                  selectPattern(3);
                                  break;
                              case 132:
                                  selectPattern(4);
                                  break;
                              case 133:
                                  selectPattern(5);
                                  break;
                              case 134:
                                  selectPattern(6);
                                  break;
                              case 135:
                                  selectPattern(7);
                                  break;
                              case 136:
                                  selectPattern(8);
                                  break;
                              case 137:
                                  selectPattern(9);
                                  break;
                              case 138:
                                  selectPattern(10);
                                  break;
                              case 139:
                                  selectPattern(11);
                                  break;
                              case 140:
                                  selectPattern(12);
                                  break;
                              case 141:
                                  selectPattern(13);
                                  break;
                              case 142:
                                  selectPattern(14);
                                  break;
                              case 143:
                                  selectPattern(15);
                                  break;
                              case 144:
                                  selectPattern(16);
                                  break;
                              case 145:
                                  selectPattern(17);
                                  break;
                              case 146:
                                  selectPattern(18);
                                  break;
                              case 147:
                                  selectPattern(19);
                                  break;
                              case 148:
                                  selectPattern(20);
                                  break;
                              case 149:
                                  selectPattern(21);
                                  break;
                              case 150:
                                  selectPattern(22);
                                  break;
                              case 151:
                                  selectPattern(23);
                                  break;
                              case 152:
                                  selectPattern(24);
                                  break;
                              case 153:
                                  selectPattern(25);
                                  break;
                              case 154:
                                  selectPattern(26);
                                  break;
                              case 155:
                                  selectPattern(27);
                                  break;
                              case 156:
                                  selectPattern(28);
                                  break;
                              case 157:
                                  selectPattern(29);
                                  break;
                              case 158:
                                  selectPattern(30);
                                  break;
                              case 159:
                                  selectPattern(31);
                                  break;
                              case 160:
                                  selectPattern(32);
                                  break;
                              case 161:
                                  selectPattern(33);
                                  break;
                              case 162:
                                  selectPattern(34);
                                  break;
                              case 163:
                                  selectPattern(35);
                                  break;
                              case 164:
                                  selectPattern(36);
                                  break;
                              case 165:
                                  selectPattern(37);
                                  break;
                              case 166:
                                  selectPattern(38);
                                  break;
                              case 167:
                                  selectPattern(39);
                                  break;
                              case 168:
                                  selectPattern(40);
                                  break;
                              case 169:
                                  selectPattern(41);
                                  break;
                              case 170:
                                  selectPattern(42);
                                  break;
                              case 171:
                                  selectPattern(43);
                                  break;
                              case 172:
                                  selectPattern(44);
                                  break;
                              case 173:
                                  selectPattern(45);
                                  break;
                              case 174:
                                  selectPattern(46);
                                  break;
                              case 175:
                                  selectPattern(47);
                                  break;
                              case 176:
                                  selectPattern(48);
                                  break;
                              case 177:
                                  selectPattern(49);
                                  break;
                              case 178:
                                  selectPattern(50);
                                  break;
                              case 179:
                                  selectPattern(51);
                                  break;
                              case 180:
                                  selectPattern(52);
                                  break;
                              case 181:
                                  selectPattern(53);
                                  break;
                              case 182:
                                  selectPattern(54);
                                  break;
                              case 183:
                                  selectPattern(55);
                                  break;
                              case 184:
                                  selectPattern(56);
                                  break;
                              case 185:
                                  selectPattern(57);
                                  break;
                              case 186:
                                  selectPattern(58);
                                  break;
                              case 187:
                                  selectPattern(59);
                                  break;
                              case 188:
                                  selectPattern(60);
                                  break;
                              case 189:
                                  selectPattern(61);
                                  break;
                              case 190:
                                  selectPattern(62);
                                  break;
                              case 191:
                                  selectPattern(63);
                                  break;
                              // Actions 192–199, anything above 203 and any negative number fall
                              // through all three switches without effect.
                              default:
                                  switch (action) {
                                      // Action 200 stops the transport and then resets it, in that
                                      // order. Actions 201–203 call the transport, play-mode and
                                      // record-mode updaters with the fixed flags shown.
                                      case 200:
                                          stopTransport();
                                          resetTransport();
                                          break;
                                      case 201:
                                          updateTransport(true, false, true);
                                          break;
                                      case 202:
                                          updatePlayMode(true, true);
                                          break;
                                      case 203:
                                          updateRecordMode(true);
                                          break;
                                      default:
                                          break;
                                  }
                                  break;
                          }
                          break;
                  }
              }
              // Runs once per routed event after all matching, whether or not any track, slot or
              // action matched. It is skipped on the handler path and when the flag bit is clear.
              finishControlEvent();
          }
      }
  }

  /**
   * Lets the base class apply the level change first, then shows the new level. Afterwards it
   * refreshes the part at `selectedIndex`, not the part at the `slot` argument, so the display
   * follows the current selection.
   */
  @Override
  public void onLevelChanged(int slot, byte level, boolean notify) {
      super.onLevelChanged(slot, level, notify);
      showLevel(level);
      refreshPart(selectedIndex);
  }

  /**
   * Plays through the base class, then marks the track active. Rows are redrawn at once only when
   * `Config.refreshRowsMode` is 1. A message whose `what` is the track index is then posted to
   * `delayHandler`, to be delivered after `releaseDelay` milliseconds. Unlike `animHandler`,
   * `delayHandler` is not null-checked here, so it must be set before any track plays.
   */
  @Override
  public void playTrack(int track, byte note, byte velocity, boolean primary, boolean secondary) {
      super.playTrack(track, note, velocity, primary, secondary);
      setTrackActive(track, true);
      if (Config.refreshRowsMode == 1) {
          refreshChannelRows();
      }
      Handler handler = this.delayHandler;
      handler.sendMessageDelayed(handler.obtainMessage(track), releaseDelay);
  }

  /**
   * Sets the key with a second argument of -1 and then redraws the key display, so the view always
   * updates after the change.
   */
  public void selectKey(byte key) {
      setKey(key, -1);
      refreshKeys();
  }

  /**
   * Only the upper bound is checked: slots at or past `Limits.slotCount` are ignored. The level is
   * applied with the notify flag set to false.
   */
  public void setSlotLevel(int slot, byte level) {
      if (Limits.slotCount > slot) {
          // a fixed full level is used while velocity is disabled
          applySlotLevel(slot, !Limits.velocityEnabled ? (byte) 127 : level, false);
      }
  }

  /**
   * Redraws each effect pad from the slot at the same index in the current track set, together
   * with that pad's `colChecked` entry. A pad is shown as active only when its slot has an effect
   * and that effect is enabled. If `effectStrips` is null, nothing is redrawn.
   */
  public void updateEffects() {
      if (effectStrips != null) {
          try {
              // The track set is fetched once, so every pad in this pass reads the same set.
              TrackSet trackSet = currentTrackSet();
              int length = effectStrips.length;
              // Index i is used for `effectStrips`, `trackSet.slots` and `colChecked` alike, so
              // the last two need at least as many entries as there are strips.
              for (int i = 0; i < length; i++) {
                  PadGroup pad = effectStrips[i];
                  SlotParams params = trackSet.slots[i].params;
                  Effect effect = params.getEffect();
                  // A missing effect counts as inactive instead of being dereferenced.
                  boolean active = effect != null && effect.enabled;
                  updatePad(pad, params, colChecked[i], active);
              }
          } catch (RuntimeException e) {}
      }
  }

  /**
   * Empty here: calling it changes no state.
   */
  public void updateExtras() {}

    /**
     * Per-strip flags passed to `updatePad`, read in parallel with `effectStrips` by index.
     */
    public boolean[] colChecked;
  public boolean armed;
  public boolean armed2;
  public long lastTapTime;
    public int currentPart;
    public ChannelBank pendingAction;
    public ChannelBank pendingTempo;
    public EffectBank effectBank;
    public EffectBank controlBank;
    public double bpm;
    public int mode = 0;
    public int activeSlider;
    public int activeTick;
    public int activeVoices;
    public boolean dirty = false;
  /**
   * The pads redrawn by `updateEffects`. While this is null, that method does nothing.
   */
  public PadGroup[] effectStrips;
  /**
   * While non-null, every accepted control event is sent to this handler instead of being routed
   * to tracks, slots and actions.
   */
  public Handler animHandler;
  /**
   * Receives a message whose `what` is the track index, after `releaseDelay` milliseconds, each
   * time `playTrack` runs. It must be set before tracks are played.
   */
  public Handler delayHandler;
}
