package unnamed;

/**
 * Tempo as a hires parameter value, in tenths of a BPM: 120.0 is 1200.
 */
public class ValueCodec {
    public static short toHires(float tempo) {
        return (short) Math.round(tempo * 10.0F);
    }

    public static float fromHires(short value) {
        return value / 10.0F;
    }
}
