package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

/**
 * A pattern: steps bars of width steps at rate steps per beat, and the lanes that hold its step
 * values. Rendering a step puts its events into the block: triggers on the swung lane, values on
 * the straight lane. Base values go out again after activation or a refresh.
 */
public abstract class CopySource {
    public int steps = 1;
    public int width = 16;
    public int rate = 4;
    public int number;
    public int mode;
    public float tempo;
    public boolean active;
    /** base values go out with the next rendered step */
    public boolean refresh;
    public final Sequencer sequencer;
    public final AbstractSequencer host;

    protected CopySource(Sequencer sequencer, AbstractSequencer host) {
        this.sequencer = sequencer;
        this.host = host;
    }

    /**
     * The lanes in a fixed order.
     */
    public abstract ParamRef[] lanes();

    /**
     * The lanes whose values go to target(); controller numbers run on from lane to lane.
     */
    public ParamRef[] valueLanes() {
        return lanes();
    }

    /**
     * The id of the parameter holder the events go to.
     */
    public abstract int target();

    /**
     * One lane of one step: swung is the lane of triggers, the other the lane of values. Patterns
     * without triggers send only values.
     */
    public void renderLane(ParamSet block, int bar, int step, boolean swung) {
        if (!swung) {
            renderValues(block, bar, step);
        }
    }

    public void activate(float tempo, int bar, int step, boolean sendMidi) {
        active = true;
        setTempo(tempo);
        seek(bar, step);
        refresh = true;
        if (sendMidi && sequencer != null) {
            ParamRef main = lanes()[0];
            for (int param = 0; param < main.paramCount; param++) {
                sendValue(param, main.defaults[param]);
            }
        }
    }

    /**
     * Sends a base value out as a MIDI control of the master port.
     */
    public void sendValue(int param, byte value) {
        sequencer.sendMasterControl(param, value, -1, -1, false);
    }

    public void suspend() {
        active = false;
    }

    public void deactivate() {
        active = false;
        stopNotes(true);
    }

    public void dispose() {
        active = false;
        refresh = false;
    }

    public void commit() {
        for (ParamRef lane : lanes()) {
            lane.commitEdit();
        }
    }

    public void seek(int bar, int step) {
        refresh = true;
    }

    public void render(ParamSet block, int bar, int step, boolean lastBar, boolean swung, int sampleBlock, int ticks) {
        if (bar >= steps || step >= width) {
            return;
        }
        if (refresh) {
            refresh = false;
            renderBase(block);
        }
        renderLane(block, bar, step, swung);
    }

    public void renderBase(ParamSet block) {
        int controller = 0;
        for (ParamRef lane : valueLanes()) {
            for (int param = 0; param < lane.paramCount; param++, controller++) {
                block.events.add(event(3, controller, lane.defaults[param]));
            }
        }
    }

    /**
     * Step values of cells without a trigger; a triggered cell's values go out with its trigger.
     */
    public void renderValues(ParamSet block, int bar, int step) {
        int controller = 0;
        for (ParamRef lane : valueLanes()) {
            Step cell = lane.cells[bar][step];
            if (!cell.active && cell.noteCount == 0) {
                renderCell(block, cell, controller);
            }
            controller += lane.paramCount;
        }
    }

    public void renderCell(ParamSet block, Step cell, int firstController) {
        byte[] values = cell.values;
        for (int param = 0; param < values.length; param++) {
            if (values[param] != -128) {
                block.events.add(event(3, firstController + param, values[param]));
            }
        }
    }

    public SequencerEvent event(int type, int controller, int value) {
        SequencerEvent event = new SequencerEvent();
        event.type = type;
        event.target = target();
        event.controller = controller;
        event.value = value;
        event.channel = sequencer == null ? -1 : sequencer.channel;
        return event;
    }

    /**
     * Tempo-synced modules follow the tempo.
     */
    public void setTempo(float tempo) {
        this.tempo = tempo;
        for (ParamRef lane : lanes()) {
            if (lane instanceof VoiceChannel) {
                ((VoiceChannel) lane).updateTempo(tempo);
            }
        }
    }

    public void resync() {
        stopNotes(false);
        refresh = true;
    }

