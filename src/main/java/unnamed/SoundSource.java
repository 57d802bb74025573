package unnamed;

/**
 * A parameter holder the mixer renders as a sound source of its own, such as the effect processor.
 */
public abstract class SoundSource extends ParameterHolder {
}
