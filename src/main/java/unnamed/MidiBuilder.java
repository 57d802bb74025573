/*
 * Builds the events of standard MIDI files, writes a MidiSequence to a file and parses one back,
 * and scans tracks for tempo, key and note endings. Writing emits the header, then encodes each
 * track's events with variable-length delta times into a memory buffer so the chunk length can be
 * written before the chunk. Reading checks the header, decodes the division as ticks per quarter
 * note or SMPTE frames, copies each chunk whole and passes MTrk chunks to readTrack. readTrack,
 * slice and readVariable share a one-element int array as the read position, each advancing it for
 * the next.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Makes the events of standard MIDI files, writes and reads the files, and finds tempo, key and
 * notes in their tracks.
 */
public abstract class MidiBuilder {

    public static MidiSequence createSequence(float divisionType, int resolution) {
        return new MidiSequence(divisionType, resolution);
    }

    public static TimeBase timeBase(int division) {
        return new TimeBase(division);
    }

    /**
     * Meta events carry status 0xFF with the meta type kept separately, which is how write and
     * isEndOfTrack recognise them.
     */
    public static MidiEvent meta(int type, byte[] data, long tick) {
        return new MidiEvent(new MidiMessage(0xFF, type, data), tick);
    }

    public static MidiEvent trackName(String name) {
        return meta(0x03, name.getBytes(StandardCharsets.UTF_8), 0L);
    }

    public static MidiEvent text(String text) {
        return meta(0x01, text.getBytes(StandardCharsets.UTF_8), 0L);
    }

    public static MidiEvent endOfTrack(long tick) {
        return meta(0x2F, new byte[0], tick);
    }

    /** bpm quarter notes per minute, stored as microseconds per quarter note */
    public static MidiEvent tempo(float bpm, long tick) {
        // Worked example: 120 bpm gives 500000 microseconds, 0x07A120, stored big-endian as the
        // three bytes 0x07, 0xA1, 0x20.
        int micros = Math.round(60000000.0F / bpm);
        return meta(0x51, new byte[]{(byte) (micros >> 16), (byte) (micros >> 8), (byte) micros}, tick);
    }

    public static MidiEvent keySignature(KeySignature key, long tick) {
        return meta(0x59, new byte[]{(byte) key.sharps, (byte) key.mode()}, tick);
    }

    /** denominator is a power of two; 24 clocks per metronome click, 8 32nds per quarter */
    public static MidiEvent timeSignature(int numerator, int denominator, long tick) {
        // The floor of log2 of the denominator: 8 has 28 leading zeros, so power is 3. A
        // denominator of 6 becomes 2, which is written as 4. The max keeps 0 from producing -1.
        int power = 31 - Integer.numberOfLeadingZeros(Math.max(1, denominator));
        return meta(0x58, new byte[]{(byte) numerator, (byte) power, 24, 8}, tick);
    }

    public static MidiEvent noteOn(int channel, int note, int velocity, long tick) {
        return new MidiEvent(new NoteMessage(0x90, channel, note, velocity), tick);
    }

    public static MidiEvent noteOff(int channel, int note, long tick) {
        return new MidiEvent(new NoteMessage(0x80, channel, note, 0), tick);
    }

    public static MidiEvent controlChange(int channel, int controller, int value, long tick) {
        // The & binds before the |, so only the low four channel bits reach the status byte; the
        // controller and value keep seven bits each.
        return new MidiEvent(new MidiMessage(0xB0 | channel & 0x0F, 0,
                new byte[]{(byte) (controller & 0x7F), (byte) (value & 0x7F)}), tick);
    }

    /** value 0..16383, 8192 is the centre */
    public static MidiEvent pitchBend(int channel, int value, long tick) {
        // The low seven bits go first, then the high seven: the centre value 8192 becomes the data
        // bytes 0x00, 0x40.
        return new MidiEvent(new MidiMessage(0xE0 | channel & 0x0F, 0,
                new byte[]{(byte) (value & 0x7F), (byte) (value >> 7 & 0x7F)}), tick);
    }

    public static boolean isEndOfTrack(MidiEvent event) {
        return event.message.isMeta() && event.message.type == 0x2F;
    }

