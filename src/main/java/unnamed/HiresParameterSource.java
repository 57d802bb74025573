package unnamed;

/**
 * A parameter holder with 16-bit parameters besides its byte ones.
 */
public interface HiresParameterSource {
    short getHiresValue(int hiresParameter);

    void setHiresValue(int hiresParameter, short value);
}
