/*
 * Waits for a lifecycle to reach ON_START, then removes itself and registers
 * SavedStateRestorer.Recreator with the registry. This way the registration happens only once the
 * component has started.
 */
package unnamed;

public final class StartObserver implements LifecycleEventObserver {
    public final Lifecycle lifecycle;
    public final SavedStateRegistry savedStateRegistry;

    public StartObserver(Lifecycle lifecycle, SavedStateRegistry savedStateRegistry) {
        this.lifecycle = lifecycle;
        this.savedStateRegistry = savedStateRegistry;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        source.getClass();
        event.getClass();
        if (event == Lifecycle.Event.ON_START) {
            lifecycle.removeObserver(this);
            savedStateRegistry.runOnNextRecreation(SavedStateRestorer.Recreator.class);
        }

    }
}
