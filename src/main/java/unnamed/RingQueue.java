package unnamed;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue of pattern switches or scheduled MIDI events.
 */
public class RingQueue extends ArrayDeque<Object> {
    public RingQueue(int capacity) {
        super(capacity);
    }
}
