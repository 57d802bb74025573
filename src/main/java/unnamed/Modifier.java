package unnamed;

/**
 * One sample layer of a kit pad.
 */
public class Modifier extends SampleBinding {
}
