package unnamed;

import java.util.Arrays;

/**
 * The kit new instrument patterns start from: every value at the middle of its range, full level
 * (parameter 0) and note 60 (parameter 14).
 */
public class DefaultKits {
    public static KitSettings create() {
        byte[] values = new byte[DeviceParams.PARAMS];
        Arrays.fill(values, (byte) 64);
        values[0] = 127;
        values[14] = 60;
        return new KitSettings(values);
    }
}
