/*
 * Routes incoming control messages to the sequencer's editing methods. When uiHandler is set,
 * onMessage queues the message on it and does nothing else on the calling thread. Otherwise, while
 * bit 0 of Limits.flags is set, it decodes the message in three stages. First it offers the
 * message to every row that Limits matches against currentRow, then to every column matched
 * against selectedPart, then to one global target. Each stage turns noteNum into a command code
 * through its own ArpMode table and turns command into a value before calling a handler. fadeOut
 * closes each in-place pass.
 */
package unnamed;

import android.os.Handler;

/**
 * Acts as the message endpoint for a grid of rows, columns and global controls. It holds a large
 * set of public UI and playback fields. Of those fields, onMessage reads only uiHandler, dirty and
 * isScrolling. The dispatch relies on currentRow, selectedPart and loopEnabled, which are not
 * declared among these fields.
 */
public class ChannelMatrixPanel extends SequencerEngine implements ParamListener, ModeListener, ChannelInterface {
    /**
     * When non-null, every accepted message is posted here instead of being decoded in place, so
     * setting this field switches onMessage from direct dispatch to a queued handoff.
     */
    public Handler uiHandler;
    public boolean isBusy;
    public EffectBank scheduleTask;
    public Runnable pendingTask;
    public byte pendingValue;
    public ChannelBank delayedTask;
    public byte lastSelection;
    public EffectBank envelopeA;
    public Runnable deferredTask;
    public PendingTask envelopeB;
    public boolean deferredRefresh;
    public boolean playingBack;
    public EffectBank releaseTask;
    public double bpm;
    public PartListener footerPanel;
    public EffectBank gridTask;
    public EffectBank auxBank;
    public boolean muted = false;
    public int loopStart2 = 0;
    public int loopEnd2 = 0;
    public boolean dragging;
    public int currentPart;
    public int flashCount;
    public GestureListener gestureListener;
    public byte pendingTouch;
    public int nextRequest;
    public int lastIndex2;
    public boolean[] colChecked;
    public EditorHost secondaryControls;
    public boolean[] laneEnabled;
    public Handler uiHandler2;

    public int cursorRow = 0;

    public ChannelBank pendingAction;
    public boolean[] colEnabled;

    public int lastY;

    public int retries;

    public ChannelBank holdMapper;

    public boolean invertFlag = false;
    /**
     * Read by global codes 121 and 123 to decide whether updateScroll runs after the quantize
     * amount or display mode changes. The two codes test this flag with opposite senses.
     */
    public boolean isScrolling = false;
    /**
     * Read by global codes 121 and 123 to decide whether onCleanup runs. Code 121 calls it when
     * this is false and code 123 when it is true.
     */
    public boolean dirty = false;
    public int baseOctave;
    public int lastLevel = 4;
    public int lastRange;
    public int displayMode = 0;
    public int activeSlider = 0;
    public int releaseRow;
    public boolean needsRefresh;
    public boolean dirtyFlagA;
    public boolean dirtyFlagC;
    public boolean armed;
    public NoteEditor noteEditor;

