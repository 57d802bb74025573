package unnamed;

/**
 * The work a ChannelBank runs when its delay has passed.
 */
public interface EffectBank {
    void execute();
}
