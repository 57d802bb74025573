/*
 * Holds two layout id values in static fields.
 */
package unnamed;

public abstract class ResourceIds3 {
   public static int primaryLayoutId = 2131166765;
   public static int secondaryLayoutId = 2131167464;
}
