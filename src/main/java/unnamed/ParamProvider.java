package unnamed;

/**
 * Anything that can expose its ParamGroup through this one accessor.
 */
public interface ParamProvider {
    ParamGroup getParams();
}
