package unnamed;

/**
 * The pad control of a page; BaseView.registerRootView hands the first one under a page's root to
 * the page's results listener.
 */
public interface PadControl
{
}
