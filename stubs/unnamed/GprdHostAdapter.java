package unnamed;

import com.jalvilix.audio.composer.SequencerEvent;

/**
 * Stand-in for the bridge between the native audio host and the engine: it hands the events of
 * each block the host pulls to the parameter holders they are addressed to.
 */
public class GprdHostAdapter {
    public SourceHost host;
    public AbstractSequencer engine;

    public void setHost(SourceHost host) {
        this.host = host;
    }

    public void setEngine(AbstractSequencer engine) {
        this.engine = engine;
    }

    public void dispatch(ParamSet block) {
        SequencerEvent[] events = (SequencerEvent[]) block.events.items;
        for (int i = 0; i < block.events.size; i++) {
            SequencerEvent event = events[i];
            ParameterHolder target = event.target == engine.id ? engine : AudioDefaults.exporter.find(event.target);
            if (target != null) {
                target.dispatch(event);
            }
        }
    }
}
