/*
 * Synchronizes a sequencer panel's parameter controls, grid cells and labels with the selected
 * part and the track set, and routes note and value edits either into pattern storage or to live
 * output. syncBindings reads parameter bytes from the selected part's definition, optionally
 * overridden per index, and writes raw and mapped pairs into the bound EffectBank controls. The
 * cell and label refreshers map twelve on-screen slots onto hosts or tracks according to mode, and
 * each one stops silently on any RuntimeException. The value setters check active, recording and
 * monitoring to choose between writing into the current pattern, queuing through onPatternChanged,
 * or sending events directly; applyValue and setCell then always call markRebuild.
 */
package unnamed;

import android.os.Handler;

/**
 * trackSet, selectedChannel, recording, monitoring and stepDelay are used here but declared in a
 * supertype, so their lifetime and updates are governed outside this class.
 */
public class ChannelMatrixPanel extends SequencerEngine implements ParamListener, ModeListener, ChannelInterface {

    public static final int[] INDEXES = new int[]{0, 1, 2, 3, 4, 5};

    /**
     * Not read or written by any method in this class.
     */
    public EnvelopeBuffer envelopeBuffer;
    /**
     * Not read or written by any method in this class.
     */
    public RowControl[] rows;
    /**
     * Receives one delayed message per triggered step from onNoteTriggered; the message's what
     * field carries the channel number.
     */
    public Handler delayHandler;
    /**
     * Selects, in syncBindings, whether indexes 32 and 33 go to the single pitchPairControl
     * together or to the separate macroMainControl and macroAltControl.
     */
    public boolean dualMode;
    public PadControl envelopeControl;
    /**
     * Selects, in syncBindings, whether indexes 58 and 59 go to the single
     * interpolationPairControl together or to the separate panMainControl and panAltControl.
     */
    public boolean dragging;
    public long lastTouchTime;
    public LaneControl[] keyboardLanes;
    public PadControl velocityControl;
    public long lastDrawTime;
    /**
     * Twelve-slot grid views; the cell refreshers index it from 0 to 11 and return early while it
     * is null.
     */
    public CellView[] cells;
    /**
     * Switches the value setters into pattern-writing mode, and makes syncBindings consult
     * computeByteAt overrides before the definition's stored values.
     */
    public boolean active;
    /**
     * Label views indexed 0 to 11 alongside trackSet.hosts; pushStatesToViews and updateViews do
     * nothing while it is null.
     */
    public ChannelProcessor[] labels;
    /**
     * Target of syncBindings and bindSelected; both methods return without effect while it is
     * null.
     */
    public EffectBank binding;
    /**
     * Passed with bankIndex to applyToPart as the pattern and bank that edits are written into
     * while active is true.
     */
    public int activePattern;
    /**
     * Index into the selected part's slots that bindSelected reads; it starts at -1, and while it
     * still holds -1 the array access throws and the catch skips the select call.
     */
    public int focusedSlot = -1;
    public boolean needsRedraw = false;
    public boolean touchDown = false;
    public boolean touchMoved = false;
    /**
     * Grid page selector for the cell methods: 2 shows hosts, 1 shows tracks 12 to 23, and any
     * other value shows tracks 0 to 11.
     */
    public int mode;
    public int pageIndex;
    /**
     * Makes refreshCells read the hostLinks or trackLinks arrays instead of each entry's selected
     * flag.
     */
    public boolean dragArmed;
    public int bankIndex;
    public int scrollOffset;
    /**
     * Selects, in syncBindings, the pair of parameter indexes that feed audioMainControl and
     * lowAudioControl: 0 gives 4 and 5, 1 gives 6 and 7, and 2 gives 8 and 9.
     */
    public int laneIndex;
    /**
     * Selects, in syncBindings, the three indexes that feed the motion and low-layer controls: 3
     * gives 10 to 12, 4 gives 13 to 15, and 5 gives 38 to 40.
     */
    public int lastY;
    /**
     * Used by bindSelected as the index into the focused slot's PatchFile array, and passed along
     * to the selector with the patch.
     */
    public int flashCount;
    public int activeRow;
    public boolean selectionLocked;
    public byte pendingValue;
    public int pendingIndex;
    public byte lastValue;
    public Runnable cellFlashGuard;
    public Runnable modeTransitionRunnable;
    public GridCell[][] cellGrid;
    public DisplayState displayState;
    public int frameCount;
    public boolean animating;
    public double animationProgress;
    public int touchX;
    public int touchY;

