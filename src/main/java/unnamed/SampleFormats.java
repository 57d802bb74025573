package unnamed;

/**
 * The sample file formats the app reads: WAV with integer or float data. Other audio files are
 * named but not decoded (no decoder is part of the app), so their type stays 0.
 */
public class SampleFormats {
    public static boolean isSupported(int type) {
        return type == SampleReader.PCM || type == SampleReader.FLOAT;
    }

    /** A reference to any audio file: a WAV file's type is its format code, any other's 0. */
    public static SetInfo loadFrom(String path) {
        return SampleReader.read(path);
    }
}
