package unnamed;

import com.jalvilix.audio.composer.MidiEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pooled MIDI events. obtain hands out a free event, reclaim takes back the recycled ones, and the
 * pool grows when every event is still queued. Iterating visits every event it made.
 */
public class ObjectPool implements Iterable<Object> {
    public final Class<? extends MidiEvent> type;
    public final ArrayList<Object> all = new ArrayList<>();
    public final ArrayDeque<MidiEvent> free = new ArrayDeque<>();

    public ObjectPool(int capacity, Class<? extends MidiEvent> type) {
        this.type = type;
        for (int i = 0; i < capacity; i++) {
            free.add(create());
        }
    }

    private MidiEvent create() {
        try {
            MidiEvent event = type.getDeclaredConstructor().newInstance();
            all.add(event);
            return event;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object obtain() {
        if (free.isEmpty()) {
            reclaim();
        }
        MidiEvent event = free.isEmpty() ? create() : free.poll();
        event.recycled = false;
        return event;
    }

    public void reclaim() {
        for (Object item : all) {
            MidiEvent event = (MidiEvent) item;
            if (event.recycled && !free.contains(event)) {
                free.add(event);
            }
        }
    }

    @Override
    public Iterator<Object> iterator() {
        return all.iterator();
    }
}
