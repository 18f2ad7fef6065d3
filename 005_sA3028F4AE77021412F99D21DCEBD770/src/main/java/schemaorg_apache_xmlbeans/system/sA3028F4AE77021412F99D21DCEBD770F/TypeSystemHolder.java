package schemaorg_apache_xmlbeans.system.sA3028F4AE77021412F99D21DCEBD770F;

import org.apache.xmlbeans.SchemaTypeSystem;

public class TypeSystemHolder {
  public static final SchemaTypeSystem typeSystem = loadTypeSystem();
  static Class typeSystemHolderClass;
  static Class classClass;

  private TypeSystemHolder() {}

  private static final SchemaTypeSystem loadTypeSystem() {
    try {
      // Loading through this holder's class loader keeps the type system tied to the loader that
      // holds the schema resources, not the thread's context loader. The cached Class fields fill
      // lazily on first use.
      Class systemclass = Class.forName("org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl", true, (typeSystemHolderClass == null ? (typeSystemHolderClass = classForName("schemaorg_apache_xmlbeans.system.sA3028F4AE77021412F99D21DCEBD770F.TypeSystemHolder")) : typeSystemHolderClass).getClassLoader());

      // Reflection passes this holder's own Class to the SchemaTypeSystemImpl constructor, which
      // takes one Class argument. A missing or mismatched constructor falls to the general catch
      // below, not the ClassNotFoundException one.
      return (SchemaTypeSystem) systemclass.getConstructor((classClass == null ? (classClass = classForName("java.lang.Class")) : classClass)).newInstance(new Object[] { (typeSystemHolderClass == null ? (typeSystemHolderClass = classForName("schemaorg_apache_xmlbeans.system.sA3028F4AE77021412F99D21DCEBD770F.TypeSystemHolder")) : typeSystemHolderClass) });
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException("Cannot load org.apache.xmlbeans.impl.SchemaTypeSystemImpl: make sure xbean.jar is on the classpath.", e);
    }
    catch (Exception e)
    {
      throw new RuntimeException(new StringBuffer().append("Could not instantiate SchemaTypeSystemImpl (").append(e.toString()).append("): is the version of xbean.jar correct?").toString(), e);
    }
  }

   /**
    * A missing class surfaces as NoClassDefFoundError with the original cause, rethrown unchecked
    * so callers need no throws clause.
    */
   static Class classForName(String className) { try { try {
   	 return Class.forName(className); } catch (ClassNotFoundException e) 
   	 { throw new NoClassDefFoundError().initCause(e); } } catch (Throwable t) { throw rethrow(t); }
    }

    // Rethrows any throwable unchecked, bypassing checked-exception rules
    private static <T extends Throwable>RuntimeException rethrow(Throwable thrown) throws T { throw (T)thrown; }
}
