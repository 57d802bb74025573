package unnamed;

import java.util.ArrayList;

/**
 * Events in tick order. An end-of-track event always stays last, moved past the latest event.
 */
public class MidiTrack {
    public ArrayList<MidiEvent> events = new ArrayList<MidiEvent>();

    public void add(MidiEvent event) {
        MidiEvent end = null;
        int count = events.size();
        if (count > 0 && MidiBuilder.isEndOfTrack(events.get(count - 1))) {
            end = events.remove(--count);
        }
        if (MidiBuilder.isEndOfTrack(event)) {
            end = end == null || event.tick > end.tick ? event : end;
        } else {
            int index = count;
            // after every event with the same tick, so equal ticks keep the order they came in
            while (index > 0 && events.get(index - 1).tick > event.tick) {
                index--;
            }
            events.add(index, event);
        }
        if (end != null) {
            int last = events.size() - 1;
            if (last >= 0 && events.get(last).tick > end.tick) {
                end.tick = events.get(last).tick;
            }
            events.add(end);
        }
    }

    public int size() {
        return events.size();
    }

    public MidiEvent get(int index) {
        return events.get(index);
    }
}