    /**
     * Decodes one message and applies it to rows, columns and the global target. The whole call is
     * a no-op unless isInteractive() is true. sink is never read, and only noteNum, source and
     * channel reach the queued message. source and channel choose which rows, columns or global
     * slot the message addresses. noteNum is looked up once per stage to give a command code.
     * command is converted per stage by rowValue, columnValue or globalValue, except global code
     * 93, which passes it raw.
     */
    @Override
    public void onMessage(DataSink sink, int source, int channel, int noteNum, int command) {
        // The interactivity check comes before the handler test, so a non-interactive panel
        // neither queues nor decodes anything.
        if (!isInteractive()) {
            return;
        }
        // The field is read once into a local, so the null test and the send below both use the
        // same Handler object even if the field is reassigned meanwhile.
        Handler handler = uiHandler;
        if (handler != null) {
            // Hand the message over to the handler instead of processing it here
            beforeHandoff();
            // Under Android's obtainMessage(what, arg1, arg2), the message carries noteNum as
            // what, source as arg1 and channel as arg2. command does not travel with it.
            handler.sendMessage(handler.obtainMessage(noteNum, source, channel));
            // Returning here means a queued message never also passes through the decoding below,
            // so it is applied at most once per call.
            return;
        }
        // Bit 0 of Limits.flags gates all in-place decoding. With it clear, the method ends
        // without calling any handler or fadeOut. The test masks a single bit, so a negative byte
        // value does not change the result.
        byte top = Limits.flags;
        if ((top & 0x1) == 1) {
            // The row count comes from Limits.NUM_ROWS even though the local is named cols. The
            // loop below walks row indices 0 to NUM_ROWS minus 1, and with NUM_ROWS of zero or
            // less it does nothing.
            int cols = Limits.NUM_ROWS;
            // The current row is passed unchanged to every rowInColumn test, so all row hits in
            // one call are judged against the same row.
            int rowIndex = currentRow;
            // -2 marks the command code as not yet looked up. If no row matches,
            // rowCommands.lookup is never called at all.
            int hitStep = -2;
            // Several indices may match one message, and each match gets its own handler call with
            // the same code and value.
            for (int idx = 0; idx < cols; idx++) {
                // Limits decides from the index, currentRow, source and channel whether this row
                // is addressed. Only matching indices reach the switch.
                if (Limits.rowInColumn(idx, rowIndex, source, channel)) {
                    // The lookup result is cached across iterations, so a message that hits, say,
                    // rows 2 and 5 triggers one lookup and two handler calls. If lookup itself
                    // returns -2, the sentinel remains and the lookup repeats on the next hit.
                    if (hitStep == -2) {
                        hitStep = ArpMode.rowCommands.lookup(noteNum);
                    }
                    // Each case calls one handler for row idx and then continues the for loop, so
                    // no case falls through into the next. Codes 0 to 89 go to handleTrackEvent or
                    // handleTrackKey with a per-code target number, and codes 90 to 92 toggle
                    // track states. Codes 131 to 141 and 151 to 161 address two parallel groups.
                    switch (hitStep) {
                        case 0:
                            // Example: a message whose noteNum looks up to code 0 calls
                            // handleTrackEvent on each matching row with target 60 and the value
                            // rowValue(0, command). The value is computed again for every matching
                            // row.
                            handleTrackEvent(idx,60,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 1:
                            handleTrackEvent(idx,32,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 2:
                            handleTrackEvent(idx,33,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 3:
                            // handleTrackKey and handleTrackEvent take separate target numbers.
                            // Code 3 sends key 35 while code 40 sends event 35, and code 5 sends
                            // event 25 while code 11 sends key 25, so a target number means
                            // nothing without its method.
                            handleTrackKey(idx,35,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 4:
                            handleTrackKey(idx,44,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 5:
                            handleTrackEvent(idx,25,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 6:
                            handleTrackEvent(idx,21,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 7:
                            handleTrackEvent(idx,22,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 8:
                            handleTrackEvent(idx,23,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 9:
                            handleTrackEvent(idx,24,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 10:
                            handleTrackKey(idx,45,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 11:
                            handleTrackKey(idx,25,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 12:
                            handleTrackEvent(idx,20,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 13:
                            handleTrackEvent(idx,16,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 14:
                            handleTrackEvent(idx,17,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 15:
                            handleTrackEvent(idx,18,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 16:
                            handleTrackEvent(idx,19,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 17:
                            handleTrackKey(idx,24,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 18:
                            handleTrackKey(idx,26,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 19:
                            handleTrackKey(idx,27,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 20:
                            handleTrackEvent(idx,26,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 21:
                            handleTrackKey(idx,28,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 22:
                            handleTrackKey(idx,29,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 23:
                            handleTrackKey(idx,30,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 24:

                            handleTrackEvent(idx,27,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 25:
                            handleTrackKey(idx,31,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 26:
                            handleTrackEvent(idx,28,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 27:
                            handleTrackEvent(idx,29,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 28:
                            handleTrackKey(idx,32,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 29:
                            handleTrackEvent(idx,30,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 30:
                            handleTrackEvent(idx,31,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 31:
                            handleTrackKey(idx,33,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 32:
                            handleTrackKey(idx,34,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 33:
                            handleTrackKey(idx,43,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 34:
                            handleTrackKey(idx,39,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 35:
                            handleTrackEvent(idx,37,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 36:
                            handleTrackKey(idx,42,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 37:
                            handleTrackKey(idx,40,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 38:
                            handleTrackKey(idx,41,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 39:
                            handleTrackEvent(idx,34,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 40:
                            handleTrackEvent(idx,35,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 41:
                            handleTrackKey(idx,36,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 42:
                            handleTrackKey(idx,38,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 43:
                            handleTrackEvent(idx,36,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 44:
                            handleTrackKey(idx,50,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 45:
                            handleTrackKey(idx,37,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 46:
                            // From code 46 on, the targets drop to small numbers such as event 4
                            // and keys 1 and 4. The pairing of code to target is not monotonic, so
                            // each case has to be read individually when changing one.
                            handleTrackEvent(idx,4,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 47:
                            handleTrackKey(idx,1,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 48:
                            handleTrackKey(idx,4,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 49:
                            handleTrackEvent(idx,5,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 50:
                            handleTrackKey(idx,5,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 51:
                            handleTrackKey(idx,3,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 52:
                            handleTrackKey(idx,2,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 53:
                            handleTrackEvent(idx,6,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 54:
                            handleTrackKey(idx,6,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 55:
                            handleTrackKey(idx,9,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 56:
                            handleTrackEvent(idx,7,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 57:
                            handleTrackKey(idx,10,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 58:
                            handleTrackKey(idx,8,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 59:
                            handleTrackKey(idx,7,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 60:
                            handleTrackEvent(idx,8,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 61:
                            handleTrackKey(idx,11,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 62:
                            handleTrackKey(idx,14,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 63:
                            handleTrackEvent(idx,9,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 64:
                            handleTrackKey(idx,15,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 65:
                            handleTrackKey(idx,13,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 66:
                            handleTrackKey(idx,12,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 67:
                            handleTrackEvent(idx,10,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 68:
                            handleTrackEvent(idx,11,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 69:
                            handleTrackKey(idx,19,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 70:
                            handleTrackEvent(idx,12,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 71:
                            handleTrackKey(idx,18,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 72:
                            handleTrackKey(idx,17,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 73:
                            handleTrackKey(idx,16,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 74:
                            handleTrackEvent(idx,13,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 75:
                            handleTrackEvent(idx,14,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 76:
                            handleTrackKey(idx,23,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 77:
                            handleTrackEvent(idx,15,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 78:
                            handleTrackKey(idx,22,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 79:
                            handleTrackKey(idx,21,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 80:
                            handleTrackKey(idx,20,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 81:
                            handleTrackEvent(idx,38,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 82:
                            handleTrackEvent(idx,39,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 83:
                            handleTrackKey(idx,49,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 84:
                            handleTrackEvent(idx,40,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 85:
                            handleTrackKey(idx,48,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 86:
                            handleTrackKey(idx,47,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 87:
                            handleTrackKey(idx,46,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 88:
                            handleTrackEvent(idx,3,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 89:
                            handleTrackKey(idx,0,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 90:
                            // Codes 90 to 92 call setTrackActive, setTrackSolo and setTrackMuted
                            // with the row and the converted value, with no target number.
                            setTrackActive(idx,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 91:
                            setTrackSolo(idx,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 92:
                            setTrackMuted(idx,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 93:
                            // Code 93 sends event 52 and code 94 sends event 0. The high event
                            // targets 52 to 61 are spread across codes 93 to 110.
                            handleTrackEvent(idx,52,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 94:
                            handleTrackEvent(idx,0,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 95:
                            handleTrackKey(idx,57,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 96:
                            handleTrackEvent(idx,58,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 97:
                            handleTrackEvent(idx,59,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 98:
                            handleTrackKey(idx,58,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 99:
                            handleTrackKey(idx,59,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 100:
                            handleTrackKey(idx,60,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 101:
                            handleTrackEvent(idx,57,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 102:
                            handleTrackEvent(idx,53,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 103:
                            handleTrackEvent(idx,54,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 104:
                            handleTrackEvent(idx,55,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 105:
                            handleTrackEvent(idx,56,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 106:
                            handleTrackKey(idx,62,ArpMode.rowValue(hitStep,command));

                            continue;
                        case 107:
                            handleTrackKey(idx,61,ArpMode.rowValue(hitStep,command));

                            continue;
                        // Codes 108 and 109, any code without a case and an uncached -2 all land
                        // on this empty branch. Codes 142 to 150 land here too, because the groups
                        // below skip them. The loop then moves on to the next row with no effect.
                        case 108:
                        case 109:
                        default:
                            continue;
                        case 110:
                            // Code 110 resumes the mapping after the two empty codes with event
                            // 61, followed by events 1 and 2 for codes 111 and 112.
                            handleTrackEvent(idx,61,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 111:
                            handleTrackEvent(idx,1,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 112:
                            handleTrackEvent(idx,2,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 113:
                            handleTrackKey(idx,51,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 114:
                            handleTrackKey(idx,54,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 115:
                            handleTrackEvent(idx,42,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 116:
                            handleTrackEvent(idx,43,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 117:
                            handleTrackEvent(idx,44,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 118:
                            handleTrackKey(idx,52,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 119:
                            handleTrackEvent(idx,45,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 120:
                            handleTrackEvent(idx,46,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 121:
                            handleTrackEvent(idx,47,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 122:
                            handleTrackKey(idx,53,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 123:
                            handleTrackKey(idx,55,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 124:
                            handleTrackEvent(idx,48,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 125:
                            handleTrackEvent(idx,49,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 126:
                            handleTrackEvent(idx,50,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 127:
                            handleTrackEvent(idx,51,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 128:
                            // Code 128 is the last single-target row case, and it sends key 65.
                            handleTrackKey(idx,65,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 129:
                            // Codes 129 and 130 are accepted but do nothing for rows.
                            continue;
                        case 130:
                            continue;
                        case 131:
                            // Codes 131 to 141 address voice group 0. Codes 131 to 134 set voice
                            // parameters 0, 1, 3 and 4, and code 140 sets parameter 2. Codes 135
                            // to 138 set ranges 0 to 3, and code 141 sets range 4. Code 139
                            // assigns the group's patch. Example: code 133 calls
                            // setVoiceParam(idx, 0, 3, value).
                            setVoiceParam(idx,0,0,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 132:
                            setVoiceParam(idx,0,1,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 133:
                            setVoiceParam(idx,0,3,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 134:
                            setVoiceParam(idx,0,4,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 135:
                            setRangeAt(idx,0,0,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 136:
                            setRangeAt(idx,0,1,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 137:
                            setRangeAt(idx,0,2,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 138:
                            setRangeAt(idx,0,3,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 139:
                            assignPatch(idx,0,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 140:
                            setVoiceParam(idx,0,2,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 141:
                            setRangeAt(idx,0,4,ArpMode.rowValue(hitStep,command));
                            continue;

                        // Codes 151 to 161 mirror 131 to 141 for voice group 1. Each code is its
                        // group-0 counterpart plus 20, so code 153 calls setVoiceParam(idx, 1, 3,
                        // value).
                        case 151:
                            setVoiceParam(idx,1,0,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 152:
                            setVoiceParam(idx,1,1,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 153:
                            setVoiceParam(idx,1,3,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 154:
                            setVoiceParam(idx,1,4,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 155:
                            setRangeAt(idx,1,0,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 156:
                            setRangeAt(idx,1,1,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 157:
                            setRangeAt(idx,1,2,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 158:
                            setRangeAt(idx,1,3,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 159:
                            assignPatch(idx,1,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 160:
                            setVoiceParam(idx,1,2,ArpMode.rowValue(hitStep,command));
                            continue;
                        case 161:
                            setRangeAt(idx,1,4,ArpMode.rowValue(hitStep,command));
                            continue;
                    }
                }
            }
            // The column stage runs after the row loop whether or not any row matched, so one
            // message can drive both rows and columns. It walks column indices 0 to NUM_COLS minus
            // 1.
            int page = Limits.NUM_COLS;
            // selectedPart is passed to every columnInPage test, so only columns addressed under
            // the selected part can match.
            int pageIndex = selectedPart;
            // The same -2 not-yet-looked-up sentinel as the row stage, kept separate because
            // columns use their own lookup table.
            int hitColumn = -2;
            for (int j = 0; j < page; j++) {
                // Limits decides from the column index, selectedPart, source and channel whether
                // this column is addressed by the message.
                if (Limits.columnInPage(j,pageIndex,source,channel)) {
                    if (hitColumn == -2) {
                        // Column codes come from ArpMode.columnCommands, so the same noteNum can
                        // mean one thing to rows and something else to columns.
                        hitColumn = ArpMode.columnCommands.lookup(noteNum);
                    }
                    // Codes 1 to 33 are handled in this switch. Every other code goes to the
                    // default branch, which switches again on the same code for 111 to 161.
                    switch (hitColumn) {
                        // Code 0 is accepted but does nothing for columns.
                        case 0:
                            continue;
                        case 1:
                            // onParamMessage receives the column index, a parameter number and the
                            // converted value. Example: code 1 on columns 0 and 3 calls
                            // onParamMessage(0, 11, v) and then onParamMessage(3, 11, v).
                            onParamMessage(j,11,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 2:
                            onParamMessage(j,12,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 3:
                            onParamMessage(j,10,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 4:
                            onParamMessage(j,1,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 5:
                            onParamMessage(j,3,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 6:
                            onParamMessage(j,4,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 7:
                            onParamMessage(j,0,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 8:
                            onParamMessage(j,5,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 9:
                            // Code 9 passes only the column and value to setPortValue, with no
                            // parameter number.
                            setPortValue(j,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 10:
                            // applyTrackValue takes its own numbering, separate from
                            // onParamMessage. Code 10 applies track value 7 and code 11 applies
                            // track value 0.
                            applyTrackValue(j,7,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 11:
                            applyTrackValue(j,0,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 12:
                            onParamMessage(j,6,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 13:
                            // Codes 13 and 14 set the column's selected and recording states from
                            // the converted value.
                            setTrackSelected(j,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 14:
                            setTrackRecording(j,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 15:
                            onParamMessage(j,29,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 16:
                            applyTrackValue(j,9,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 17:
                            onParamMessage(j,28,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 18:
                            onParamMessage(j,30,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 19:
                            applyTrackValue(j,8,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 20:
                            applyTrackValue(j,10,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 21:
                            onParamMessage(j,7,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 22:
                            onParamMessage(j,16,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 23:
                            onParamMessage(j,13,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 24:
                            onParamMessage(j,8,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 25:
                            onParamMessage(j,9,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 26:
                            applyTrackValue(j,1,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 27:
                            // Codes 27 to 29 call single-purpose setters for the mode flag, grid
                            // value and mode selection of column j.
                            applyModeFlag(j,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 28:
                            applyGridValue(j,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 29:
                            selectMode(j,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 30:
                            applyTrackValue(j,11,ArpMode.columnValue(hitColumn,command));

                            continue;
                        case 31:
                            onParamMessage(j,31,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 32:
                            onParamMessage(j,32,ArpMode.columnValue(hitColumn,command));
                            continue;
                        case 33:
                            applyTrackValue(j,12,ArpMode.columnValue(hitColumn,command));

                            continue;
                        // Any code not listed above, including 34 to 110, reaches this nested
                        // switch. A continue inside it still targets the enclosing for loop, so
                        // handling goes straight to the next column.
                        default:
                            switch (hitColumn) {
                                // Codes 111 to 128 extend the onParamMessage and applyTrackValue
                                // mapping. Code 111 sends parameter 27, the same parameter that
                                // global codes 141 to 164 send to fixed indices.
                                case 111:
                                    onParamMessage(j,27,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 112:
                                    onParamMessage(j,2,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 113:
                                    applyTrackValue(j,2,ArpMode.columnValue(hitColumn,command));

                                    continue;
                                case 114:
                                    applyTrackValue(j,5,ArpMode.columnValue(hitColumn,command));

                                    continue;
                                case 115:
                                    onParamMessage(j,17,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 116:
                                    onParamMessage(j,18,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 117:
                                    onParamMessage(j,19,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 118:
                                    applyTrackValue(j,3,ArpMode.columnValue(hitColumn,command));

                                    continue;
                                case 119:
                                    onParamMessage(j,20,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 120:
                                    onParamMessage(j,21,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 121:
                                    onParamMessage(j,22,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 122:
                                    applyTrackValue(j,4,ArpMode.columnValue(hitColumn,command));

                                    continue;
                                case 123:
                                    applyTrackValue(j,6,ArpMode.columnValue(hitColumn,command));

                                    continue;
                                case 124:
                                    onParamMessage(j,23,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 125:
                                    onParamMessage(j,24,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 126:
                                    onParamMessage(j,25,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 127:
                                    onParamMessage(j,26,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 128:
                                    applyTrackValue(j,13,ArpMode.columnValue(hitColumn,command));

                                    continue;
                                // Codes 129 and 130 are accepted but do nothing for columns, as in
                                // the row stage.
                                case 129:
                                    continue;
                                case 130:
                                    continue;
                                case 131:
                                    // Codes 131 to 141 address note group 0. Codes 131 to 134 and
                                    // 140 call applyNoteAt for slots 0, 1, 3, 4 and 2. Codes 135
                                    // to 138 and 141 call applyNoteSilently for slots 0 to 4. Code
                                    // 139 sets the group's default patch.
                                    applyNoteAt(j,0,0,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 132:
                                    applyNoteAt(j,0,1,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 133:
                                    applyNoteAt(j,0,3,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 134:
                                    applyNoteAt(j,0,4,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 135:
                                    applyNoteSilently(j,0,0,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 136:
                                    applyNoteSilently(j,0,1,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 137:
                                    applyNoteSilently(j,0,2,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 138:
                                    applyNoteSilently(j,0,3,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 139:
                                    setDefaultPatch(j,0,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 140:
                                    applyNoteAt(j,0,2,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 141:
                                    applyNoteSilently(j,0,4,ArpMode.columnValue(hitColumn,command));
                                    continue;

                                // Codes 151 to 161 mirror 131 to 141 for note group 1, offset by
                                // 20. Example: code 157 calls applyNoteSilently(j, 1, 2, value).
                                case 151:
                                    applyNoteAt(j,1,0,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 152:
                                    applyNoteAt(j,1,1,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 153:
                                    applyNoteAt(j,1,3,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 154:
                                    applyNoteAt(j,1,4,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 155:
                                    applyNoteSilently(j,1,0,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 156:
                                    applyNoteSilently(j,1,1,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 157:
                                    applyNoteSilently(j,1,2,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 158:
                                    applyNoteSilently(j,1,3,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 159:
                                    setDefaultPatch(j,1,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 160:
                                    applyNoteAt(j,1,2,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                case 161:
                                    applyNoteSilently(j,1,4,ArpMode.columnValue(hitColumn,command));
                                    continue;
                                // Codes 34 to 110, 142 to 150, codes above 161 and an uncached -2
                                // end here and leave column j untouched.
                                default:
                                    continue;
                            }
                    }
                }
            }

            // The global stage runs after both loops and independently of them. When Limits
            // accepts source and channel as the global target, exactly one global handler call is
            // made at most.
            if (Limits.isGlobalTarget(source, channel)) {
                // No sentinel is needed here because the lookup happens at most once per call. The
                // result is taken from ArpMode.globalCommands, a third table distinct from the row
                // and column tables.
                int row = ArpMode.globalCommands.lookup(noteNum);
                // The arrow-form switch never falls through, and case order does not matter. The
                // cases are not listed in numeric order, with 89 before 88 and 90 and 91 after
                // 105, so search by number when editing.
                switch (row) {
                    // Code 0 applies master value 0. It is the only global case that calls
                    // applyMasterValue.
                    case 0 -> applyMasterValue(0,ArpMode.globalValue(row,command));
                    // Codes 1 to 30 form three groups of ten, and group g starts at code 10g+1.
                    // Offsets 0 to 3 call applyStateAt for slots 0, 1, 3 and 4, offsets 4 to 7
                    // call applyCellValue for slots 0 to 3, offset 8 calls applyCellState and
                    // offset 9 calls applyStateAt for slot 2. Example: code 23 gives group 2,
                    // offset 2, and so applyStateAt(2, 3, v).
                    case 1 -> applyStateAt(0,0,ArpMode.globalValue(row,command));
                    case 2 -> applyStateAt(0,1,ArpMode.globalValue(row,command));
                    case 3 -> applyStateAt(0,3,ArpMode.globalValue(row,command));
                    case 4 -> applyStateAt(0,4,ArpMode.globalValue(row,command));
                    case 5 -> applyCellValue(0,0,ArpMode.globalValue(row,command));
                    case 6 -> applyCellValue(0,1,ArpMode.globalValue(row,command));
                    case 7 -> applyCellValue(0,2,ArpMode.globalValue(row,command));
                    case 8 -> applyCellValue(0,3,ArpMode.globalValue(row,command));
                    case 9 -> applyCellState(0,ArpMode.globalValue(row,command));
                    case 10 -> applyStateAt(0,2,ArpMode.globalValue(row,command));
                    case 11  -> applyStateAt(1,0,ArpMode.globalValue(row,command));
                    case 12 -> applyStateAt(1,1,ArpMode.globalValue(row,command));
                    case 13 -> applyStateAt(1,3,ArpMode.globalValue(row,command));
                    case 14 -> applyStateAt(1,4,ArpMode.globalValue(row,command));
                    case 15 -> applyCellValue(1,0,ArpMode.globalValue(row,command));
                    case 16 -> applyCellValue(1,1,ArpMode.globalValue(row,command));
                    case 17 -> applyCellValue(1,2,ArpMode.globalValue(row,command));
                    case 18 -> applyCellValue(1,3,ArpMode.globalValue(row,command));
                    case 19 -> applyCellState(1,ArpMode.globalValue(row,command));
                    case 20 -> applyStateAt(1,2,ArpMode.globalValue(row,command));
                    case 21 -> applyStateAt(2,0,ArpMode.globalValue(row,command));
                    case 22 -> applyStateAt(2,1,ArpMode.globalValue(row,command));
                    case 23 -> applyStateAt(2,3,ArpMode.globalValue(row,command));
                    case 24 -> applyStateAt(2,4,ArpMode.globalValue(row,command));
                    case 25 -> applyCellValue(2,0,ArpMode.globalValue(row,command));
                    case 26 -> applyCellValue(2,1,ArpMode.globalValue(row,command));
                    case 27  -> applyCellValue(2,2,ArpMode.globalValue(row,command));
                    case 28 -> applyCellValue(2,3,ArpMode.globalValue(row,command));
                    case 29 -> applyCellState(2,ArpMode.globalValue(row,command));
                    case 30 -> applyStateAt(2,2,ArpMode.globalValue(row,command));
                    // Codes 31 to 50 repeat the ten-code pattern for two groups with
                    // sendStepCommand, sendLaneCommand and sendKeyRowCommand. Example: code 43
                    // gives group 1, offset 2, and so sendStepCommand(1, 3, v).
                    case 31 -> sendStepCommand(0,0,ArpMode.globalValue(row,command));
                    case 32 -> sendStepCommand(0,1,ArpMode.globalValue(row,command));
                    case 33 -> sendStepCommand(0,3,ArpMode.globalValue(row,command));
                    case 34 -> sendStepCommand(0,4,ArpMode.globalValue(row,command));
                    case 35 -> sendLaneCommand(0,0,ArpMode.globalValue(row,command));
                    case 36 -> sendLaneCommand(0,1,ArpMode.globalValue(row,command));
                    case 37 -> sendLaneCommand(0,2,ArpMode.globalValue(row,command));
                    case 38 -> sendLaneCommand(0,3,ArpMode.globalValue(row,command));
                    case 39 -> sendKeyRowCommand(0,ArpMode.globalValue(row,command));
                    case 40 -> sendStepCommand(0,2,ArpMode.globalValue(row,command));
                    case 41 -> sendStepCommand(1,0,ArpMode.globalValue(row,command));
                    case 42 -> sendStepCommand(1,1,ArpMode.globalValue(row,command));
                    case 43 -> sendStepCommand(1,3,ArpMode.globalValue(row,command));
                    case 44 -> sendStepCommand(1,4,ArpMode.globalValue(row,command));
                    case 45 -> sendLaneCommand(1,0,ArpMode.globalValue(row,command));
                    case 46 -> sendLaneCommand(1,1,ArpMode.globalValue(row,command));
                    case 47 -> sendLaneCommand(1,2,ArpMode.globalValue(row,command));
                    case 48 -> sendLaneCommand(1,3,ArpMode.globalValue(row,command));
                    case 49 -> sendKeyRowCommand(1,ArpMode.globalValue(row,command));
                    case 50 -> sendStepCommand(1,2,ArpMode.globalValue(row,command));
                    // Switch-like globals compare the converted value with 1. A value of 1 gives
                    // true and any other value, such as 0 or 2, gives false. The second argument
                    // is always false in these calls.
                    case 51 -> setPitchBend(ArpMode.globalValue(row,command) == 1,false);
                    // Codes 52 to 70 interleave applyKeyEvent and applyCommand with indices that
                    // do not follow code order. Key events 0 and 1 come from codes 53 and 52, and
                    // commands 0 to 2 from codes 54 to 56. Command 5 comes from code 57, before
                    // command 3 at code 61.
                    case 52 -> applyKeyEvent(1,ArpMode.globalValue(row,command));
                    case 53 -> applyKeyEvent(0,ArpMode.globalValue(row,command));
                    case 54 -> applyCommand(0,ArpMode.globalValue(row,command));
                    case 55 -> applyCommand(1,ArpMode.globalValue(row,command));
                    case 56 -> applyCommand(2,ArpMode.globalValue(row,command));
                    case 57 -> applyCommand(5,ArpMode.globalValue(row,command));
                    case 58 -> applyKeyEvent(2,ArpMode.globalValue(row,command));
                    case 59 -> applyKeyEvent(3,ArpMode.globalValue(row,command));
                    case 60 -> applyKeyEvent(4,ArpMode.globalValue(row,command));
                    case 61 -> applyCommand(3,ArpMode.globalValue(row,command));
                    case 62 -> applyKeyEvent(5,ArpMode.globalValue(row,command));
                    case 63 -> applyKeyEvent(6,ArpMode.globalValue(row,command));
                    case 64 -> applyKeyEvent(7,ArpMode.globalValue(row,command));
                    case 65 -> applyCommand(4,ArpMode.globalValue(row,command));
                    case 66 -> applyCommand(6,ArpMode.globalValue(row,command));
                    case 67 -> applyKeyEvent(8,ArpMode.globalValue(row,command));
                    case 68 -> applyKeyEvent(9,ArpMode.globalValue(row,command));
                    case 69 -> applyKeyEvent(10,ArpMode.globalValue(row,command));
                    case 70 -> applyKeyEvent(11,ArpMode.globalValue(row,command));
                    // Codes 71 to 75 supply slot 4 of applyCellValue for groups 0 to 2 and slot 4
                    // of sendLaneCommand for groups 0 and 1. The ten-code groups above stop at
                    // slot 3.
                    case 71 -> applyCellValue(0,4, ArpMode.globalValue(row,command));
                    case 72 -> applyCellValue(1,4, ArpMode.globalValue(row,command));
                    case 73 -> applyCellValue(2,4, ArpMode.globalValue(row,command));
                    case 74 -> sendLaneCommand(0,4, ArpMode.globalValue(row,command));
                    case 75 -> sendLaneCommand(1,4, ArpMode.globalValue(row,command));
                    // Code 76 supplies command 7, the last applyCommand index. Commands 4 and 6
                    // come from codes 65 and 66.
                    case 76 -> applyCommand(7,ArpMode.globalValue(row,command));
                    case 89 -> setSongMode(ArpMode.globalValue(row,command) == 1,false);
                    case 88 -> setSoloOn(ArpMode.globalValue(row,command) == 1,false);
                    // Code 93 is the only global case that passes the raw command to its handler
                    // instead of the result of ArpMode.globalValue.
                    case 93 -> selectPage(command);
                    case 94 -> setRecordMode(ArpMode.globalValue(row,command) == 1,false);
                    // Codes 95 and 96 ignore the incoming value. Any message that maps to them
                    // triggers the reset or the layout refresh.
                    case 95 -> resetValue();
                    case 96 -> refreshLayout();
                    case 97 -> setModWheel(ArpMode.globalValue(row,command) == 1,false);
                    case 98 -> setSustain(ArpMode.globalValue(row,command) == 1,false);
                    case 99 -> setToggleValue(ArpMode.globalValue(row,command));
                    // Code 101 also ignores the value and calls measureBpm with no arguments.
                    case 101 -> measureBpm();
                    // Codes 102 to 105 pass the converted value to four different handlers, one
                    // each.
                    case 102 -> broadcastFinal(ArpMode.globalValue(row,command));
                    case 103 -> resetPart(ArpMode.globalValue(row,command));
                    case 104 -> broadcastValue(ArpMode.globalValue(row,command));
                    case 105 -> applyByteValue(ArpMode.globalValue(row,command));
                    // Codes 90 and 91 do anything only while loopEnabled is true, and they ignore
                    // the value. With looping off, the message is dropped.
                    case 90 -> {
                        if (loopEnabled) {
                            advanceLane();
                        }
                    }
                    case 91 -> {
                        if (loopEnabled) {
                            stepBack();
                        }
                    }
                    // Code 120 turns looping on only for a converted value of exactly 1. Any other
                    // value turns it off.
                    case 120 -> setLoop(ArpMode.globalValue(row,command) == 1);
                    // Code 121 sets the quantize amount first, so onCleanup and updateScroll see
                    // the new amount. onCleanup runs only while dirty is false, and updateScroll
                    // only while isScrolling is false.
                    case 121 -> {
                        setQuantizeAmount(ArpMode.globalValue(row,command));
                        if (!dirty) {
                            onCleanup();
                        }
                        if (!isScrolling) {
                            updateScroll();
                        }
                    }
                    // Code 122 holds the part for a value of 1. Any other value, including 0,
                    // calls decrementHold instead.
                    case 122 -> {
                        if (ArpMode.globalValue(row,command) == 1)  holdPart();
                        else decrementHold();
                    }
                    // Code 123 sets the display mode and then uses the reverse conditions of code
                    // 121. onCleanup runs only while dirty is true, and updateScroll only while
                    // isScrolling is true.
                    case 123 -> {
                        setDisplayMode(ArpMode.globalValue(row,command));
                        if (dirty) {
                            onCleanup();
                        }
                        if (isScrolling) {
                            updateScroll();
                        }
                    }
                    // For a value of 1, markStop runs before markPending. Any other value calls
                    // clearMarkers instead.
                    case 124 -> {
                        if (ArpMode.globalValue(row,command) == 1) {
                            markStop();
                            markPending();
                        }
                        else clearMarkers();
                    }
                    // Codes 125 to 127 ignore the value. A message with value 0 still starts
                    // playback, schedules a stop or arms the panel.
                    case 125 -> startPlayback(true,false,true);
                    case 126 -> stopLater(true,true);
                    case 127 -> setArmed(true);
                    // Codes 141 to 164 send parameter 27 to index code minus 141, covering indices
                    // 0 to 23. Example: code 150 calls onParamMessage(9, 27, v).
                    case 141 -> onParamMessage(0,27,ArpMode.globalValue(row,command));
                    case 142 -> onParamMessage(1,27,ArpMode.globalValue(row,command));
                    case 143 -> onParamMessage(2,27,ArpMode.globalValue(row,command));
                    case 144 -> onParamMessage(3,27,ArpMode.globalValue(row,command));
                    case 145 -> onParamMessage(4,27,ArpMode.globalValue(row,command));
                    case 146 -> onParamMessage(5,27,ArpMode.globalValue(row,command));
                    case 147 -> onParamMessage(6,27,ArpMode.globalValue(row,command));
                    case 148 -> onParamMessage(7,27,ArpMode.globalValue(row,command));
                    case 149 -> onParamMessage(8,27,ArpMode.globalValue(row,command));
                    case 150 -> onParamMessage(9,27,ArpMode.globalValue(row,command));
                    case 151 -> onParamMessage(10,27,ArpMode.globalValue(row,command));
                    case 152 -> onParamMessage(11,27,ArpMode.globalValue(row,command));
                    case 153 -> onParamMessage(12,27,ArpMode.globalValue(row,command));
                    case 154 -> onParamMessage(13,27,ArpMode.globalValue(row,command));
                    case 155 -> onParamMessage(14,27,ArpMode.globalValue(row,command));
                    case 156 -> onParamMessage(15,27,ArpMode.globalValue(row,command));
                    case 157 -> onParamMessage(16,27,ArpMode.globalValue(row,command));
                    case 158 -> onParamMessage(17,27,ArpMode.globalValue(row,command));
                    case 159 -> onParamMessage(18,27,ArpMode.globalValue(row,command));
                    case 160 -> onParamMessage(19,27,ArpMode.globalValue(row,command));
                    case 161 -> onParamMessage(20,27,ArpMode.globalValue(row,command));
                    case 162 -> onParamMessage(21,27,ArpMode.globalValue(row,command));
                    case 163 -> onParamMessage(22,27,ArpMode.globalValue(row,command));
                    case 164 -> onParamMessage(23,27,ArpMode.globalValue(row,command));
                    // Codes 165 to 176 send event 1 to index code minus 165, covering 0 to 11.
                    // Example: code 170 calls handleTrackEvent(5, 1, v). Codes 177 to 180 have no
                    // case.
                    case 165 -> handleTrackEvent(0,1,ArpMode.globalValue(row,command));
                    case 166 -> handleTrackEvent(1,1,ArpMode.globalValue(row,command));
                    case 167 -> handleTrackEvent(2,1,ArpMode.globalValue(row,command));
                    case 168 -> handleTrackEvent(3,1,ArpMode.globalValue(row,command));
                    case 169 -> handleTrackEvent(4,1,ArpMode.globalValue(row,command));
                    case 170 -> handleTrackEvent(5,1,ArpMode.globalValue(row,command));
                    case 171 -> handleTrackEvent(6,1,ArpMode.globalValue(row,command));
                    case 172 -> handleTrackEvent(7,1,ArpMode.globalValue(row,command));
                    case 173 -> handleTrackEvent(8,1,ArpMode.globalValue(row,command));
                    case 174 -> handleTrackEvent(9,1,ArpMode.globalValue(row,command));
                    case 175 -> handleTrackEvent(10,1,ArpMode.globalValue(row,command));
                    case 176 -> handleTrackEvent(11,1,ArpMode.globalValue(row,command));
                    // Codes 181 to 204 send parameter 2 to index code minus 181, covering 0 to 23.
                    // Example: code 190 calls onParamMessage(9, 2, v).
                    case 181 -> onParamMessage(0,2,ArpMode.globalValue(row,command));
                    case 182 -> onParamMessage(1,2,ArpMode.globalValue(row,command));
                    case 183 -> onParamMessage(2,2,ArpMode.globalValue(row,command));
                    case 184 -> onParamMessage(3,2,ArpMode.globalValue(row,command));
                    case 185 -> onParamMessage(4,2,ArpMode.globalValue(row,command));
                    case 186 -> onParamMessage(5,2,ArpMode.globalValue(row,command));
                    case 187 -> onParamMessage(6,2,ArpMode.globalValue(row,command));
                    case 188 -> onParamMessage(7,2,ArpMode.globalValue(row,command));
                    case 189 -> onParamMessage(8,2,ArpMode.globalValue(row,command));
                    case 190 -> onParamMessage(9,2,ArpMode.globalValue(row,command));
                    case 191 -> onParamMessage(10,2,ArpMode.globalValue(row,command));
                    case 192 -> onParamMessage(11,2,ArpMode.globalValue(row,command));
                    case 193 -> onParamMessage(12,2,ArpMode.globalValue(row,command));
                    case 194 -> onParamMessage(13,2,ArpMode.globalValue(row,command));
                    case 195 -> onParamMessage(14,2,ArpMode.globalValue(row,command));
                    case 196 -> onParamMessage(15,2,ArpMode.globalValue(row,command));
                    case 197 -> onParamMessage(16,2,ArpMode.globalValue(row,command));
                    case 198 -> onParamMessage(17,2,ArpMode.globalValue(row,command));
                    case 199 -> onParamMessage(18,2,ArpMode.globalValue(row,command));
                    case 200 -> onParamMessage(19,2,ArpMode.globalValue(row,command));
                    case 201 -> onParamMessage(20,2,ArpMode.globalValue(row,command));
                    case 202 -> onParamMessage(21,2,ArpMode.globalValue(row,command));
                    case 203 -> onParamMessage(22,2,ArpMode.globalValue(row,command));
                    case 204 -> onParamMessage(23,2,ArpMode.globalValue(row,command));
                    // Codes 205 to 216 send event 2 to index code minus 205, covering 0 to 11.
                    // Example: code 211 calls handleTrackEvent(6, 2, v).
                    case 205 -> handleTrackEvent(0,2,ArpMode.globalValue(row,command));
                    case 206 -> handleTrackEvent(1,2,ArpMode.globalValue(row,command));
                    case 207 -> handleTrackEvent(2,2,ArpMode.globalValue(row,command));
                    case 208 -> handleTrackEvent(3,2,ArpMode.globalValue(row,command));
                    case 209 -> handleTrackEvent(4,2,ArpMode.globalValue(row,command));
                    case 210 -> handleTrackEvent(5,2,ArpMode.globalValue(row,command));
                    case 211 -> handleTrackEvent(6,2,ArpMode.globalValue(row,command));
                    case 212 -> handleTrackEvent(7,2,ArpMode.globalValue(row,command));
                    case 213 -> handleTrackEvent(8,2,ArpMode.globalValue(row,command));
                    case 214 -> handleTrackEvent(9,2,ArpMode.globalValue(row,command));
                    case 215 -> handleTrackEvent(10,2,ArpMode.globalValue(row,command));
                    case 216 -> handleTrackEvent(11,2,ArpMode.globalValue(row,command));
                    // Codes without a case end here and leave the global state unchanged. These
                    // are 77 to 87, 92, 100, 106 to 119, 128 to 140, 177 to 180, codes above 216
                    // and negative codes.
                    default -> {
                    }
                }
            }
            // fadeOut runs once per in-place pass whenever bit 0 of Limits.flags is set. It runs
            // even when no row, column or global target matched, and only after every stage has
            // finished.
            fadeOut();
        }
    }
}
