/*
 * Reattaches the saved-state handles of ViewModels to a SavedStateRegistry and Lifecycle, and
 * arranges for this to repeat after the owner is recreated. createViewModel builds a handle from
 * any restored Bundle, and restoreViewModel reattaches an existing one. Both end in
 * registerRecreation, which registers Recreator right away or, before the STARTED state, through a
 * StartObserver. Recreator then walks the owner's ViewModelStore and calls restoreViewModel for
 * each entry.
 */
package unnamed;

import android.os.Bundle;

public final class SavedStateRestorer {
    public static final SavedStateRestorer INSTANCE = new SavedStateRestorer();

    public static final void restoreViewModel(ViewModel viewModel, SavedStateRegistry savedStateRegistry, Lifecycle lifecycle) {
        // The getClass calls throw NullPointerException on a null argument before any other work
        // is done.
        viewModel.getClass();
        savedStateRegistry.getClass();
        lifecycle.getClass();
        SavedStateHandleController savedState = (SavedStateHandleController) viewModel.getTag("androidx.lifecycle.savedstate.vm.tag");
        // Nothing happens for a ViewModel that has no handle under that tag or whose handle is
        // already attached, so repeated calls attach it only once.
        if (savedState == null || savedState.isAttached()) {
            return;
        }
        savedState.attachToLifecycle(savedStateRegistry, lifecycle);
        INSTANCE.registerRecreation(savedStateRegistry, lifecycle);
    }

    public static final SavedStateHandleController createViewModel(SavedStateRegistry savedStateRegistry, Lifecycle lifecycle, String key, Bundle defaultArgs) {
        savedStateRegistry.getClass();
        lifecycle.getClass();
        key.getClass();
        // The restored Bundle for this key is consumed here, so the registry hands it out only
        // once.
        Bundle saved = savedStateRegistry.consumeRestoredStateForKey(key);
        SavedStateHandle config = SavedStateHandle.Companion.createHandle(saved, defaultArgs);
        SavedStateHandleController savedState = new SavedStateHandleController(key, config);
        savedState.attachToLifecycle(savedStateRegistry, lifecycle);
        INSTANCE.registerRecreation(savedStateRegistry, lifecycle);
        return savedState;
    }

    public final void registerRecreation(SavedStateRegistry savedStateRegistry, Lifecycle lifecycle) {
        Lifecycle.State state = lifecycle.getCurrentState();
        // INITIALIZED also counts as ready. States in between, such as CREATED, wait for ON_START
        // through StartObserver.
        if (state == Lifecycle.State.INITIALIZED || state.isAtLeast(Lifecycle.State.STARTED)) {
            savedStateRegistry.runOnNextRecreation(Recreator.class);
        } else {
            lifecycle.addObserver(new StartObserver(lifecycle, savedStateRegistry));
        }
    }

    public static final class Recreator implements SavedStateRegistry.AutoRecreated {
        @Override
        public void onRecreated(SavedStateRegistryOwner owner) {
            owner.getClass();
            if (!(owner instanceof ViewModelStoreOwner)) {
                throw new IllegalStateException(("Internal error: OnRecreation should be registered only on components" + " that implement ViewModelStoreOwner. Received owner: " + owner).toString());
            }
            ViewModelStore store = ((ViewModelStoreOwner) owner).getViewModelStore();
            SavedStateRegistry savedStateRegistry = owner.getSavedStateRegistry();
            for (String key : store.keys()) {
                ViewModel viewModel = store.get(key);
                if (viewModel == null) continue;
                SavedStateRestorer.restoreViewModel(viewModel, savedStateRegistry, owner.getLifecycle());
            }

            // Registers itself again while the store holds any ViewModel, so the restore also runs
            // on later recreations.
            if (!store.keys().isEmpty()) savedStateRegistry.runOnNextRecreation(Recreator.class);
        }
    }
}
