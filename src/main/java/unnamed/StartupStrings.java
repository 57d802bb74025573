package unnamed;

/**
 * String ids of the start-up initializer, each starting out as its R.string value.
 */
public abstract class StartupStrings {
    public static int initializerMetaValue = R.string.initializerMetaValue;
}
