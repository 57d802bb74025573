package unnamed;

/**
 * Anything that can expose its ParamSet through this one accessor.
 */
public interface ParamProvider {
    ParamSet getParams();
}
