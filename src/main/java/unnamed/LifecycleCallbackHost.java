/*
 * Contract for registering Play services LifecycleCallback objects under a string tag, finding one
 * again by tag and class, and returning the hosting Activity.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleCallbackHost {
  void registerCallback(String tag, LifecycleCallback callback);

  LifecycleCallback findCallback(String tag, Class callbackClass);

  Activity getActivity();
}
