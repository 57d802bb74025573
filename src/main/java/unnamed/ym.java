/*
 * Static helpers that convert between an `an` value and java.lang.Class. a returns the Class from
 * x6.c(), b does the same but maps each primitive class to its wrapper, and c delegates to k00.a.
 */
package unnamed;

public abstract class ym {
  /**
   * The cast means an argument whose runtime type is not x6 throws ClassCastException.
   */
  public static final Class a(an kClass) {
    Class javaClass = ((x6) kClass).c();
    return javaClass;
  }

  public static final Class b(an kClass) {
    Class javaClass = ((x6) kClass).c();
    if (!javaClass.isPrimitive()) {
      return javaClass;
    } else {
      String name = javaClass.getName();
      Class wrapperClass;
      // Switches on the name's hash, then confirms with equals to rule out collisions. For
      // example, "int" hashes to 104431 and yields Integer.class. All nine primitive names, void
      // included, have a case.
      switch (name.hashCode()) {
        case -1325958191:
          if (name.equals("double")) {
            wrapperClass = Double.class;
            return wrapperClass;
          }
          break;
        case 104431:
          if (name.equals("int")) {
            wrapperClass = Integer.class;
            return wrapperClass;
          }
          break;
        case 3039496:
          if (name.equals("byte")) {
            wrapperClass = Byte.class;
            return wrapperClass;
          }
          break;
        case 3052374:
          if (name.equals("char")) {
            wrapperClass = Character.class;
            return wrapperClass;
          }
          break;
        case 3327612:
          if (name.equals("long")) {
            wrapperClass = Long.class;
            return wrapperClass;
          }
          break;
        case 3625364:
          if (name.equals("void")) {
            wrapperClass = Void.class;
            return wrapperClass;
          }
          break;
        case 97526364:
          if (name.equals("float")) {
            wrapperClass = Float.class;
            return wrapperClass;
          }
          break;
        case 109413500:
          if (name.equals("short")) {
            wrapperClass = Short.class;
            return wrapperClass;
          }
          break;
        case 64711720:
          if (name.equals("boolean")) {
            wrapperClass = Boolean.class;
            return wrapperClass;
          }
      }

      return javaClass;
    }
  }

  public static final an c(Class javaClass) {
    return k00.a(javaClass);
  }
}
