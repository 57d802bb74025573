package unnamed;

import java.util.Arrays;

/**
 * Values staged while recording, one slot per parameter: next waits for its step, held was written
 * already, carry keeps a value recording cleared from the following step. -128 marks an empty slot.
 */
public class ValueLatch {
    public final byte[] next;
    public final byte[] held;
    public final byte[] carry;

    public ValueLatch(int size) {
        next = new byte[size];
        held = new byte[size];
        carry = new byte[size];
        reset();
    }

    public void reset() {
        Arrays.fill(next, (byte) -128);
        Arrays.fill(held, (byte) -128);
        Arrays.fill(carry, (byte) -128);
    }
}
