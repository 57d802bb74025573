package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads WAV files (RIFF, or big-endian RIFX): 8-bit unsigned, 16, 24 and 32-bit integer PCM and
 * 32 or 64-bit float, any channel count. Chunks other than "fmt " and "data" are skipped.
 */
public class SampleReader {
    public static final int PCM = 1;
    public static final int FLOAT = 3;
    public static final int EXTENSIBLE = 0xFFFE;
    /** frames converted between two progress reports */
    public static final int BLOCK_FRAMES = 8192;

    /** The format chunk of a file and where its data starts. */
    public static class Header {
        public boolean bigEndian;
        public int format;
        public int channels;
        public int rate;
        public int bits;
        public int dataLength;
    }

    /**
     * A reference to the file at path whose type is the format code of its header; a file with no
     * readable WAV header gets type 0, and loading its data (readData) fails with the reason.
     */
    public static SetInfo read(String path) {
        SetInfo info = SampleFiles.open(path);
        DataInputStream in = null;
        try {
            in = open(path);
            info.type = readHeader(in).format;
        } catch (IOException e) {
            info.type = 0;
        } finally {
            close(in);
        }
        return info;
    }

    public static DataInputStream open(String path) throws IOException {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
    }

    public static void close(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads up to the start of the data chunk; in is left there. */
    public static Header readHeader(DataInputStream in) throws IOException {
        Header header = new Header();
        String riff = tag(in);
        if (!riff.equals("RIFF") && !riff.equals("RIFX")) {
            throw new IOException("Not a WAV file");
        }
        header.bigEndian = riff.equals("RIFX");
        readInt(in, 4, header.bigEndian);
        if (!tag(in).equals("WAVE")) {
            throw new IOException("Not a WAV file");
        }
        boolean haveFormat = false;
        while (true) {
            String id = tag(in);
            int size = readInt(in, 4, header.bigEndian);
            if (id.equals("fmt ")) {
                header.format = readInt(in, 2, header.bigEndian);
                header.channels = readInt(in, 2, header.bigEndian);
                header.rate = readInt(in, 4, header.bigEndian);
                readInt(in, 4, header.bigEndian);
                readInt(in, 2, header.bigEndian);
                header.bits = readInt(in, 2, header.bigEndian);
                int rest = size - 16;
                if (header.format == EXTENSIBLE && rest >= 10) {
                    // cbSize, valid bits, channel mask, then the sub-format whose first two bytes
                    // are the plain format code
                    in.readFully(new byte[8]);
                    header.format = readInt(in, 2, header.bigEndian);
                    rest -= 10;
                }
                skip(in, rest + (size & 1));
                haveFormat = true;
            } else if (id.equals("data")) {
                if (!haveFormat) {
                    throw new IOException("WAV data before its format");
                }
                header.dataLength = size;
                return header;
            } else {
                skip(in, size + (size & 1));
            }
        }
    }

    /**
     * Reads the whole file into memory. callback hears onEdit once and then the share read so far
     * in percent.
     */
    public static SampleData readData(String path, EditCallback callback) throws IOException {
        DataInputStream in = open(path);
        try {
            Header header = readHeader(in);
            if (!SampleFormats.isSupported(header.format) || header.channels < 1) {
                throw new IOException("Unsupported WAV format " + header.format);
            }
            int bytes = (header.bits + 7) / 8;
            if (bytes < 1 || bytes > 8 || header.format == FLOAT && bytes != 4 && bytes != 8) {
                throw new IOException("Unsupported sample size " + header.bits);
            }
            int frames = header.dataLength / (bytes * header.channels);
            float[][] channels = new float[header.channels][frames];
            if (callback != null) {
                callback.onEdit();
            }
            byte[] block = new byte[BLOCK_FRAMES * bytes * header.channels];
            int frame = 0;
            while (frame < frames) {
                int count = Math.min(BLOCK_FRAMES, frames - frame);
                try {
                    in.readFully(block, 0, count * bytes * header.channels);
                } catch (EOFException e) {
                    // a file cut short keeps the frames it has
                    break;
                }
                int pos = 0;
                for (int f = 0; f < count; f++) {
                    for (int c = 0; c < header.channels; c++) {
                        channels[c][frame + f] = toFloat(block, pos, bytes, header);
                        pos += bytes;
                    }
                }
                frame += count;
                if (callback != null) {
                    callback.onProgress((int) (100L * frame / frames));
                }
            }
            return new SampleData(channels, header.rate, header.format == FLOAT ? 32 : Math.min(header.bits, 32));
        } finally {
            close(in);
        }
    }

    public static float toFloat(byte[] block, int pos, int bytes, Header header) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = block[pos + (header.bigEndian ? i : bytes - 1 - i)] & 0xFF;
            value = (value << 8) | b;
        }
        if (header.format == FLOAT) {
            return bytes == 4 ? Float.intBitsToFloat((int) value) : (float) Double.longBitsToDouble(value);
        }
        if (bytes == 1) {
            // 8-bit WAV data is unsigned
            return (value - 128) / 128.0f;
        }
        int shift = 64 - 8 * bytes;
        long signed = (value << shift) >> shift;
        return (float) (signed / (double) (1L << (8 * bytes - 1)));
    }

    public static String tag(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    public static int readInt(DataInputStream in, int bytes, boolean bigEndian) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.readUnsignedByte();
            value = bigEndian ? (value << 8) | b : value | (b << (8 * i));
        }
        return value;
    }

    public static void skip(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            int skipped = (int) in.skip(count);
            if (skipped <= 0) {
                in.readUnsignedByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