    public static boolean isNoteOn(MidiEvent event) {
        return event.message instanceof NoteMessage && ((NoteMessage) event.message).isNoteOn();
    }

    /** The first event from index from on that ends note, or null. */
    public static MidiEvent findNoteOff(MidiTrack track, int from, int note) {
        for (int i = from; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            // Any NoteMessage that isNoteOn does not report as on counts as an ending.
            if (event.message instanceof NoteMessage && !isNoteOn(event)
                    && ((NoteMessage) event.message).note() == note) {
                return event;
            }
        }
        return null;
    }

    /** The first tempo of track in quarter notes per minute, or -1. */
    public static float findTempo(MidiTrack track) {
        for (int i = 0; i < track.size(); i++) {
            MidiMessage message = track.get(i).message;
            if (message.isMeta() && message.type == 0x51 && message.data.length == 3) {
                byte[] d = message.data;
                // Reassembles the 24-bit big-endian microseconds; a zero value returns -1 rather
                // than dividing by zero.
                int micros = (d[0] & 0xFF) << 16 | (d[1] & 0xFF) << 8 | d[2] & 0xFF;
                return micros > 0 ? 60000000.0F / micros : -1.0F;
            }
        }
        return -1.0F;
    }

    public static KeySignature findKey(MidiTrack track) {
        for (int i = 0; i < track.size(); i++) {
            MidiMessage message = track.get(i).message;
            if (message.isMeta() && message.type == 0x59 && message.data.length == 2) {
                return new KeySignature(message.data[0], message.data[1]);
            }
        }
        return null;
    }

