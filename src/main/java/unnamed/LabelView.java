package unnamed;

/**
 * A view that shows a label the engine keeps up to date; BaseView.registerRootView hands the ones
 * under a page's root to the page's results listener.
 */
public interface LabelView
{
}
