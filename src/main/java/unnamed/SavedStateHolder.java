package unnamed;

import android.os.Bundle;

/**
 * Gives access to the saved state kept in a {@link SavedStateStore}.
 */
public final class SavedStateHolder {

	public final SavedStateStore registry;
	public Recreation.ClassNameProvider savedStateProvider;

	public SavedStateHolder(final SavedStateStore registry) {
		this.registry = registry;
	}

	/**
	 * Returns the saved bundle for the given key.
	 */
	public final Bundle getSavedBundle(final String key) {
		return this.registry.consumeState(key);
	}

	/**
	 * Returns the provider registered for the given key.
	 */
	public final StateProvider getSavedState(final String key) {
		return this.registry.getProvider(key);
	}

	/**
	 * Registers a provider for the given key.
	 */
	public final void registerProvider(final String key, final StateProvider provider) {
		this.registry.register(key, provider);
	}

	/**
	 * Must be called while saving is still allowed. Later calls report an illegal state and
	 * register nothing.
	 */
	public final void registerRecreatable(final Class<? extends SavedStateHolder.OnRestoreListener> clazz) {
		if (!this.registry.isSavingAllowed()) {
			StateChecks.illegalState(
					"Can not perform this action after onSaveInstanceState");
			return;
		}
		// The provider is created once and reused for every later registration.
		if (this.savedStateProvider == null) {
			this.savedStateProvider = new Recreation.ClassNameProvider(this);
		}
		// The no-arg constructor is checked now, so a missing one fails at registration with
		// IllegalArgumentException rather than at restore. It does not have to be public.
		try {
			clazz.getDeclaredConstructor();
		} catch (final NoSuchMethodException e) {
			throw new IllegalArgumentException("Class " + clazz.getSimpleName()
					+ " must have default constructor in order to be automatically recreated", e);
		}
		final Recreation.ClassNameProvider provider = this.savedStateProvider;
		if (provider != null) {
			provider.add(clazz.getName());
		}
	}

	/**
	 * Called when a registered class is restored.
	 */
	public interface OnRestoreListener {

		void onRestore(SavedStateOwner owner);
	}

	/**
	 * Supplies the state to save.
	 */
	public interface StateProvider {

		Bundle provideState();
	}
}
