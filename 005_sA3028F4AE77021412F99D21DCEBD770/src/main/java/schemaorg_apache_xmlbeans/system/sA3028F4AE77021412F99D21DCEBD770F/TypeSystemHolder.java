package schemaorg_apache_xmlbeans.system.sA3028F4AE77021412F99D21DCEBD770F;

import org.apache.xmlbeans.SchemaTypeSystem;

public class TypeSystemHolder {
  public static final SchemaTypeSystem typeSystem = loadTypeSystem();

  private TypeSystemHolder() {}

  private static final SchemaTypeSystem loadTypeSystem() {
    try {
      // Loading through this holder's class loader keeps the type system tied to the loader that
      // holds the schema resources, not the thread's context loader.
      Class systemclass = Class.forName("org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl", true, TypeSystemHolder.class.getClassLoader());

      // Reflection passes this holder's own Class to the SchemaTypeSystemImpl constructor, which
      // takes one Class argument. A missing or mismatched constructor falls to the general catch
      // below, not the ClassNotFoundException one.
      return (SchemaTypeSystem) systemclass.getConstructor(Class.class).newInstance(TypeSystemHolder.class);
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException("Cannot load org.apache.xmlbeans.impl.SchemaTypeSystemImpl: make sure xbean.jar is on the classpath.", e);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Could not instantiate SchemaTypeSystemImpl (" + e + "): is the version of xbean.jar correct?", e);
    }
  }
}
