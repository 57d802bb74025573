/*
 * Defines AudioFormat encodings for MPEG versions 1, 2 and 2.5, each with layers 1 to 3, as shared
 * constants. Encoding equality is based on the name, so any encoding with the same name matches
 * these constants.
 */
package unnamed;

import javax.sound.sampled.AudioFormat;

public class MpegLayerType   extends AudioFormat.Encoding {

    public static final AudioFormat.Encoding MPEG1_LAYER1 = new MpegLayerType("MPEG1L1");
    public static final AudioFormat.Encoding MPEG1_LAYER2 = new MpegLayerType("MPEG1L2");
    public static final AudioFormat.Encoding MPEG1_LAYER3 = new MpegLayerType("MPEG1L3");

    public static final AudioFormat.Encoding MPEG2_LAYER1 = new MpegLayerType("MPEG2L1");
    public static final AudioFormat.Encoding MPEG2_LAYER2 = new MpegLayerType("MPEG2L2");
    public static final AudioFormat.Encoding MPEG2_LAYER3 = new MpegLayerType("MPEG2L3");

    public static final AudioFormat.Encoding MPEG2_5_LAYER1 = new MpegLayerType("MPEG2DOT5L1");
    public static final AudioFormat.Encoding MPEG2_5_LAYER2 = new MpegLayerType("MPEG2DOT5L2");
    public static final AudioFormat.Encoding MPEG2_5_LAYER3 = new MpegLayerType("MPEG2DOT5L3");

    /**
     * The constructor is public, so callers can create further encodings by name.
     */
    public MpegLayerType(final String name) {
        super(name);
    }
}