    /**
     * Pushes every bound control to the selected part's current parameter bytes; the resetControls
     * argument is not read. Each control gets two values: the raw byte, and getMappedValue of that
     * byte under the two values read from indexes 60 and 61.
     */
    public void syncBindings(boolean resetControls) {
        EffectBank effectBank = this.binding;
        if (effectBank != null) {
            try {
                int macroBase;
                // The definition is cast to DrumKitInstrument; any other definition type throws
                // ClassCastException, the catch below absorbs it, and no control is updated.
                PatchState instrument = getSelectedPart();
                DrumKitInstrument drumMap = (DrumKitInstrument) instrument.definition;
                int channelBase = -1;
                // Example: laneIndex 1 yields channelBase 6 and macroBase 7. Any lane outside 0 to
                // 2 leaves both at -1, and that -1 is still passed on as an index.
                switch (this.laneIndex) {
                    case 0:
                        macroBase = 5;
                        channelBase = 4;
                        break;
                    case 1:
                        macroBase = 7;
                        channelBase = 6;
                        break;
                    case 2:
                        macroBase = 9;
                        channelBase = 8;
                        break;
                    default:
                        macroBase = -1;
                        break;
                }
                // Indexes stay -1 when lastY is outside 3 to 5; as with the lane indexes, the -1
                // is passed on to the lookups unchanged.
                int macroA = -1, macroB = -1, macroC = -1;
                switch (this.lastY) {
                    case 3:
                        macroA = 10;
                        macroB = 11;
                        macroC = 12;
                        break;
                    case 4:
                        macroA = 13;
                        macroB = 14;
                        macroC = 15;
                        break;
                    case 5:
                        macroA = 38;
                        macroB = 39;
                        macroC = 40;
                        break;
                }
                // While inactive, the raw values come straight from the definition; the else
                // branch first tries computeByteAt for each index.
                if (!this.active) {
                    // These two values are read before everything else because every
                    // getMappedValue call in this branch takes them as its last two arguments.
                    byte velocityMain = drumMap.getValue(60);
                    byte velocityAlt = drumMap.getValue(61);
                    byte audioMain = drumMap.getValue(channelBase);
                    effectBank.audioMainControl.setValue(audioMain, drumMap.getMappedValue(channelBase, audioMain, velocityMain, velocityAlt));
                    byte lowAudio = drumMap.getValue(macroBase);
                    effectBank.lowAudioControl.setValue(lowAudio, drumMap.getMappedValue(macroBase, lowAudio, velocityMain, velocityAlt));
                    byte motionMain = drumMap.getValue(macroA);
                    effectBank.motionMainControl.setValue(motionMain, drumMap.getMappedValue(macroA, motionMain, velocityMain, velocityAlt));
                    byte motionAlt = drumMap.getValue(macroB);
                    effectBank.motionAltControl.setValue(motionAlt, drumMap.getMappedValue(macroB, motionAlt, velocityMain, velocityAlt));
                    byte lowLayer = drumMap.getValue(macroC);
                    effectBank.lowLayerControl.setValue(lowLayer, drumMap.getMappedValue(macroC, lowLayer, velocityMain, velocityAlt));
                    byte gate = drumMap.getValue(26);
                    effectBank.gateControl.setValue(gate, drumMap.getMappedValue(26, gate, velocityMain, velocityAlt));
                    byte velocity = drumMap.getValue(27);
                    effectBank.velocityAmountControl.setValue(velocity, drumMap.getMappedValue(27, velocity, velocityMain, velocityAlt));
                    byte sampleMain = drumMap.getValue(28);
                    // byte plus int promotes to int, so the shift cannot wrap: a stored -63
                    // reaches the control as 0, 0 as 63, and 127 as 190. The mapped value is
                    // shifted by the same amount.
                    effectBank.sampleMainControl.setValue(sampleMain + 63, drumMap.getMappedValue(28, sampleMain, velocityMain, velocityAlt) + 63);
                    byte laneA = drumMap.getValue(29);
                    // Uses the same 63 shift as sampleMainControl; laneCControl below gets its
                    // value unshifted.
                    effectBank.laneAControl.setValue(laneA + 63, drumMap.getMappedValue(29, laneA, velocityMain, velocityAlt) + 63);
                    byte laneC = drumMap.getValue(31);
                    effectBank.laneCControl.setValue(laneC, drumMap.getMappedValue(31, laneC, velocityMain, velocityAlt));
                    byte laneD = drumMap.getValue(30);
                    // Shifted by 100 instead of 63: a stored -100 becomes 0 and 27 becomes 127;
                    // the int result can reach 227.
                    effectBank.laneDControl.setValue(laneD + 100, drumMap.getMappedValue(30, laneD, velocityMain, velocityAlt) + 100);
                    // Only one of the two layouts is updated per call, so controls of the other
                    // layout keep whatever values they last held.
                    if (this.dualMode) {
                        byte pitchMain = drumMap.getValue(32);
                        byte secondaryAudio = drumMap.getValue(33);
                        // setValues takes index 33 before index 32, for both the raw and the
                        // mapped pair; keep this ordering if the call changes.
                        effectBank.pitchPairControl.setValues(secondaryAudio, pitchMain, drumMap.getMappedValue(33, secondaryAudio, velocityMain, velocityAlt), drumMap.getMappedValue(32, pitchMain, velocityMain, velocityAlt));
                    } else {
                        byte macroMain = drumMap.getValue(32);
                        effectBank.macroMainControl.setValue(macroMain, drumMap.getMappedValue(32, macroMain, velocityMain, velocityAlt));
                        byte macroAlt = drumMap.getValue(33);
                        effectBank.macroAltControl.setValue(macroAlt, drumMap.getMappedValue(33, macroAlt, velocityMain, velocityAlt));
                    }
                    byte resonance = drumMap.getValue(21);
                    effectBank.resonanceControl.setValue(resonance, drumMap.getMappedValue(21, resonance, velocityMain, velocityAlt));
                    byte envAttack = drumMap.getValue(22);
                    effectBank.envAttackControl.setValue(envAttack, drumMap.getMappedValue(22, envAttack, velocityMain, velocityAlt));
                    byte envDecay = drumMap.getValue(23);
                    effectBank.envDecayControl.setValue(envDecay, drumMap.getMappedValue(23, envDecay, velocityMain, velocityAlt));
                    byte envRelease = drumMap.getValue(24);
                    effectBank.envReleaseControl.setValue(envRelease, drumMap.getMappedValue(24, envRelease, velocityMain, velocityAlt));
                    byte envAmount = drumMap.getValue(25);
                    effectBank.envAmountControl.setValue(envAmount, drumMap.getMappedValue(25, envAmount, velocityMain, velocityAlt));
                    // Same either-or split as dualMode above, applied to indexes 58 and 59 and
                    // driven by dragging.
                    if (this.dragging) {
                        byte interpolation = drumMap.getValue(58);
                        byte interpolationAlt = drumMap.getValue(59);
                        // Index 59 comes before 58 here as well, mirroring the pitch pair
                        // ordering.
                        effectBank.interpolationPairControl.setValues(interpolationAlt, interpolation, drumMap.getMappedValue(59, interpolationAlt, velocityMain, velocityAlt), drumMap.getMappedValue(58, interpolation, velocityMain, velocityAlt));
                    } else {
                        byte panMain = drumMap.getValue(58);
                        effectBank.panMainControl.setValue(panMain, drumMap.getMappedValue(58, panMain, velocityMain, velocityAlt));
                        byte panAlt = drumMap.getValue(59);
                        effectBank.panAltControl.setValue(panAlt, drumMap.getMappedValue(59, panAlt, velocityMain, velocityAlt));
                    }
                    byte keytrack = drumMap.getValue(53);
                    effectBank.keytrackControl.setValue(keytrack, drumMap.getMappedValue(53, keytrack, velocityMain, velocityAlt));
                    byte velSrc = drumMap.getValue(54);
                    effectBank.velSrcControl.setValue(velSrc, drumMap.getMappedValue(54, velSrc, velocityMain, velocityAlt));
                    byte velDst = drumMap.getValue(55);
                    effectBank.velDstControl.setValue(velDst, drumMap.getMappedValue(55, velDst, velocityMain, velocityAlt));
                    byte perf = drumMap.getValue(56);
                    effectBank.perfControl.setValue(perf, drumMap.getMappedValue(56, perf, velocityMain, velocityAlt));
                    byte organize = drumMap.getValue(57);
                    effectBank.organizeControl.setValue(organize, drumMap.getMappedValue(57, organize, velocityMain, velocityAlt));
                    byte arpMode = drumMap.getValue(16);
                    effectBank.arpModeControl.setValue(arpMode, drumMap.getMappedValue(16, arpMode, velocityMain, velocityAlt));
                    byte arpDiv = drumMap.getValue(17);
                    effectBank.arpDivControl.setValue(arpDiv, drumMap.getMappedValue(17, arpDiv, velocityMain, velocityAlt));
                    byte arpOct = drumMap.getValue(18);
                    effectBank.arpOctControl.setValue(arpOct, drumMap.getMappedValue(18, arpOct, velocityMain, velocityAlt));
                    byte arpGate = drumMap.getValue(19);
                    effectBank.arpGateControl.setValue(arpGate, drumMap.getMappedValue(19, arpGate, velocityMain, velocityAlt));
                    byte arpPattern = drumMap.getValue(20);
                    effectBank.arpPatternControl.setValue(arpPattern, drumMap.getMappedValue(20, arpPattern, velocityMain, velocityAlt));
                    byte reverb = drumMap.getValue(34);
                    effectBank.reverbControl.setValue(reverb, drumMap.getMappedValue(34, reverb, velocityMain, velocityAlt));
                    byte chorus = drumMap.getValue(35);
                    effectBank.chorusControl.setValue(chorus, drumMap.getMappedValue(35, chorus, velocityMain, velocityAlt));
                    byte tune = drumMap.getValue(52);
                    effectBank.tuneControl.setValue(tune, drumMap.getMappedValue(52, tune, velocityMain, velocityAlt));
                    byte engine = drumMap.getValue(0);
                    effectBank.engineControl.setValue(engine, drumMap.getMappedValue(0, engine, velocityMain, velocityAlt));
                    byte ampAttack = drumMap.getValue(36);
                    effectBank.ampAttackControl.setValue(ampAttack, drumMap.getMappedValue(36, ampAttack, velocityMain, velocityAlt));
                    byte ampDecay = drumMap.getValue(37);
                    effectBank.ampDecayControl.setValue(ampDecay, drumMap.getMappedValue(37, ampDecay, velocityMain, velocityAlt));
                    drumMap.getValue(3);
                    throw null;
                } else {
                    // -128 marks a value without an override; fall back to the instrument's own value
                    byte selectedVoiceA = computeByteAt(60, instrument);
                    if (selectedVoiceA == -128) {
                        selectedVoiceA = drumMap.getValue(60);
                    }
                    // The override for index 61 is resolved before any control is set, because
                    // this pair replaces velocityMain and velocityAlt as the mapping arguments
                    // throughout the branch.
                    byte selectedVoiceB = computeByteAt(61, instrument);
                    if (selectedVoiceB == -128) {
                        selectedVoiceB = drumMap.getValue(61);
                    }
                    byte macroChannelValue = computeByteAt(channelBase, instrument);
                    if (macroChannelValue == -128) {
                        macroChannelValue = drumMap.getValue(channelBase);
                    }
                    // Each control below uses the same index as in the inactive branch, with the
                    // override-or-definition byte as the raw value and the overridden pair from 60
                    // and 61 as mapping arguments.
                    effectBank.audioMainControl.setValue(macroChannelValue, drumMap.getMappedValue(channelBase, macroChannelValue, selectedVoiceA, selectedVoiceB));
                    byte macroChannelValueB = computeByteAt(macroBase, instrument);
                    if (macroChannelValueB == -128) {
                        macroChannelValueB = drumMap.getValue(macroBase);
                    }
                    effectBank.lowAudioControl.setValue(macroChannelValueB, drumMap.getMappedValue(macroBase, macroChannelValueB, selectedVoiceA, selectedVoiceB));
                    byte macroChannelValueC = computeByteAt(macroA, instrument);
                    if (macroChannelValueC == -128) {
                        macroChannelValueC = drumMap.getValue(macroA);
                    }
                    effectBank.motionMainControl.setValue(macroChannelValueC, drumMap.getMappedValue(macroA, macroChannelValueC, selectedVoiceA, selectedVoiceB));
                    byte macroChannelValueD = computeByteAt(macroB, instrument);
                    if (macroChannelValueD == -128) {
                        macroChannelValueD = drumMap.getValue(macroB);
                    }
                    effectBank.motionAltControl.setValue(macroChannelValueD, drumMap.getMappedValue(macroB, macroChannelValueD, selectedVoiceA, selectedVoiceB));
                    byte macroChannelValueE = computeByteAt(macroC, instrument);
                    if (macroChannelValueE == -128) {
                        macroChannelValueE = drumMap.getValue(macroC);
                    }
                    effectBank.lowLayerControl.setValue(macroChannelValueE, drumMap.getMappedValue(macroC, macroChannelValueE, selectedVoiceA, selectedVoiceB));
                    byte gateValue = computeByteAt(26, instrument);
                    if (gateValue == -128) {
                        gateValue = drumMap.getValue(26);
                    }
                    effectBank.gateControl.setValue(gateValue, drumMap.getMappedValue(26, gateValue, selectedVoiceA, selectedVoiceB));
                    byte velocityValue = computeByteAt(27, instrument);
                    if (velocityValue == -128) {
                        velocityValue = drumMap.getValue(27);
                    }
                    effectBank.velocityAmountControl.setValue(velocityValue, drumMap.getMappedValue(27, velocityValue, selectedVoiceA, selectedVoiceB));
                    byte sampleValue = computeByteAt(28, instrument);
                    if (sampleValue == -128) {
                        sampleValue = drumMap.getValue(28);
                    }
                    // The +63 and +100 shifts match the inactive branch, so a control displays the
                    // same number whichever source supplied the byte.
                    effectBank.sampleMainControl.setValue(sampleValue + 63, drumMap.getMappedValue(28, sampleValue, selectedVoiceA, selectedVoiceB) + 63);
                    byte sampleValueB = computeByteAt(29, instrument);
                    if (sampleValueB == -128) {
                        sampleValueB = drumMap.getValue(29);
                    }
                    effectBank.laneAControl.setValue(sampleValueB + 63, drumMap.getMappedValue(29, sampleValueB, selectedVoiceA, selectedVoiceB) + 63);
                    byte sampleValueC = computeByteAt(31, instrument);
                    if (sampleValueC == -128) {
                        sampleValueC = drumMap.getValue(31);
                    }
                    effectBank.laneCControl.setValue(sampleValueC, drumMap.getMappedValue(31, sampleValueC, selectedVoiceA, selectedVoiceB));
                    byte sampleValueD = computeByteAt(30, instrument);
                    if (sampleValueD == -128) {
                        sampleValueD = drumMap.getValue(30);
                    }
                    effectBank.laneDControl.setValue(sampleValueD + 100, drumMap.getMappedValue(30, sampleValueD, selectedVoiceA, selectedVoiceB) + 100);
                    // The dualMode and dragging splits behave as in the inactive branch, and the
                    // setValues argument order is unchanged.
                    if (this.dualMode) {
                        byte secondaryVoiceA = computeByteAt(32, instrument);
                        if (secondaryVoiceA == -128) {
                            secondaryVoiceA = drumMap.getValue(32);
                        }
                        byte secondaryVoiceB = computeByteAt(33, instrument);
                        if (secondaryVoiceB == -128) {
                            secondaryVoiceB = drumMap.getValue(33);
                        }
                        effectBank.pitchPairControl.setValues(secondaryVoiceB, secondaryVoiceA, drumMap.getMappedValue(33, secondaryVoiceB, selectedVoiceA, selectedVoiceB), drumMap.getMappedValue(32, secondaryVoiceA, selectedVoiceA, selectedVoiceB));
                    } else {
                        byte macroChannelValueC2 = computeByteAt(32, instrument);
                        if (macroChannelValueC2 == -128) {
                            macroChannelValueC2 = drumMap.getValue(32);
                        }
                        effectBank.macroMainControl.setValue(macroChannelValueC2, drumMap.getMappedValue(32, macroChannelValueC2, selectedVoiceA, selectedVoiceB));
                        byte macroChannelValueD2 = computeByteAt(33, instrument);
                        if (macroChannelValueD2 == -128) {
                            macroChannelValueD2 = drumMap.getValue(33);
                        }
                        effectBank.macroAltControl.setValue(macroChannelValueD2, drumMap.getMappedValue(33, macroChannelValueD2, selectedVoiceA, selectedVoiceB));
                    }
                    byte oscillatorMode = computeByteAt(21, instrument);
                    if (oscillatorMode == -128) {
                        oscillatorMode = drumMap.getValue(21);
                    }
                    effectBank.resonanceControl.setValue(oscillatorMode, drumMap.getMappedValue(21, oscillatorMode, selectedVoiceA, selectedVoiceB));
                    byte envAttackB = computeByteAt(22, instrument);
                    if (envAttackB == -128) {
                        envAttackB = drumMap.getValue(22);
                    }
                    effectBank.envAttackControl.setValue(envAttackB, drumMap.getMappedValue(22, envAttackB, selectedVoiceA, selectedVoiceB));
                    byte envDecayB = computeByteAt(23, instrument);
                    if (envDecayB == -128) {
                        envDecayB = drumMap.getValue(23);
                    }
                    effectBank.envDecayControl.setValue(envDecayB, drumMap.getMappedValue(23, envDecayB, selectedVoiceA, selectedVoiceB));
                    byte envReleaseB = computeByteAt(24, instrument);
                    if (envReleaseB == -128) {
                        envReleaseB = drumMap.getValue(24);
                    }
                    effectBank.envReleaseControl.setValue(envReleaseB, drumMap.getMappedValue(24, envReleaseB, selectedVoiceA, selectedVoiceB));
                    byte envAmountB = computeByteAt(25, instrument);
                    if (envAmountB == -128) {
                        envAmountB = drumMap.getValue(25);
                    }
                    effectBank.envAmountControl.setValue(envAmountB, drumMap.getMappedValue(25, envAmountB, selectedVoiceA, selectedVoiceB));
                    if (this.dragging) {
                        byte panLeft = computeByteAt(58, instrument);
                        if (panLeft == -128) {
                            panLeft = drumMap.getValue(58);
                        }
                        byte panLeftAlt = computeByteAt(59, instrument);
                        if (panLeftAlt == -128) {
                            panLeftAlt = drumMap.getValue(59);
                        }
                        effectBank.interpolationPairControl.setValues(panLeftAlt, panLeft, drumMap.getMappedValue(59, panLeftAlt, selectedVoiceA, selectedVoiceB), drumMap.getMappedValue(58, panLeft, selectedVoiceA, selectedVoiceB));
                    } else {
                        byte interpolationB = computeByteAt(58, instrument);
                        if (interpolationB == -128) {
                            interpolationB = drumMap.getValue(58);
                        }
                        effectBank.panMainControl.setValue(interpolationB, drumMap.getMappedValue(58, interpolationB, selectedVoiceA, selectedVoiceB));
                        byte interpolationAltB = computeByteAt(59, instrument);
                        if (interpolationAltB == -128) {
                            interpolationAltB = drumMap.getValue(59);
                        }
                        effectBank.panAltControl.setValue(interpolationAltB, drumMap.getMappedValue(59, interpolationAltB, selectedVoiceA, selectedVoiceB));
                    }
                    byte panControl = computeByteAt(53, instrument);
                    if (panControl == -128) {
                        panControl = drumMap.getValue(53);
                    }
                    effectBank.keytrackControl.setValue(panControl, drumMap.getMappedValue(53, panControl, selectedVoiceA, selectedVoiceB));
                    byte tempoControl = computeByteAt(54, instrument);
                    if (tempoControl == -128) {
                        tempoControl = drumMap.getValue(54);
                    }
                    effectBank.velSrcControl.setValue(tempoControl, drumMap.getMappedValue(54, tempoControl, selectedVoiceA, selectedVoiceB));
                    byte xMode = computeByteAt(55, instrument);
                    if (xMode == -128) {
                        xMode = drumMap.getValue(55);
                    }
                    effectBank.velDstControl.setValue(xMode, drumMap.getMappedValue(55, xMode, selectedVoiceA, selectedVoiceB));
                    byte yMode = computeByteAt(56, instrument);
                    if (yMode == -128) {
                        yMode = drumMap.getValue(56);
                    }
                    effectBank.perfControl.setValue(yMode, drumMap.getMappedValue(56, yMode, selectedVoiceA, selectedVoiceB));
                    byte zMode = computeByteAt(57, instrument);
                    if (zMode == -128) {
                        zMode = drumMap.getValue(57);
                    }
                    effectBank.organizeControl.setValue(zMode, drumMap.getMappedValue(57, zMode, selectedVoiceA, selectedVoiceB));
                    byte arpModeValue = computeByteAt(16, instrument);
                    if (arpModeValue == -128) {
                        arpModeValue = drumMap.getValue(16);
                    }
                    effectBank.arpModeControl.setValue(arpModeValue, drumMap.getMappedValue(16, arpModeValue, selectedVoiceA, selectedVoiceB));
                    byte arpDivisionValue = computeByteAt(17, instrument);
                    if (arpDivisionValue == -128) {
                        arpDivisionValue = drumMap.getValue(17);
                    }
                    effectBank.arpDivControl.setValue(arpDivisionValue, drumMap.getMappedValue(17, arpDivisionValue, selectedVoiceA, selectedVoiceB));
                    byte arpOctaveValue = computeByteAt(18, instrument);
                    if (arpOctaveValue == -128) {
                        arpOctaveValue = drumMap.getValue(18);
                    }
                    effectBank.arpOctControl.setValue(arpOctaveValue, drumMap.getMappedValue(18, arpOctaveValue, selectedVoiceA, selectedVoiceB));
                    byte arpGateValue = computeByteAt(19, instrument);
                    if (arpGateValue == -128) {
                        arpGateValue = drumMap.getValue(19);
                    }
                    effectBank.arpGateControl.setValue(arpGateValue, drumMap.getMappedValue(19, arpGateValue, selectedVoiceA, selectedVoiceB));
                    byte arpPatternValue = computeByteAt(20, instrument);
                    if (arpPatternValue == -128) {
                        arpPatternValue = drumMap.getValue(20);
                    }
                    effectBank.arpPatternControl.setValue(arpPatternValue, drumMap.getMappedValue(20, arpPatternValue, selectedVoiceA, selectedVoiceB));
                    byte primaryControl = computeByteAt(34, instrument);
                    if (primaryControl == -128) {
                        primaryControl = drumMap.getValue(34);
                    }
                    effectBank.reverbControl.setValue(primaryControl, drumMap.getMappedValue(34, primaryControl, selectedVoiceA, selectedVoiceB));
                    byte secondaryControl = computeByteAt(35, instrument);
                    if (secondaryControl == -128) {
                        secondaryControl = drumMap.getValue(35);
                    }
                    effectBank.chorusControl.setValue(secondaryControl, drumMap.getMappedValue(35, secondaryControl, selectedVoiceA, selectedVoiceB));
                    byte macroChannelValueF = computeByteAt(52, instrument);
                    if (macroChannelValueF == -128) {
                        macroChannelValueF = drumMap.getValue(52);
                    }
                    effectBank.tuneControl.setValue(macroChannelValueF, drumMap.getMappedValue(52, macroChannelValueF, selectedVoiceA, selectedVoiceB));
                    byte offsetValue = computeByteAt(0, instrument);
                    if (offsetValue == -128) {
                        offsetValue = drumMap.getValue(0);
                    }
                    effectBank.engineControl.setValue(offsetValue, drumMap.getMappedValue(0, offsetValue, selectedVoiceA, selectedVoiceB));
                    byte levelValue = computeByteAt(36, instrument);
                    if (levelValue == -128) {
                        levelValue = drumMap.getValue(36);
                    }
                    effectBank.ampAttackControl.setValue(levelValue, drumMap.getMappedValue(36, levelValue, selectedVoiceA, selectedVoiceB));
                    byte tipValue = computeByteAt(37, instrument);
                    if (tipValue == -128) {
                        tipValue = drumMap.getValue(37);
                    }
                    effectBank.ampDecayControl.setValue(tipValue, drumMap.getMappedValue(37, tipValue, selectedVoiceA, selectedVoiceB));
                    if (computeByteAt(3, instrument) == -128) {
                        drumMap.getValue(3);
                    }
                    throw null;
                }
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Flips the mute state of track channel and hands skipIndex through to setKeyMute unchanged;
     * an out-of-range channel is ignored.
     */
    public void toggleSlot(int channel, int skipIndex) {
        if (channel >= 0 && channel < Limits.trackCount) {
            setKeyMute(channel, !this.trackSet.tracks[channel].muted, skipIndex);
        }
    }

    /**
     * Same bounds check as toggleSlot, but it flips the track's selected flag through
     * applyRowSelection.
     */
    public void toggleSlotInverse(int channel, int skipIndex) {
        if (channel >= 0 && channel < Limits.trackCount) {
            applyRowSelection(channel, !this.trackSet.tracks[channel].selected, skipIndex);
        }
    }

    @Override
    public void onDrawFrame(DataSink sink, int width, int height, int outputWidth, int outputHeight) {
    }

    @Override
    public void drawOverlay(DataSink sink, int x, int y, int delta) {
        // Runs only when the panel is interactive and bit 0 of Limits.flags is set.
        if (!isInteractive() || (Limits.flags & 1) != 1) return;
        int i;
        int trackCount = Limits.hostCount;
        int j = this.selectedChannel;

        // Every host index for which Limits.hitTest reports a match at (x, y), relative to the
        // selected channel, gets parameter 41 set to the clamped delta, so several hosts can
        // change on one call.
        for (i = 0; i < trackCount; i++) {
            if (Limits.hitTest(i, j, x, y)) {
                // The clamp keeps the byte cast from wrapping: a delta of 250 is stored as 100 and
                // -300 as -100.
                applyTrackValue(i, 41, (byte) ArpMode.clamp(delta, -100, 100), false, -1);
                if (i == this.selectedChannel) {
                    // Only the selected host's change is shown again right away, through
                    // refreshSideHolders.
                    refreshSideHolders();
                }
            }
        }
        // Runs whether or not any host was hit.
        fadeOut();
    }

    @Override
    public void onNoteChanged(int channel, byte note, byte velocity, boolean selectionModifier) {
        // The superclass runs first. The extra event is sent only when hasNotes() is false and the
        // change is on the selected channel, and the velocity is not forwarded.
        super.onNoteChanged(channel, note, velocity, selectionModifier);
        if (!hasNotes() && channel == this.selectedChannel) {
            sendEvent(channel, note, true, true);
        }

    }

    @Override
    public void onNoteTriggered(int channel, byte note, boolean selectionModifier) {
        super.onNoteTriggered(channel, note, selectionModifier);
        // The step is lit immediately; the message posted next reaches delayHandler after
        // stepDelay milliseconds with what set to the channel, so that channel's later handling is
        // tied to this trigger.
        setStepLit(channel, true);
        delayHandler.sendMessageDelayed(delayHandler.obtainMessage(channel), stepDelay);
    }

    /**
     * -1 is passed as the second argument to setOctaveAndNotify; onFocusGained runs after the
     * value is applied.
     */
    public void broadcastValue(byte velocity) {
        setOctaveAndNotify(velocity, -1);
        onFocusGained();
    }

    /**
     * Same as broadcastValue but with setGateAndNotify, and refreshState runs between the update
     * and onFocusGained.
     */
    public void broadcastFinal(byte velocity) {
        setGateAndNotify(velocity, -1);
        refreshState();
        onFocusGained();
    }

    /**
     * Only the upper bound is checked here. When Limits.velocityEnabled is false the secondary
     * byte is fixed at 127, whatever selectionModifier holds. Both flags are passed to applyValue
     * as false.
     */
    public void setValueAt(int trackIndex, byte velocity, byte selectionModifier) {
        if (Limits.trackCount > trackIndex) {
            byte secondary = Limits.velocityEnabled ? selectionModifier : 127;
            applyValue(trackIndex, velocity, secondary, false, false);
        }
    }

    /**
     * Three routes, in priority order: active writes parameter 14 into the current pattern's track
     * and also sends the note live only when not recording; otherwise recording with monitoring
     * queues through onPatternChanged; otherwise the note is sent directly.
     */
    public void applyValue(int channel, byte note, byte velocity, boolean forceModifier, boolean selectionModifier) {
        if (active) {
            // The velocity argument is not part of what applyToPart stores; it is used only by the
            // live send on the next lines.
            applyToPart(getCurrentPattern().tracks[channel], 14, note, activePattern, bankIndex, AppFlags2.defaultFlags);
            if (!recording) {
                sendNoteEvent(channel, note, velocity, forceModifier, selectionModifier);
            }
        } else if (recording && monitoring) {
            onPatternChanged(channel, note, velocity, forceModifier, selectionModifier);
        } else {
            sendNoteEvent(channel, note, velocity, forceModifier, selectionModifier);
        }

        // Runs on every route, including the active-and-recording case where nothing is sent live.
        markRebuild();
    }

    /**
     * Same routing idea as applyValue, but the target is the track set's mixer, with channel used
     * as the parameter index rather than as a track index.
     */
    public void setCell(int channel, byte note, boolean shiftActive, int arpMode) {
        ArpMixer arpMixer = this.trackSet.mixer;
        if (active) {
            applyToPart(arpMixer, channel, note, activePattern, bankIndex, AppFlags2.defaultFlags);
            if (!recording) {
                arpMixer.output.setParam(channel, note);
                // applyCell runs only when arpMode is not -1, so -1 means no cell update.
                if (arpMode != -1) {
                    applyCell(arpMode, note, -1, -1, false);
                }
            }
        } else {
            // When recording with monitoring, applyNote records the change, and the live parameter
            // write below still follows in the same call.
            if (recording && monitoring) {
                applyNote(arpMixer, channel, note, shiftActive);
            }

            arpMixer.output.setParam(channel, note);
            if (arpMode != -1) {
                applyCell(arpMode, note, -1, -1, false);
            }
        }

        markRebuild();
    }

    /**
     * While recording with monitoring, onPatternChanged receives Byte.MIN_VALUE (-128) in the note
     * position and the given byte in the velocity position; otherwise the change goes through
     * onNoteTriggered, which also lights the step and posts the delayed message.
     */
    public void setOrQueue(int channel, byte note, boolean shiftActive) {
        if (recording && monitoring) {
            onPatternChanged(channel, Byte.MIN_VALUE, note, shiftActive, false);
            markRebuild();
        } else {
            onNoteTriggered(channel, note, shiftActive);
        }
    }

    /**
     * Pairs each of the twelve cells with the status of a host or track chosen by mode. Slots at
     * or past the available count are skipped, and any RuntimeException ends the method quietly.
     */
    public void sendAllToCells() {
        if (this.cells != null) {
            try {
                TrackSet trackSet = this.trackSet;
                if (this.mode == 2) {
                    int bankCount = Limits.hostCount;

                    for (int i = 0; i < 12; i++) {
                        if (i < bankCount) {
                            CellView cell = this.cells[i];
                            trackSet.statusOf(trackSet.hosts[i]);
                            throw null;
                        }
                    }
                } else {
                    int trackCount = Limits.trackCount;

                    // Example: with mode 1 and a trackCount of 20, cells 0 to 7 map to tracks 12
                    // to 19 and cells 8 to 11 are skipped.
                    for (int i = 0; i < 12; i++) {
                        int trackIndex = i;
                        if (this.mode == 1) {
                            trackIndex = i + 12;
                        }
                        if (trackIndex < trackCount) {
                            CellView cell = this.cells[i];
                            trackSet.statusOf(trackSet.tracks[trackIndex]);
                            throw null;
                        }
                    }
                }
            } catch (RuntimeException ignored) {

            }
        }
    }

    /**
     * Follows the same slot mapping as sendAllToCells, but reads each host's or track's label
     * instead of its status.
     */
    public void finishCells() {
        CellView[] cells = this.cells;
        if (cells != null) {
            try {
                if (this.mode == 2) {
                    int bankCount = Limits.hostCount;

                    for (int i = 0; i < 12; i++) {
                        if (i < bankCount) {
                            CellView cell = cells[i];
                            trackSet.hosts[i].getLabel();
                            throw null;
                        }
                    }
                } else {
                    int trackCount = Limits.trackCount;

                    for (int i = 0; i < 12; i++) {
                        int trackIndex = i;
                        if (this.mode == 1) {
                            trackIndex = i + 12;
                        }
                        if (trackIndex < trackCount) {
                            CellView cell = cells[i];
                            trackSet.tracks[trackIndex].getLabel();
                            throw null;
                        }
                    }
                }
            } catch (RuntimeException ignored) {

            }
        }
    }

    /**
     * Follows the same slot mapping, choosing per cell a boolean from hostLinks or trackLinks when
     * dragArmed is set, and otherwise from the entry's selected flag.
     */
    public void refreshCells() {
        CellView[] cells = this.cells;
        if (cells != null) {
            try {
                TrackSet trackSet = this.trackSet;
                boolean appendMode = this.dragArmed;
                int trackCount;
                int j;
                if (this.mode == 2) {
                    trackCount = Limits.hostCount;
                    if (appendMode) {
                        for (j = 0; j < 12; ++j) {
                            if (j < trackCount) {
                                CellView cell = cells[j];
                                // hostLinks is indexed by cell position, because in mode 2 the
                                // cell and the host share an index.
                                boolean append = trackSet.hostLinks[j];
                                throw null;
                            }
                        }
                    } else {
                        for (j = 0; j < 12; ++j) {
                            if (j < trackCount) {
                                CellView cell = cells[j];
                                boolean append = trackSet.hosts[j].selected;
                                throw null;
                            }
                        }
                    }
                } else {
                    trackCount = Limits.trackCount;
                    if (appendMode) {
                        for (j = 0; j < 12; ++j) {
                            int trackIndex = j;
                            if (this.mode == 1) {
                                trackIndex = j + 12;
                            }
                            if (trackIndex < trackCount) {
                                CellView cell = cells[j];
                                // trackLinks is indexed by the mapped track, so in mode 1 cell 0
                                // reads entry 12.
                                boolean append = trackSet.trackLinks[trackIndex];
                                throw null;
                            }
                        }
                    } else {
                        for (j = 0; j < 12; ++j) {
                            int trackIndex = j;
                            if (this.mode == 1) {
                                trackIndex = j + 12;
                            }
                            if (trackIndex < trackCount) {
                                CellView cell = cells[j];
                                boolean append = trackSet.tracks[trackIndex].selected;
                                throw null;
                            }
                        }
                    }
                }
            } catch (RuntimeException ignored) {

            }
        }
    }

    /**
     * Copies each host's label into the matching label view for indexes below both 12 and
     * Limits.hostCount.
     */
    public void pushStatesToViews() {
        ChannelProcessor[] labels = this.labels;
        if (labels != null) {
            try {
                int cellCount = Limits.hostCount;

                for (int i = 0; i < 12; i++) {
                    if (i < cellCount) {
                        PatchState state = this.trackSet.hosts[i];
                        // If labels has fewer entries than that bound, the index access throws
                        // ArrayIndexOutOfBoundsException and the catch ends the loop, leaving
                        // later views unchanged.
                        labels[i].setLabel(state.getLabel());
                    }
                }
            } catch (RuntimeException ignored) {

            }
        }

    }

    /**
     * For each visible host, sets the view's selected and muted flags and a third flag that is
     * true only for the host at selectedChannel, then sets its status from trackSet.
     */
    public void updateViews() {
        if (this.labels != null) {
            try {
                TrackSet trackSet = this.trackSet;
                int cellCount = Limits.hostCount;

                for (int i = 0; i < 12; i++) {
                    if (i < cellCount) {
                        ChannelProcessor label = this.labels[i];
                        FilterState bank = trackSet.hosts[i];
                        label.setFlags(bank.selected, bank.muted, i == this.selectedChannel);
                        label.setStatus(trackSet.statusOf(bank));
                    }
                }
            } catch (RuntimeException ignored) {

            }
        }
    }

    public void onShow2() {
    }

    public void onHide2() {
    }

    /**
     * Only the upper bound is checked here. A negative channel passes this check, toggleSlot then
     * ignores it, but refreshFirstRow still receives it.
     */
    public void clearSlot(int channel) {
        if (Limits.trackCount > channel) {
            toggleSlot(channel, -1);
            refreshFirstRow(channel);
        }
    }

    /**
     * Hands the patch selector a patch and the flashCount index. The patch is looked up only when
     * hasLaneChanged() is true; otherwise null is passed with the same index.
     */
    public void bindSelected() {
        EffectBank effectBank = this.binding;
        if (effectBank != null) {
            try {
                PartState instrument = this.getSelectedPart();
                int slotIndex = this.flashCount;
                PatchFile patch = null;
                if (this.hasLaneChanged()) {
                    // The focused slot's items are cast to PatchFile[]; a different item type or
                    // an out-of-range index throws, and the catch skips the select call.
                    patch = ((PatchFile[]) instrument.slots[this.focusedSlot].items)[slotIndex];
                }

                effectBank.patchSelector.select(patch, slotIndex);
            } catch (RuntimeException ignored) {

            }
        }
    }
}