    /** Format 1 (0 for a single track), no running status. */
    public static void write(MidiSequence sequence, String path) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        try {
            out.writeBytes("MThd");
            out.writeInt(6);
            // Format 0 when there is a single track, format 1 otherwise; the track count and
            // division follow.
            out.writeShort(sequence.tracks.size() == 1 ? 0 : 1);
            out.writeShort(sequence.tracks.size());
            out.writeShort(sequence.division());
            for (MidiTrack track : sequence.tracks) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                long previous = 0L;
                for (MidiEvent event : track.events) {
                    // Deltas are measured from the previous event's tick, so each track's events
                    // need to be in ascending tick order.
                    writeVariable(bytes, event.tick - previous);
                    previous = event.tick;
                    MidiMessage message = event.message;
                    // The status byte is written for every event, so no running status is used.
                    bytes.write(message.status);
                    // Meta events add their type and a variable-length size, sysex adds only the
                    // size, and channel messages write just their data bytes.
                    if (message.isMeta()) {
                        bytes.write(message.type);
                        writeVariable(bytes, message.data.length);
                    } else if (message.status == 0xF0 || message.status == 0xF7) {
                        writeVariable(bytes, message.data.length);
                    }
                    bytes.write(message.data);
                }
                // The chunk length is only known once the whole track is encoded in memory, which
                // is why the buffer comes before the chunk is written.
                out.writeBytes("MTrk");
                out.writeInt(bytes.size());
                bytes.writeTo(out);
            }
        } finally {
            // Closing in finally releases the file even when a write fails.
            out.close();
        }
    }

    public static void writeVariable(ByteArrayOutputStream out, long value) {
        // Finds the highest non-zero 7-bit group. For 200 the scan stops at shift 7, giving the
        // bytes 0x81, 0x48. For 0 it falls through to a single 0 byte.
        int shift = 63;
        while (shift > 0 && (value >> shift & 0x7F) == 0) {
            shift -= 7;
        }
        shift = shift / 7 * 7;
        for (; shift > 0; shift -= 7) {
            out.write((int) (value >> shift & 0x7F) | 0x80);
        }
        out.write((int) (value & 0x7F));
    }

    public static MidiSequence read(String path) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    /** Reads a standard MIDI file; anything that is not one throws IOException. */
    public static MidiSequence read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] tag = new byte[4];
        in.readFully(tag);
        if (!"MThd".equals(new String(tag, StandardCharsets.US_ASCII))) {
            throw new IOException("Not a MIDI file");
        }
        int headerLength = in.readInt();
        // The stored format is read and ignored; trackCount alone drives the loop below.
        in.readUnsignedShort();
        int trackCount = in.readUnsignedShort();
        int division = in.readUnsignedShort();
        // Skips any header bytes beyond the six read here.
        in.skipBytes(headerLength - 6);
        MidiSequence sequence;
        if ((division & 0x8000) == 0) {
            sequence = new MidiSequence(0.0F, division);
        } else {
            // In SMPTE timing the high byte holds minus the frame rate: 0xE7 gives 25. By the
            // standard's convention, 29 stands for 29.97 frames per second, and the low byte holds
            // ticks per frame.
            int frames = -(byte) (division >> 8);
            sequence = new MidiSequence(frames == 29 ? 29.97F : frames, division & 0xFF);
        }
        // Chunks that are not MTrk are read and dropped, but they still use up one of the
        // trackCount iterations.
        for (int t = 0; t < trackCount; t++) {
            in.readFully(tag);
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Bad chunk length");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[Math.min(length, 65536)];
            for (int done = 0; done < length; ) {
                // read can return fewer bytes than asked for, so the loop keeps reading until the
                // declared length is reached, using a buffer of at most 64 KiB.
                int n = in.read(buffer, 0, Math.min(buffer.length, length - done));
                if (n < 0) {
                    throw new IOException("Truncated MIDI file");
                }
                bytes.write(buffer, 0, n);
                done += n;
            }
            byte[] chunk = bytes.toByteArray();
            if ("MTrk".equals(new String(tag, StandardCharsets.US_ASCII))) {
                sequence.tracks.add(readTrack(chunk));
            }
        }
        return sequence;
    }

    public static MidiTrack readTrack(byte[] chunk) throws IOException {
        MidiTrack track = new MidiTrack();
        int[] pos = {0};
        long tick = 0L;
        int running = 0;
        try {
            while (pos[0] < chunk.length) {
                tick += readVariable(chunk, pos);
                // A byte below 0x80 is data, so the previous channel status is reused (running
                // status). Meta and sysex events never set running.
                int status = chunk[pos[0]] & 0xFF;
                if (status >= 0x80) {
                    pos[0]++;
                } else if (running == 0) {
                    throw new IOException("Data byte without status");
                } else {
                    status = running;
                }
                MidiMessage message;
                if (status == 0xFF) {
                    int type = chunk[pos[0]++] & 0xFF;
                    message = new MidiMessage(status, type, slice(chunk, pos, (int) readVariable(chunk, pos)));
                } else if (status == 0xF0 || status == 0xF7) {
                    message = new MidiMessage(status, 0, slice(chunk, pos, (int) readVariable(chunk, pos)));
                } else {
                    running = status;
                    int command = status & 0xF0;
                    // Program change and channel pressure take one data byte; every other channel
                    // message takes two.
                    byte[] data = slice(chunk, pos, command == 0xC0 || command == 0xD0 ? 1 : 2);
                    if (command == 0x80 || command == 0x90) {
                        message = new NoteMessage(command, status, data[0], data[1]);
                    } else {
                        message = new MidiMessage(status, 0, data);
                    }
                }
                track.add(new MidiEvent(message, tick));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any read past the chunk end, whether in readVariable, the status read or slice,
            // becomes this IOException.
            throw new IOException("Truncated MIDI track", e);
        }
        return track;
    }

    public static byte[] slice(byte[] chunk, int[] pos, int length) {
        // Throws the same exception type that readTrack catches, so a short payload is reported as
        // a truncated track.
        if (pos[0] + length > chunk.length) {
            throw new ArrayIndexOutOfBoundsException(pos[0] + length);
        }
        byte[] data = new byte[length];
        System.arraycopy(chunk, pos[0], data, 0, length);
        pos[0] += length;
        return data;
    }

    public static long readVariable(byte[] chunk, int[] pos) {
        long value = 0L;
        int b;
        do {
            // Each byte adds its low seven bits, and a set high bit means more bytes follow: 0x81,
            // 0x48 decodes to 200. pos is advanced in place, so the caller continues after the
            // number.
            b = chunk[pos[0]++] & 0xFF;
            value = value << 7 | b & 0x7F;
        } while ((b & 0x80) != 0);
        return value;
    }
}