    public void applyRefresh() {
        refresh = true;
    }

    public void markDirty(boolean dirty) {
        refresh = dirty;
    }

    /**
     * New bars repeat the existing ones: growing 2 bars to 4 copies bars 0 and 1 to 2 and 3.
     */
    public void resizeSteps(int current, int count) {
        for (ParamRef lane : lanes()) {
            for (int bar = current; bar < count; bar++) {
                for (int step = 0; step < lane.cells[bar].length; step++) {
                    lane.cells[bar][step].copyFrom(lane.cells[bar % current][step]);
                }
            }
        }
        steps = count;
    }

    /**
     * Moves every step to the position at the new rate that keeps its time in beats, in a layout of
     * newWidth steps per bar; steps past newSteps bars are dropped.
     */
    public void convertRate(int rate, int steps, int newSteps, float exactSteps, int width, int newWidth,
            float exactWidth) {
        int previous = this.rate;
        for (ParamRef lane : lanes()) {
            Step[][] cells = lane.cells;
            Step[] old = new Step[steps * width];
            for (int index = 0; index < old.length; index++) {
                old[index] = new Step(lane.paramCount);
                old[index].copyFrom(cells[index / width][index % width]);
                cells[index / width][index % width].clear();
            }
            for (int index = 0; index < old.length; index++) {
                int target = Math.round((float) index * rate / previous);
                if (target < newSteps * newWidth && target / newWidth < cells.length && newWidth <= cells[0].length) {
                    cells[target / newWidth][target % newWidth].copyFrom(old[index]);
                }
            }
        }
        this.rate = rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void stopNotes(boolean all) {
        if (all && sequencer != null) {
            SequencerEvent event = event(0, -1, -1);
            event.enabled = false;
            sequencer.pendingEvents.add(event);
        }
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void clear() {
        for (ParamRef lane : lanes()) {
            lane.clear();
        }
    }

    /**
     * Orders patterns by length in beats: 2 bars of 16 at rate 4 (8 beats) come after 1 bar of 16.
     */
    public int compare(CopySource other) {
        return Double.compare((double) steps * width / rate, (double) other.steps * other.width / other.rate);
    }

    /**
     * Takes the track settings of source: its mode.
     */
    public void copySettings(CopySource source) {
        mode = source.mode;
    }

    // Parameter dialogs (ParamDialogs, ParamSelectDialogs, SampleParamDialogs, ParameterDialogHelper
    // and its listeners, SlotSettingsPage): a parameter of the main lane, or of module lane module
    // (the lanes after the main one); bank is the bar whose step values are written (-1 every bar).

    public ParamRef mainLane() {
        return lanes()[0];
    }

    public void applySource(int param, ParamSource source, int low, int bank, int high) {
        source.applyTo(mainLane(), param, low, bank, high);
        applyRefresh();
    }

    public void applyValue(int param, int value, int low, int bank, int high) {
        ParamSource values = new ParamSource();
        values.values.defaults[param] = (byte) value;
        for (Step[] bar : values.values.cells) {
            for (Step cell : bar) {
                cell.values[param] = (byte) value;
            }
        }
        applySource(param, values, low, bank, high);
    }

    public void reset(int param) {
        mainLane().initialize(param);
        applyRefresh();
    }

    public void clear(int param) {
        mainLane().clearParam(param);
    }

    public void resetLinks(int param) {
        mainLane().resetLinks(param);
    }

    public String getParamSummary(int param) {
        return mainLane().getParamSummary(param);
    }

    /** Sends the base value of param out as the pattern's control. */
    public void sendParam(int param) {
        sendValue(param, mainLane().defaults[param]);
    }

    /** The base value of a module parameter switches between off (0) and on (127). */
    public void applyOnOff(int param, int module) {
        ParamRef lane = lanes()[1 + module];
        lane.defaults[param] = lane.edit[param] = (byte) (lane.defaults[param] == 0 ? 127 : 0);
        applyRefresh();
    }

    public void assignSource(int param, int module, ParamSource source, int low, int bank, int high) {
        source.applyTo(lanes()[1 + module], param, low, bank, high);
        applyRefresh();
    }
}
