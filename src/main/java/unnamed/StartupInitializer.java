/*
 * Finds component initializer classes listed in the meta-data of the startup provider and creates
 * each one once, dependencies first. Results are cached by class in initialized, and a set of
 * classes in progress catches dependency cycles. One process-wide instance is created lazily,
 * keyed to the application context of the first caller.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.startup.InitializationProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StartupInitializer
{
   public final Context appContext;
   /**
    * volatile lets the unsynchronized first check in getInstance see a fully built instance.
    */
   public static volatile StartupInitializer instance;
   public final Set pendingClasses;
   /**
    * Maps each initializer class to the object its create returned; a class that is in this map is
    * never created again.
    */
   public final Map initialized;
   public static final Object lock = new Object();

   public StartupInitializer(Context context)
   {
      appContext = context.getApplicationContext();
      pendingClasses = new HashSet();
      initialized = new HashMap();
   }

   public static StartupInitializer getInstance(Context context)
   {
      // The context passed on later calls is ignored once the instance exists.
      if (instance == null)
         synchronized (lock)
         {
            if (instance == null)
            {
               instance = new StartupInitializer(context);
            }

         }

      return instance;
   }

   public void initializeFromProvider()
   {
      try
      {
         StartupTrace.beginSection("Startup");
         String packageName = appContext.getPackageName();
         String providerName = InitializationProvider.class.getName();
         ComponentName componentname = new ComponentName(packageName, providerName);
         ProviderInfo providerinfo = appContext.getPackageManager().getProviderInfo(componentname, 0x80);
         Bundle bundle = providerinfo.metaData;
         discoverComponents(bundle);
      }
      catch (PackageManager.NameNotFoundException e)
      {
         throw new InitializationException(e);
      }
      finally
      {
         // The trace section is closed even when the provider lookup fails.
         StartupTrace.endSection();
      }
   }

   public void discoverComponents(Bundle bundle)
   {
      String startupValue = appContext.getString(StartupStrings.initializerMetaValue);
      if (bundle != null)
         try
         {
            HashSet initializing = new HashSet();
            String key;
            for (Iterator iterator = bundle.keySet().iterator(); iterator.hasNext(); )
            {
               key = (String)iterator.next();
               // A key counts only if its string value equals the configured marker. The key
               // itself is the class name.
               if (startupValue.equals(bundle.getString(key, null)))
               {
                  Class initializerType = ComponentInitializer.class;
                  Class componentClass = Class.forName(key);
                  // Classes that are not ComponentInitializer subtypes are skipped without error.
                  // An unknown class name becomes an InitializationException.
                  if (initializerType.isAssignableFrom(componentClass))
                     pendingClasses.add(componentClass);
               }
            }

            Class component;
            // The body takes the next class and the update clause then initializes it. All
            // top-level calls share one in-progress set.
            for (Iterator iterator1 = pendingClasses.iterator(); iterator1.hasNext(); initializeComponent(component, initializing))
               component = (Class)iterator1.next();

         }
         catch (ClassNotFoundException classnotfoundexception)
         {
            throw new InitializationException(classnotfoundexception);
         }
   }

   public final Object initializeComponent(Class component, Set set)
   {
      boolean tracing = StartupTrace.isEnabled();
      Object result;
      try
      {
         if (tracing)
         {
            String name = component.getSimpleName();
            StartupTrace.beginSection(name);
         }
         // Example: A depends on B and B depends on A. A is added, B is added, and B's call for A
         // finds A here and throws; the enclosing call then wraps this in an
         // InitializationException.
         if (set.contains(component))
         {
            String message = String.format("Cannot initialize %s. Cycle detected.", new Object[] { component.getName() });
            throw new IllegalStateException(message);
         }
         if (initialized.containsKey(component)) {
            result = initialized.get(component);
         } else {
            // The class is marked as in progress before its dependencies are walked, which is what
            // lets the check above catch cycles.
            set.add(component);
           try {
               // Passing null as the varargs arrays selects the no-argument constructor and calls
               // it with no arguments.
               ComponentInitializer initializer = (ComponentInitializer)component.getDeclaredConstructor(null).newInstance(null);
               List<Class> list = initializer.dependencies();
               if (list.isEmpty() == false) {
                   for (Class clazz: list) {
                       if (initialized.containsKey(clazz) == false) {
                           initializeComponent(clazz, set);
                       }
                   }
               }
               // Dependency results are only cached, not passed in; create receives just the
               // application context.
               result = initializer.create(appContext);
               set.remove(component);
               initialized.put(component, result);
             }
             catch (Throwable throwable) {
               // Any failure, including a cycle found deeper down, is rethrown wrapped in
               // InitializationException.
               throw new InitializationException(throwable);
             }
          }
      }
      finally
      {
         StartupTrace.endSection();
      }
      return result;
   }
}
