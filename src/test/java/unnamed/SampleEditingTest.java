/*
 * Checks the sample editor's pure operations on generated ramps, without starting the app. It
 * covers a WAV round trip at each bit depth, the type reported for a file with an ID3 tag header,
 * and the range-limited edits: cut, extract, fade, amplify with normalize, reverse, insert, mix
 * and stretch. Each test builds its own ramp, so no state is shared between tests. Every frame of
 * a ramp holds a distinct known value, so each expected result is worked out from the frame index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the sample editor's jobs rest on: WAV files read back as written, and the edits
 * work on the selected frames only.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleEditingTest {

    /**
     * Stereo, 44.1 kHz, 16-bit, with the left channel rising from 0 and the right its negative, so
     * a value shows where a frame came from; in ramp(100), left frame 20 is 0.2 and right frame 20
     * is -0.2.
     */
    static SampleData ramp(int frames) {
        SampleData data = new SampleData(2, frames, 44100, 16);
        for (int i = 0; i < frames; i++) {
            data.channels[0][i] = i / (float) frames;
            data.channels[1][i] = -i / (float) frames;
        }
        return data;
    }

    @Test
    public void wavWrittenIsReadBackInItsDepth() throws Exception {
        File file = File.createTempFile("sample", ".wav");
        // One temp file is overwritten at each depth, and bitDepth is set after the ramp is built
        // so that save writes that depth.
        for (int depth : new int[]{8, 16, 24, 32}) {
            SampleData data = ramp(1000);
            data.bitDepth = depth;
            SampleLoader.save(data, file.getPath(), null);
            SetInfo info = SampleReader.read(file.getPath());
            assertTrue(SampleFormats.isSupported(info.type));
            SampleData back = SampleLoader.load(info, null);
            assertEquals(44100, back.rate());
            assertEquals(1000, back.frames());
            assertEquals(2, back.channelCount());
            // Left frame 500 of 1000 is 0.5 and right frame 999 is -0.999; 8-bit samples have far
            // coarser steps, hence the wider tolerance.
            assertEquals(data.channels[0][500], back.channels[0][500], depth == 8 ? 0.01f : 0.0001f);
            assertEquals(data.channels[1][999], back.channels[1][999], depth == 8 ? 0.01f : 0.0001f);
        }
        file.delete();
    }

    @Test
    public void otherFilesAreNamedButNotDecoded() throws Exception {
        File file = File.createTempFile("sample", ".mp3");
        java.nio.file.Files.write(file.toPath(), new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0});
        assertEquals(0, SampleFormats.loadFrom(file.getPath()).type);
        file.delete();
    }

    @Test
    public void cutFadeNormalizeReverseWorkOnTheRange() {
        SampleData data = ramp(100);
        // The range is inclusive: removing 10..19 drops 10 frames, 100 to 90, and frame 20 slides
        // down to index 10; extract with the bounds given high-first still yields 10 frames.
        SampleData cut = SampleEditing.remove(data, 10, 19, null);
        assertEquals(90, cut.frames());
        assertEquals(data.channels[0][20], cut.channels[0][10], 0.0f);
        assertEquals(10, SampleEditing.extract(data, 19, 10, null).frames());

        // A fade-in over the whole sample scales frame 0 to silence and leaves the last frame at
        // full level.
        SampleData faded = SampleEditing.fade(data, 0, 99, LoadParams.FADE_IN, null);
        assertEquals(0.0f, faded.channels[0][0], 0.0f);
        assertEquals(data.channels[0][99], faded.channels[0][99], 1.0e-6f);

        // Halving gives 0.99 × 0.5 = 0.495 at frame 99; the assertion expects normalize to raise
        // that peak to 1.0 with the gain from Decibels.toGain(LoadParams.firstCount).
        SampleData loud = SampleEditing.normalize(SampleEditing.amplify(data, 0, 99, 0.5f, null), 0, 99,
                Decibels.toGain(LoadParams.firstCount), null);
        assertEquals(1.0f, loud.channels[0][99], 1.0e-5f);

        // Reversing 0..9 puts frame 9 at index 0 and leaves frame 10 where it was; the last
        // assertion shows the input ramp still reads 0 at frame 0 afterwards.
        SampleData reversed = SampleEditing.reverse(data, 0, 9, null);
        assertEquals(data.channels[0][9], reversed.channels[0][0], 0.0f);
        assertEquals(data.channels[0][10], reversed.channels[0][10], 0.0f);
        assertEquals(0.0f, data.channels[0][0], 0.0f);
    }

    @Test
    public void pastedAudioTakesTheSampleFormat() {
        SampleData data = ramp(100);
        SampleData mono = new SampleData(1, 50, 22050, 16);
        java.util.Arrays.fill(mono.channels[0], 0.5f);
        // 50 mono frames at 22050 Hz go in at frame 10 of a stereo 44.1 kHz sample: the length
        // grows by convertLength's result and the mono value fills both channels.
        SampleData pasted = SampleEditing.insert(data, mono, 10, null);
        assertEquals(100 + SampleEditing.convertLength(22050, 50, 44100), pasted.frames());
        assertEquals(0.5f, pasted.channels[1][10], 0.0f);
        // The original frame 10 lands at 110, so the test expects the converted insert to be 100
        // frames long.
        assertEquals(data.channels[0][10], pasted.channels[0][110], 0.0f);
        // Mixing at frame 95 overlaps 5 frames and runs on past the end: 95 + 100 = 195 frames,
        // with each overlapped frame the average of the two inputs.
        SampleData mixed = SampleEditing.mix(data, mono, 95, true, null);
        assertEquals(195, mixed.frames());
        assertEquals((data.channels[0][95] + 0.5f) / 2, mixed.channels[0][95], 1.0e-6f);
    }

    @Test
    public void stretchChangesLengthByTheRatio() {
        SampleData data = ramp(8000);
        // The 4000 frames from 1000 to 4999 are replaced by stretchedLength(4000, 2.0) frames; the
        // second call shows a first ratio of 1.0 keeps all 8000 frames even with 2.0 as the other
        // ratio.
        SampleData longer = SampleEditing.stretch(data, 1000, 4999, 2.0, 0.5, null);
        assertEquals(8000 + SampleEditing.stretchedLength(4000, 2.0) - 4000, longer.frames());
        SampleData pitched = SampleEditing.stretch(data, 0, 7999, 1.0, 2.0, null);
        assertEquals(8000, pitched.frames());
    }
}
