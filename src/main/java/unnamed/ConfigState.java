/*
 * Immutable enabled flag paired with an optional Configuration that can be set later.
 */
package unnamed;

import android.content.res.Configuration;

public final class ConfigState {
   public final boolean enabled;
   public Configuration configuration;

   public ConfigState(boolean enable) {
      enabled = enable;
   }

   public ConfigState(boolean enable, Configuration config) {
      this(enable);
      configuration = config;
   }

   public final boolean isEnabled() {
      return enabled;
   }

}
